// Stand-in for JNA's WinReg (jna-platform), built on systems other than Windows in place of
// the Windows registry; see Advapi32Util beside it.
package com.sun.jna.platform.win32;

public interface WinReg {

	/** A registry hive; its name is the top folder of the stand-in registry. */
	class HKEY {
		final String name;

		HKEY(String name) {
			this.name = name;
		}
	}

	HKEY HKEY_LOCAL_MACHINE = new HKEY("HKEY_LOCAL_MACHINE");
}
