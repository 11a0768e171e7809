package com.st.stlinkinterface.jni;

/**
 * Identification of an enumerated probe, filled by the driver.
 */
public class STLinkDevInfo {
	/**
	 * connect compares this with equals, so it is never null.
	 */
	public String m_enumUniqueID = "";
	public short m_productId;
	public boolean m_deviceUsed;
}
