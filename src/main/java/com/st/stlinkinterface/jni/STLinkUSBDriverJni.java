package com.st.stlinkinterface.jni;

/**
 * Functions of the vendor's USB driver library, which NativeDriver loads. The return codes are
 * the driver's: 1 for success.
 */
public class STLinkUSBDriverJni {

	/** m_accessType of a request whose data is read from the probe; 0 writes it. */
	public static final int READ_ACCESS = 1;

	/**
	 * Each of these returns the driver's code. Callers treat anything but 1 as a failure.
	 */
	public native long Reenumerate(int products, boolean clear);

	public native long GetNbDevices(int products);

	/**
	 * Fills devInfo in place.
	 */
	public native long GetDeviceInfo(int products, int index, STLinkDevInfo devInfo);

	public native long SendCommand(long hDevice, STLinkDevRequest request, long timeout);

	public native void FreeLibrary();
}
