package com.st.stlinkinterface;

import com.st.stlinkinterface.jni.STLinkDevInfo;
import com.st.stlinkinterface.jni.STLinkDevRequest;
import com.st.stlinkinterface.jni.STLinkUSBDriverJni;

import java.io.File;
import java.net.URLDecoder;

/**
 * Abstracts the communication interface with device driver.
 *
 */
public final class NativeDriver implements MessageListener{

	STLinkUSBDriverJni driver;
	private long deviceCount = 0L;
	private MessageListener listener;
	/**
	 * Static, so isLoaded() reports whether any instance has loaded the library in this JVM.
	 * release() leaves it set.
	 */
	private static boolean loaded = false;

	/** Constructor */
	public NativeDriver(MessageListener listener){
		driver = new STLinkUSBDriverJni();
		this.listener = listener;
	}

	/** Operating system detection results */
	private boolean windows = false;
	private String osName = null;

	/**
	 * Loads the OS-adapted DLL or dynamic library.
	 * @return true if the library is found and loaded, false otherwise.
	 */
	public final boolean loadLibrary() {
		String dirPath = "native" + File.separator;
		String libPath = "";
		String libName = null;
		boolean osx = false;
		boolean linux = false;
		String arch = System.getProperty("os.arch").toLowerCase();
		// Lowercased so the checks below ignore the case of the JVM-reported names.
		osName = System.getProperty("os.name").toLowerCase();
		// Detect the OS and build the resource name
		if(osName.contains("win")){
			windows = true;
			libPath = dirPath + "win";
		} else if(osName.contains("mac")) {
			osx = true;
			libPath = dirPath + "mac";
		} else if(osName.contains("nix") || osName.contains("nux") || osName.indexOf("aix") > 0 ) {
			linux = true;
			libPath = dirPath + "linux";
		} else if (osName.contains("sunos")) {
			// no library name is selected for this platform
			libPath = dirPath + "linux";
		} else {
			log("Platform not supported (" + osName + ")");
			return false;
		}
		// detect the architecture
		switch(arch){
		case "i386":
		case "x86":
			libPath += "_x86";
			if(windows){
				libName = "STLinkUSBDriver.dll";
			} else if(linux){
				libName = "libSTLinkUSBDriver.so";
			}
			break;
		case "x86_64":
		case "amd64":
		case "x64":
			libPath += "_x64";
			if(windows){
				libName = "STLinkUSBDriver.dll";
			} else if(osx){
				libName = "libSTLinkUSBDriver.dylib";
			} else if (linux) {
				libName = "libSTLinkUSBDriver.so";
			}
			break;
		default:
			log("Architecture not supported (" + arch + ")");
			return false;
		}
		// A Mac with a 32-bit arch, and sunos with any arch, get here with no libName and are
		// rejected just below.
		libPath += File.separator;
		if (libName == null) {
			log("Native library not available for the current platform (" + osName + " " + arch + ")");
			return false;
		}
		// check if the library can be found
		String path = System.getProperty("user.dir");
		File dll = new File(path + File.separator + libPath + libName);
		if(!dll.exists()) {
			try { // find the path of the class within the jar
				// The code source location is a URL path, so escapes such as %20 are decoded to
				// give a usable file path. Its parent is the directory holding the jar.
				String pathToJar = URLDecoder.decode(STLinkUSBDriverJni.class.getProtectionDomain().getCodeSource().getLocation().getPath(), "UTF-8");
				dll = new File(pathToJar);
				path = dll.getParentFile().getCanonicalPath();
			} catch (Exception ue) {
				//ignore
			}
			// If locating the jar failed, path is still user.dir, so this check repeats the first
			// one and ends in the not-found log.
			dll = new File(path + File.separator + libPath + libName);
			if(!dll.exists()) {
				log(path + File.separator + libPath + libName + " not found. Check the installation of the application.");
				return false;
			}
		}
		// load the code
		try {
			// System.load needs an absolute file name, which the user.dir or canonical jar
			// directory prefix provides.
			System.load(path + File.separator + libPath + libName);
		} catch(Exception | UnsatisfiedLinkError e) {
			log("Exception caught =" + e.getMessage());
			return false;
		}
		loaded = true;
		return true;
	}

	public final long getDeviceCount() { return deviceCount; }

	public static boolean isLoaded() {return loaded;}

	public final String getOsName() { return osName; }

	/**
	 * Method to call the USB driver to load the plug-and-play information
	 * @param progress unused
	 * @return the number of devices connected and recognized. -1 if the library is not loaded or the enumeration failed.
	 */
	public final long enumerate(int progress) {
		long ret;
		deviceCount = 0L;
		if(loaded == true) {
			// Only return codes 1 and 4181 count as a successful enumeration. Anything else leaves
			// deviceCount at 0 and returns -1.
			ret = driver.Reenumerate(0, false);
			if (ret == 1 || ret == 4181) {
				deviceCount = driver.GetNbDevices(0);
				return deviceCount;
			}
		}
		return -1;
	}

	/**
	 * FreeLibrary is called only once the library is loaded, so calling this before a successful
	 * loadLibrary does nothing.
	 */
	public final void release() { if(loaded) driver.FreeLibrary(); }
	/**
	 * Call the connection driver requesting ID information
	 * @param products selection mask for product types
	 * @param index device index in tables
	 * @param devInfo ID information from device
	 * @return driver error code.
	 */
	public final long getDeviceInfo(int products, int index, STLinkDevInfo devInfo) {
		if(loaded == true)
			return driver.GetDeviceInfo(products, index, devInfo);
		return 12288L; //ST_ERROR_DRIVER_NOT_LOADED
	}
	/**
	 * Send commands to the JNI driver to communicate with ST-Link device.
	 * In many cases the transaction will be a write followed by a read (request in the write,
	 * answer in the read ).
	 * For the read-only commands, the received answer is the only transaction.
	 *
	 * @param hDevice index in table from enumeration
	 * @param sData data block including commands and data, sent through the driver into the ST-Link
	 * @param timeout with this value (excluding the retry) for this transaction, in milliseconds
	 * @return driver or lower API error code
	 */
	public final long sendCommand(long hDevice, STLinkDevRequest sData, long timeout) {
		if(loaded == true)
			return driver.SendCommand(hDevice, sData, timeout);
		return 12288L; //ST_ERROR_DRIVER_NOT_LOADED
	}

	@Override
	public final void log(String message) {
		// Messages are dropped when no listener was given.
		if(listener != null) listener.log(message);
	}
}
