/*
 * IOException thrown when a requested byte range cannot be served.
 */
package prirotra.com.crittercam.server;

import java.io.IOException;

class RangeNotSatisfiableException extends IOException {
	 
	public RangeNotSatisfiableException(String message) {
		super(message);		 
	}

}
