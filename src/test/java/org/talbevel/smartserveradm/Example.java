/*
 * Runs the admin side of an update exchange through the native library. It lists the attached
 * keys, checks the super PIN against the first key, decodes the request, then builds a response
 * that sets the user number and module states taken from the arguments. Each call's status is
 * printed, and 0 is read as success. getLib briefly reports Windows as the OS while getInstance
 * runs.
 */
package org.talbevel.smartserveradm;

import com.sun.jna.Native;

import java.nio.ByteBuffer;

/**
 * Answers a user's update request as a server's admin would.
 * Arguments: SUPERPIN REQUEST NEWUSERNUMBER NEWMODULES [SECKEY]
 */
public class Example {
	static SmartServerAdminLib getLib() {
		String systemType = System.getProperty("os.name");
		// Stands in for the Windows host, the only one GetLib extracts the DLL on.
		System.setProperty("os.name", "Windows");
		try {
			return SmartServerAdminLib.getInstance();
		} finally {
			// Restoring in finally means the real OS name comes back even when getInstance throws.
			System.setProperty("os.name", systemType);
		}
	}

	private static String hex(byte[] bytes) {
		// Reads the 8 bytes big-endian as one long and prints 16 hex digits, so {0x00, 0x11, …,
		// 0x77} gives "0011223344556677".
		return String.format("%016X", ByteBuffer.wrap(bytes).getLong());
	}

	public static void main(String[] args) {
		SmartServerAdminLib lib = getLib();
		int[] keys = new int[32], count = new int[1];
		System.out.println("FindAll: " + lib.IA300ServerFindAll(keys, count) + ", keys: " + count[0]);
		System.out.println("CheckSuperPin: " + lib.IA300ServerCheckSuperPin(keys[0], args[0]));
		byte[] keyId = new byte[8], modules = new byte[8], response = new byte[256];
		int[] userNumber = new int[1];
		int result = lib.IA300ServerGetRequestInfo(keys[0], args[1], keyId, userNumber, modules);
		System.out.println("GetRequestInfo: " + result + (result != 0 ? "" : ", key id: " + hex(keyId)
				+ ", user number: " + userNumber[0] + ", module states: " + hex(modules)));
		// Parsed as unsigned hex, so values with the top bit set, such as "FF00000000000000",
		// still fit. putLong is big-endian, so "0101000000000000" becomes {1, 1, 0, 0, 0, 0, 0,
		// 0}.
		byte[] newModules = ByteBuffer.allocate(8).putLong(Long.parseUnsignedLong(args[3], 16)).array();
		int newUserNumber = Integer.parseInt(args[2]);
		// A fifth argument selects the Ex variant, which also takes the secret key.
		result = args.length > 4
				? lib.IA300ServerGenResponseEx(keys[0], args[0], args[4], newUserNumber, newModules, args[1], response)
				: lib.IA300ServerGenResponse(keys[0], args[0], newUserNumber, newModules, args[1], response);
		System.out.println((args.length > 4 ? "GenResponseEx: " : "GenResponse: ") + result
				+ (result != 0 ? "" : ", response: " + Native.toString(response)));
	}
}
