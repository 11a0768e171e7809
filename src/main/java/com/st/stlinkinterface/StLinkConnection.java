package com.st.stlinkinterface;

import com.st.stlinkinterface.jni.STLinkDevInfo;
import com.st.stlinkinterface.jni.STLinkDevRequest;
import com.st.stlinkinterface.jni.STLinkUSBDriverJni;

/**
 * A connection to one probe through the driver. The handle is the probe's index in the driver's
 * last enumeration, and -1 while no probe is held.
 */
public class StLinkConnection {

	/**
	 * Every transaction and every log message of this connection goes through this driver.
	 */
	protected NativeDriver driver;
	/**
	 * One request object serves every command, and each command overwrites all of its fields.
	 */
	protected STLinkDevRequest request = new STLinkDevRequest();
	protected long handle = -1L;
	/** Timeout of each transaction, in milliseconds. */
	protected long timeout = 3000L;
	/** Probe generation (1, 2 or 3), taken from the version read when the probe is opened. */
	protected int stlinkVersion = 0;
	/** Current mode of the probe, read by refreshMode; 0 is the DFU mode. */
	protected int deviceState = -1;
	/** Product selection mask that the probe was opened with. */
	protected int products = 0;
	/**
	 * Replaced only when getDeviceInfo succeeds in openDevice.
	 */
	protected STLinkDevInfo deviceInfo = new STLinkDevInfo();
	/**
	 * Null until openDevice has read a version. close does not clear it.
	 */
	private VersionInfo version;

	public StLinkConnection(NativeDriver driver) {
		this.driver = driver;
	}

	/**
	 * Opens the probe at this enumeration index and reads its version.
	 * @param products selection mask for product types
	 * @param index device index in the last enumeration
	 * @param exclusive whether the probe is asked for alone; the driver shares it either way
	 */
	public final void openDevice(int products, int index, boolean exclusive) throws StLinkException {
		// A fresh object, so a failed lookup leaves deviceInfo and products unchanged.
		STLinkDevInfo info = new STLinkDevInfo();
		long ret = driver.getDeviceInfo(products, index, info);
		// The driver returns 1 on success. Any other value is thrown as the error code.
		if (ret != 1L) {
			throw new StLinkException(ret);
		}
		deviceInfo = info;
		this.products = products;
		// The handle must be set before the version commands, because command sends with it.
		handle = index;
		// 12 bytes hold the longer generation-3 reply. The first command reads only 6 of them.
		byte[] reply = new byte[12];
		try {
			// Versions up to 2 are packed in two big-endian bytes: 4 bits of generation, 6 of jtag
			// and 6 of swim, followed by the little-endian vendor and product IDs.
			command(0xF1, reply, 6);
			VersionInfo v = new VersionInfo();
			// The masks strip the sign extension of negative bytes. Example: 0x28 0xC7 gives
			// generation 2, jtag (8 << 2) | 3 = 35, and swim 7.
			v.stlinkVersion = (reply[0] >> 4) & 0x0F;
			v.jtagVersion = ((reply[0] & 0x0F) << 2) | ((reply[1] >> 6) & 0x03);
			v.swimVersion = reply[1] & 0x3F;
			// The cast to short makes IDs of 0x8000 and above negative.
			v.vendorId = (short) ((reply[2] & 0xFF) | (reply[3] & 0xFF) << 8);
			v.productId = (short) ((reply[4] & 0xFF) | (reply[5] & 0xFF) << 8);
			// For generation 3 every field is read again except the generation itself.
			if (v.stlinkVersion >= 3) {
				// Generation 3 gives one byte per field: swim, jtag, msc, bridge and extra, then the
				// IDs at 8.
				command(0xFB, reply, 12);
				// Bytes 0, 6 and 7 of this reply are not used.
				v.swimVersion = reply[1] & 0xFF;
				v.jtagVersion = reply[2] & 0xFF;
				v.mscVersion = reply[3] & 0xFF;
				v.bridgeVersion = reply[4] & 0xFF;
				v.extraVersion = reply[5] & 0xFF;
				v.vendorId = (short) ((reply[8] & 0xFF) | (reply[9] & 0xFF) << 8);
				v.productId = (short) ((reply[10] & 0xFF) | (reply[11] & 0xFF) << 8);
			}
			stlinkVersion = v.stlinkVersion;
			version = v;
		} catch (StLinkException e) {
			// A failed version read drops the handle, so isConnected turns false. deviceInfo and
			// products keep the new values.
			handle = -1L;
			throw e;
		}
	}

	/**
	 * Lets go of the probe, as before it resets and is found again.
	 */
	public final void close() {
		// Nothing is sent to the driver. Only the handle is cleared.
		handle = -1L;
	}

	public final boolean isConnected() {
		return handle >= 0L;
	}

	/** Reads the current mode of the probe into deviceState. */
	public final void refreshMode() throws StLinkException {
		// Only the first byte of the two-byte reply is kept.
		byte[] reply = new byte[2];
		command(0xF5, reply, 2);
		deviceState = reply[0] & 0xFF;
	}

	/** @return the version read when the probe was last opened */
	public final VersionInfo getVersion() { return version; }

	/** @return the probe generation */
	public final int getMicroSize() { return stlinkVersion; }

	/**
	 * Sends the request to the probe. A driver error becomes an StLinkException with its code.
	 */
	protected final void execute(long handle, long timeout) throws StLinkException {
		// This sends with the handle and timeout passed in, not with the fields.
		long ret = driver.sendCommand(handle, request, timeout);
		if (ret != 1L) {
			throw new StLinkException(ret);
		}
	}

	protected final void log(String message) {
		driver.log(message);
	}

	private void command(int code, byte[] reply, int length) throws StLinkException {
		// All 16 command bytes are cleared so that no byte of an earlier command is sent again.
		for (int i = 0; i < 16; i++) {
			request.m_cmd[i] = 0;
		}
		request.m_cmd[0] = (byte) code;
		request.m_accessType = STLinkUSBDriverJni.READ_ACCESS;
		request.m_data = reply;
		request.m_dataLength = length;
		execute(handle, timeout);
	}
}
