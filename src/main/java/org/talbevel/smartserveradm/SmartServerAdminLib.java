/*
 * Extracts a bundled Windows native library to a uniquely named temp file and exposes five of its
 * functions through JNA. getInstance creates the single instance, whose constructor runs GetLib to
 * copy the library and record its path in libAddress. Only later, at the first native call, does
 * CLibrary initialize and load the library from that path. Each public method passes its arguments
 * unchanged to the native function of the same name and returns its int result, holding the
 * singleton's monitor so that native calls never overlap.
 */
package org.talbevel.smartserveradm;

import com.sun.jna.Library;
import com.sun.jna.Native;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SmartServerAdminLib {
	/**
	 * JNA binds each method to the native export of the same name: ints pass as C ints, Strings as
	 * NUL-terminated char pointers, and arrays as memory whose contents JNA copies back into the
	 * Java array after the call.
	 */
	private interface CLibrary extends Library {
		/**
		 * Evaluated when the interface is first used, which is the first wrapper call; by then the
		 * constructor has already set libAddress.
		 */
		CLibrary INSTANCE = Native.loadLibrary(
				SmartServerAdminLib.libAddress, CLibrary.class);

		public int IA300ServerCheckSuperPin(int keyHandle, String superPin);

		public int IA300ServerFindAll(int[] keyHandles, int[] keyNumber);

		public int IA300ServerGetRequestInfo(int keyHandle, String request, byte[] keyId,
				int[] userNumber, byte[] moduleStates);

		public int IA300ServerGenResponse(int keyHandle, String suPin, int newUserNumber,
				byte[] newModuleStates, String request, byte[] response);

		public int IA300ServerGenResponseEx(int keyHandle, String suPin, String seckey,
				int newUserNumber, byte[] newModuleStates, String request, byte[] response);
	}

	public int IA300ServerCheckSuperPin(int index, String superpin) {
		int result = 0;
		// Every wrapper locks the same singleton, so only one thread at a time is inside the
		// native library.
		synchronized (SmartServerAdminLib.dog) {
			result = CLibrary.INSTANCE.IA300ServerCheckSuperPin(index, superpin);
		}
		return result;
	}

	public int IA300ServerFindAll(int[] pArray, int[] pnCount) {
		int result = 0;
		synchronized (SmartServerAdminLib.dog) {
			result = CLibrary.INSTANCE.IA300ServerFindAll(pArray, pnCount);
		}
		return result;
	}

	public int IA300ServerGetRequestInfo(int index, String strRequst,
			byte[] pbyKeyId, int[] nUserNum, byte[] pbyCtrlModules) {
		int result = 0;
		synchronized (SmartServerAdminLib.dog) {
			result = CLibrary.INSTANCE.IA300ServerGetRequestInfo(index,
					strRequst, pbyKeyId, nUserNum, pbyCtrlModules);
		}
		return result;
	}

	public int IA300ServerGenResponse(int index, String superpin,
			int nUserNum, byte[] pbyCtrlModules, String strRequst,
			byte[] pbyResponse) {
		int result = 0;
		synchronized (SmartServerAdminLib.dog) {
			result = CLibrary.INSTANCE.IA300ServerGenResponse(index,
					superpin, nUserNum, pbyCtrlModules, strRequst, pbyResponse);
		}
		return result;
	}

	public int IA300ServerGenResponseEx(int index, String superpin,
			String seckey, int nUserNum, byte[] pbyCtrlModules,
			String strRequst, byte[] pbyResponse) {
		int result = 0;
		synchronized (SmartServerAdminLib.dog) {
			result = CLibrary.INSTANCE.IA300ServerGenResponseEx(index,
					superpin, seckey, nUserNum, pbyCtrlModules, strRequst, pbyResponse);
		}
		return result;
	}

	/**
	 * Holds the singleton and also serves as the lock object for all native calls.
	 */
	private static SmartServerAdminLib dog = null;
	private static String libAddress = null;

	/**
	 * Synchronized so two threads cannot both see null and extract the library twice.
	 */
	public static synchronized SmartServerAdminLib getInstance() {
		if (SmartServerAdminLib.dog == null) {
			SmartServerAdminLib.dog = new SmartServerAdminLib();
		}
		return SmartServerAdminLib.dog;
	}

	/**
	 * Extraction errors are only printed, and the instance is still created; if GetLib fails
	 * before assigning it, libAddress stays null.
	 */
	private SmartServerAdminLib() {
		try {
			SmartServerAdminLib.GetLib();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static synchronized void GetLib() throws Exception {
		String systemType = System.getProperty("os.name");
		String cpu = System.getProperty("sun.arch.data.model");
		String nativeTempDir = System.getProperty("java.io.tmpdir");
		String libname = null;
		String libOS = null;

		// 目前只支持win系统
		if (systemType.toLowerCase().indexOf("win") != -1) {
			if("32".equals(cpu)) {
				libname = "SmartServerAdminDLL.dll";
				libOS = "/org/talbevel/ServerAdmin/lib/";
			} else {
				libname = "SmartServerAdminDLL.dll";
				libOS = "/org/talbevel/ServerAdmin/lib/";
			}
		} else {
			throw new Exception("Does not support " + systemType + " system");
		}

		// Only a backslash is checked, which matches the Windows-only branch above.
		if (!nativeTempDir.endsWith("\\")) {
			nativeTempDir = nativeTempDir + "\\";
		}

		InputStream in = null;
		BufferedInputStream reader = null;
		FileOutputStream writer = null;

		File tempDir = new File(nativeTempDir);
		if (!tempDir.exists()) {
			tempDir.mkdirs();
		}

		// For "SmartServerAdminDLL.dll" the dot is at index 19, giving the prefix
		// "SmartServerAdminDLL" and the suffix ".dll". The temp file therefore keeps its .dll
		// extension, with a unique number between the two parts.
		int dot = libname.lastIndexOf('.');
		File extractedLibFile = File.createTempFile(libname.substring(0, dot),
				libname.substring(dot), tempDir);
		// The copy is removed when the JVM exits normally, so each run extracts a fresh file.
		extractedLibFile.deleteOnExit();
		// The path is recorded before the bytes are written, which is fine because loading waits
		// for the first native call.
		SmartServerAdminLib.libAddress = extractedLibFile.getAbsolutePath();

		try {
			in = SmartServerAdminLib.class
					.getResourceAsStream(libOS + libname);
			if (in == null) {
				// Fall back to the library resource relative to this class
				in = SmartServerAdminLib.class.getResourceAsStream(libname);
			}
			reader = new BufferedInputStream(in);
			writer = new FileOutputStream(extractedLibFile);

			byte[] buffer = new byte[1024];

			int len;
			// read returns -1 at end of stream, which ends the loop; each chunk of up to 1024
			// bytes is written as soon as it is read.
			while ((len = reader.read(buffer)) > 0) {
				writer.write(buffer, 0, len);
				buffer = new byte[1024];
			}

		} catch (IOException e) {
			// A failed copy is removed, so no partial library stays at the load path.
			if (writer != null) {
				writer.close();
			}
			extractedLibFile.delete();
			throw e;
		} finally {
			if (in != null) {
				in.close();
			}
			if (writer != null) {
				writer.close();
			}
		}
	}
}
