// Stand-in for JNA's Advapi32Util (jna-platform), built on systems other than Windows in place
// of the Windows registry. The registry is kept on disk: a key is a folder (its path split on
// '\'), a value is a file named after it that holds its text. The root folder is the system
// property registry.dir, by default .registry in the user's home, read at every call.
package com.sun.jna.platform.win32;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public abstract class Advapi32Util {

	private static Path key(WinReg.HKEY root, String keyPath) {
		String dir = System.getProperty("registry.dir", System.getProperty("user.home") + "/.registry");
		return Paths.get(dir, root.name).resolve(keyPath.replace('\\', '/'));
	}

	public static boolean registryKeyExists(WinReg.HKEY root, String keyPath) {
		return Files.isDirectory(key(root, keyPath));
	}

	public static boolean registryValueExists(WinReg.HKEY root, String keyPath, String value) {
		return Files.isRegularFile(key(root, keyPath).resolve(value));
	}

	public static void registryCreateKey(WinReg.HKEY root, String keyPath) {
		try {
			Files.createDirectories(key(root, keyPath));
		} catch (IOException e) {
			throw new Win32Exception("Cannot create key " + keyPath, e);
		}
	}

	public static String registryGetStringValue(WinReg.HKEY root, String keyPath, String value) {
		try {
			return new String(Files.readAllBytes(key(root, keyPath).resolve(value)), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new Win32Exception("Cannot read value " + keyPath + "\\" + value, e);
		}
	}

	/**
	 * In this stub, an int is kept as decimal text and a non-number throws NumberFormatException,
	 * unlike JNA, which reads a REG_DWORD.
	 */
	public static int registryGetIntValue(WinReg.HKEY root, String keyPath, String value) {
		return Integer.parseInt(registryGetStringValue(root, keyPath, value).trim());
	}

	public static void registrySetStringValue(WinReg.HKEY root, String keyPath, String name, String value) {
		if (value == null) {
			throw new IllegalArgumentException("The value " + name + " is null");
		}
		try {
			// A key that does not exist is refused, as in Windows: its folder is not made here.
			Files.write(key(root, keyPath).resolve(name), value.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new Win32Exception("Cannot write value " + keyPath + "\\" + name, e);
		}
	}

	public static void registrySetIntValue(WinReg.HKEY root, String keyPath, String name, int value) {
		registrySetStringValue(root, keyPath, name, Integer.toString(value));
	}
}
