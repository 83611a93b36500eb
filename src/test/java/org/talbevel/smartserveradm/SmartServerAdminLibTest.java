/*
 * Checks the library's calls against a setup of two keys, handles 0 and 1, whose super PINs are
 * "11111111" and "22222222". All tests but the last share one instance from Example.getLib. The
 * last loads a fresh copy of the class in an isolated class loader, so its static state starts
 * over.
 */
package org.talbevel.smartserveradm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.jna.Native;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

public class SmartServerAdminLibTest {
	private static final SmartServerAdminLib lib = Example.getLib();
	/**
	 * Key id, user number 5, then module states whose first byte is 01.
	 */
	private static final String REQUEST = "0011223344556677:5:0100000000000000";
	private static final byte[] MODULES = { 1, 1, 0, 0, 0, 0, 0, 0 };

	@Test
	public void findAllFindsBothKeys() {
		int[] handles = new int[8], count = new int[1];
		assertEquals(0, lib.IA300ServerFindAll(handles, count));
		assertEquals(2, count[0]);
		assertArrayEquals(new int[] { 0, 1 }, new int[] { handles[0], handles[1] });
	}

	@Test
	public void checkSuperPinTakesOnlyTheKeysOwnPin() {
		assertEquals(0, lib.IA300ServerCheckSuperPin(1, "22222222"));
		assertEquals(1, lib.IA300ServerCheckSuperPin(0, "22222222"));
	}

	@Test
	public void getRequestInfoDecodesTheRequest() {
		byte[] keyId = new byte[8], modules = new byte[8];
		int[] userNumber = new int[1];
		assertEquals(0, lib.IA300ServerGetRequestInfo(0, REQUEST, keyId, userNumber, modules));
		// The 16 hex digits of the key id decode into 8 bytes, the first being 0x00.
		assertArrayEquals(new byte[] { 0, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77 }, keyId);
		assertEquals(5, userNumber[0]);
		assertArrayEquals(new byte[] { 1, 0, 0, 0, 0, 0, 0, 0 }, modules);
		// "zz" is not hex, and the call returns 2.
		assertEquals(2, lib.IA300ServerGetRequestInfo(0, "00112233445566zz:5:0100000000000000", keyId, userNumber, modules));
	}

	@Test
	public void genResponseSetsUserNumberAndModules() {
		byte[] response = new byte[128];
		assertEquals(0, lib.IA300ServerGenResponse(0, "11111111", 9, MODULES, REQUEST, response));
		// The key id is kept, the user number becomes 9, and MODULES {1, 1, 0, …} encodes as
		// "0101000000000000".
		assertEquals("0011223344556677:9:0101000000000000", Native.toString(response));
		// Key 0 rejects the other key's PIN with 1.
		assertEquals(1, lib.IA300ServerGenResponse(0, "22222222", 9, MODULES, REQUEST, response));
	}

	@Test
	public void genResponseExAppendsTheSecretKey() {
		byte[] response = new byte[128];
		assertEquals(0, lib.IA300ServerGenResponseEx(1, "22222222", "secret", 9, MODULES, REQUEST, response));
		// The secret is appended after one more colon.
		assertEquals("0011223344556677:9:0101000000000000:secret", Native.toString(response));
		assertEquals(1, lib.IA300ServerGenResponseEx(1, "11111111", "secret", 9, MODULES, REQUEST, response));
	}

	@Test
	public void aFailedCopyLeavesNoLibraryAtTheLoadPath() throws Exception {
		// No DLL beside the class here.
		Class<?> c = new URLClassLoader(new URL[] { new File("target/classes").toURI().toURL() }, null)
				.loadClass(SmartServerAdminLib.class.getName());
		String systemType = System.getProperty("os.name");
		System.setProperty("os.name", "Windows");
		// getInstance is static, so invoke gets a null target.
		c.getMethod("getInstance").invoke(null);
		System.setProperty("os.name", systemType);
		// Reads libAddress by reflection from the isolated copy, since that copy's statics are the
		// ones getInstance just set.
		Field libAddress = c.getDeclaredField("libAddress");
		libAddress.setAccessible(true);
		assertFalse(new File((String) libAddress.get(null)).exists());
	}
}
