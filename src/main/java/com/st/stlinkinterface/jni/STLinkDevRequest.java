package com.st.stlinkinterface.jni;

/**
 * One transaction with a probe: the 16-byte command, then m_dataLength bytes of m_data written
 * to the probe, or read from it with READ_ACCESS.
 */
public class STLinkDevRequest {
	/**
	 * Always 16 bytes. StLinkConnection clears them all before each command.
	 */
	public byte[] m_cmd = new byte[16];
	public int m_accessType;
	public byte[] m_data;
	public int m_dataLength;
}
