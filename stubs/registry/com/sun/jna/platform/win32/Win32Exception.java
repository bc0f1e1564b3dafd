// Stand-in for JNA's Win32Exception (jna-platform): the unchecked error that the registry
// stand-in raises when a key or value cannot be read or written.
package com.sun.jna.platform.win32;

public class Win32Exception extends RuntimeException {

	public Win32Exception(String message, Throwable cause) {
		super(message, cause);
	}
}
