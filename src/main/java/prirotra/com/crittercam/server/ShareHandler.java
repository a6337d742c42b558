/*
 * Declares an empty public class with no fields or methods.
 */
package prirotra.com.crittercam.server;

public class ShareHandler {}
