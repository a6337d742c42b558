/*
 * Wraps an outgoing HTTP entity so every block written to the network reports the percentage sent
 * to a listener. writeTo picks the total from the wrapped entity's content length, or from the
 * size given at construction when that length is unknown, and wraps the output in a
 * ProgressOutputStream that counts bytes and calls back on each write.
 */
package prirotra.com.crittercam.server;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

public class HttpEntityProgressWrapper extends HttpEntityWrapper {

	private ProgressListener progressListener;
	/**
	 * Fallback total in bytes, used only when the wrapped entity reports no usable length.
	 */
	private  long size=0;

	public HttpEntityProgressWrapper(HttpEntity wrapped,
                                     ProgressListener listener, long sz) {

		super(wrapped);
		
		this.progressListener = listener;
		this.size = sz;
	}


	@Override
	public void writeTo(OutputStream out) throws IOException {

		// A length below 1 (unknown is reported as a negative number) falls back to the
		// constructor size; otherwise the entity's own length is the 100 % mark.
		if (this.getContentLength() < 1) {

			// An output that is already a ProgressOutputStream is reused, so nested wrappers do
			// not count the same bytes twice.
			wrappedEntity.writeTo(
					out instanceof ProgressOutputStream			
							? out
							: new ProgressOutputStream(out, progressListener, size));

		} else {

			wrappedEntity.writeTo(out instanceof ProgressOutputStream
					? out
					: new ProgressOutputStream(out, progressListener, this.getContentLength()));
		}
	}

	/*
	 * Counts the number of bytes that are transfered, and notifies a callback
	 * on each write.
	 */
	public static class ProgressOutputStream extends FilterOutputStream {

		private final ProgressListener progressListener;
		/**
		 * Running byte count since construction; a new stream starts at zero for each writeTo
		 * call.
		 */
		private long transferred;
		private long total=0;

		public ProgressOutputStream(OutputStream out, ProgressListener listener,
				long size) {

			super(out);

			this.progressListener = listener;
			this.transferred = 0;
			this.total = size;
		}

		@Override
		public void write(byte[] buffer, int offset, int length)
				throws IOException {
			out.write(buffer, offset, length);
			this.transferred += length;
			// Called after every block write, with the cumulative percentage rather than the size
			// of this block.
			this.progressListener
					.transferred(this._getCurrentProgress());
		}
		
		@Override
		public void write(byte[] buffer) throws IOException {
			out.write(buffer);
			this.transferred += buffer.length;
			this.progressListener
					.transferred(this._getCurrentProgress());
		}

		private float _getCurrentProgress ()
		{
			// Percentage of total sent so far: 512 of 2048 bytes gives 25.0.
			return ((float) this.transferred / this.total) * 100;
		}
		
		
	}

	public interface ProgressListener {

		/**
		 * Receives the cumulative percentage, normally from 0 to 100.
		 */
		void transferred(float num);
	}

}
