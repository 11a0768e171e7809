package com.st.stlinkinterface;

/**
 * Firmware version reported by a probe, with its USB identifiers.
 */
public final class VersionInfo {
	/** Probe generation: 1, 2 or 3. */
	public int stlinkVersion;
	/**
	 * Fields that a generation does not report stay 0. Up to generation 2, msc, bridge and extra
	 * are never set.
	 */
	public int jtagVersion;
	public int swimVersion;
	public int mscVersion;
	public int bridgeVersion;
	public int extraVersion;
	/**
	 * Signed shorts, so values of 0x8000 and above read as negative.
	 */
	public short vendorId;
	public short productId;
}
