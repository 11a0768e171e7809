package com.st.stlinkupgrade.core;

import com.st.stlinkinterface.StLinkException;

/**
 * Holds pending changes to a 45-byte configuration block. Setters only record values, and
 * buildPacket writes the recorded values into the block.
 */
public final class DeviceConfig {
	private boolean volumeDeleted;
	private boolean boardNameSet;
	private boolean boardNameDeleted;
	private boolean rpnDeleted;
	private byte dfuNoPowerOff;
	private byte dfuStartTarget;
	private int usbMaxCurrent;
	private byte startupPerf;
	private byte[] buffer;
	private byte[] volumeName;
	private byte[] boardName;
	private byte mscOption;
	private byte dynamicOption;
	private boolean modeFlag;
	private byte[] rpn;
	private byte shortcutOption;

	/**
	 * A value of -1 in usbMaxCurrent and in the byte fields means "not set", so buildPacket leaves
	 * those bytes alone. A first volume name or RPN byte of 0 means the same.
	 */
	public DeviceConfig() {
		this.dfuNoPowerOff = 0;
		this.dfuStartTarget = 0;
		this.buffer = new byte[45];
		this.usbMaxCurrent = -1;
		this.volumeDeleted = false;
		this.boardNameSet = false;
		this.boardNameDeleted = false;
		this.volumeName = new byte[11];
		this.volumeName[0] = 0;
		this.rpn = new byte[16];
		this.rpn[0] = 0;
		this.boardName = new byte[4];
		this.modeFlag = false;
		this.mscOption = -1;
		this.dynamicOption = -1;
		this.shortcutOption = -1;
		this.rpnDeleted = false;
		this.startupPerf = -1;
	}

	/**
	 * The block is filled with 0xFF first, so with a null session or a stage below 2 the block is
	 * all 0xFF rather than holding stale data.
	 */
	public final void readFrom(UpgradeSession upg) throws StLinkException {
		for (int i = 0; i < 45; ++i) {
			this.buffer[i] = (byte)-1;
		}
		if (upg != null) {
			if (upg.getMicroSize() >= 2) {
				upg.readOptionBlock(this.buffer, 45);
			}
		}
	}

	public final boolean isMscAlwaysOff() {
		if (this.buffer[2] == 86 && this.buffer[3] == 78 && this.buffer[4] == 79 && this.buffer[5] == 68 && this.buffer[6] == 69 && this.buffer[7] == 95 && this.buffer[8] == 78 && this.buffer[9] == 79 && this.buffer[10] == 78 && this.buffer[11] == 69) {
			return true;
		}
		return false;
	}

	public final boolean isDynamicEnabled() {
		// Dynamic change is enabled unless the mass storage is always off: by the volume name, or by
		// the pair 68, 87 in bytes 22 and 23.
		return !this.isMscAlwaysOff() && (this.buffer[22] != 68 || this.buffer[23] != 87);
	}

	public final byte getMscOption() {
		// Byte 23 counts only when byte 22 holds the marker 68; otherwise -1 means no option.
		return this.buffer[22] == 68 ? this.buffer[23] : (byte)-1;
	}

	public final void setMscOption(byte b) {
		this.mscOption = b;
	}

	public final byte getDynamicOption() {
		return this.dynamicOption;
	}

	// Applies the pending settings to the configuration block and returns it.
	public final byte[] buildPacket() {
		// The block stores half the requested current, so 200 becomes 100 in byte 1. The byte cast
		// keeps only the low 8 bits.
		if (this.usbMaxCurrent != -1) {
			this.buffer[0] = 80;
			this.buffer[1] = (byte)(this.usbMaxCurrent / 2);
		}
		// Only one branch of this chain runs, so an explicit volume name wins over the mode flag
		// and the default board-name rules.
		if (this.volumeName[0] != 0) {
			this.buffer[2] = 86;
			System.arraycopy(this.volumeName, 0, this.buffer, 3, 11);
		} else if (this.modeFlag) {
			if (this.buffer[2] != 86) {
				this.buffer[2] = 86;
				this.buffer[3] = 85;
				this.buffer[4] = 78;
				this.buffer[5] = 68;
				this.buffer[6] = 69;
				this.buffer[7] = 70;
				this.buffer[8] = 73;
				this.buffer[9] = 78;
				this.buffer[10] = 69;
				this.buffer[11] = 68;
				this.buffer[12] = 32;
				this.buffer[13] = 32;
			}
		} else if ((this.buffer[15] != 66) && this.buffer[2] == 86 && this.buffer[3] == 68 && this.buffer[4] == 73 && this.buffer[5] == 83 && this.buffer[6] == 95 && this.buffer[7] == 70 && this.buffer[8] == 55 && this.buffer[9] == 52 && this.buffer[10] == 54 && this.buffer[11] == 78 && this.buffer[12] == 71) {
			this.setBoardName("0815");
		} else if (this.buffer[2] == 86 && this.buffer[3] == 78 && this.buffer[4] == 79 && this.buffer[5] == 68 && this.buffer[6] == 69 && this.buffer[7] == 95 && this.buffer[8] == 70 && this.buffer[9] == 52 && this.buffer[10] == 49 && this.buffer[11] == 51 && this.buffer[12] == 90 && this.buffer[13] == 72) {
			this.buffer[15] = 66;
			this.setBoardName("0742");
		}
		// This runs after the volume name step, so a volume deletion always overrides byte 2.
		if (this.volumeDeleted) {
			this.buffer[2] = (byte)255;
		}
		// Deleting the board name takes precedence over a new one. A board name chosen by the
		// branches above is written here because setBoardName sets boardNameSet.
		if (this.boardNameDeleted) {
			this.buffer[15] = 32;
		} else if (this.boardNameSet) {
			this.buffer[15] = 66;
			System.arraycopy(this.boardName, 0, this.buffer, 16, 4);
		}
		// The bits in byte 21 are kept only when byte 20 already holds the marker 70; otherwise
		// they start from zero.
		if (this.buffer[20] != 70) {
			this.buffer[21] = 0;
		}
		// For dfuNoPowerOff and dfuStartTarget, 0 leaves the bit as is, 1 sets it and 2 clears it.
		if (this.dfuNoPowerOff == 1) {
			this.buffer[21] |= 1;
		}
		if (this.dfuNoPowerOff == 2) {
			this.buffer[21] &= -2;
		}
		if (this.dfuStartTarget == 1) {
			this.buffer[21] |= 2;
		}
		if (this.dfuStartTarget == 2) {
			this.buffer[21] &= -3;
		}
		// With no bits left, both bytes go back to 0xFF, as in an erased block.
		if (this.buffer[21] == 0) {
			this.buffer[20] = (byte)-1;
			this.buffer[21] = (byte)-1;
		} else {
			this.buffer[20] = 70;
		}
		if (this.mscOption != -1) {
			this.buffer[22] = 68;
			this.buffer[23] = this.mscOption;
		}
		// A shortcutOption of 0 erases bytes 24 and 25; -1 leaves them unchanged.
		if (this.shortcutOption == 0) {
			this.buffer[24] = (byte)-1;
			this.buffer[25] = (byte)-1;
		} else if (this.shortcutOption != -1) {
			this.buffer[24] = 76;
			this.buffer[25] = this.shortcutOption;
		}
		if (this.rpnDeleted) {
			this.buffer[34] = (byte)-1;
		}
		// The RPN writes byte 34 after the deletion step, so an RPN overrides the deletion marker.
		// Only the first 10 RPN bytes fit in the block after it.
		if (this.rpn[0] != 0) {
			this.buffer[34] = 82;
			System.arraycopy(this.rpn, 0, this.buffer, 35, this.buffer.length - 35);
		}
		if (this.startupPerf != -1) {
			this.buffer[32] = 67;
			this.buffer[33] = this.startupPerf;
		}
		return this.buffer;
	}

	/**
	 * Keeps at most 11 characters and pads shorter input with spaces. Each char keeps only its low
	 * 8 bits.
	 */
	public final void setVolumeName(String volumeName) {
		char[] array = volumeName.toCharArray();
		for (int i = 0; i < 11; ++i) {
			if (i < array.length) {
				this.volumeName[i] = (byte)array[i];
			} else {
				this.volumeName[i] = 32;
			}
		}
	}

	public final void markVolumeDeleted() {
		this.volumeDeleted = true;
	}

	/**
	 * Pads with zeros to 16 bytes. An empty RPN leaves the first byte 0, so buildPacket skips
	 * it.
	 */
	public final void setRpn(String rpn) {
		char[] array = rpn.toCharArray();
		for (int i = 0; i < 16; ++i) {
			if (i < array.length) {
				this.rpn[i] = (byte)array[i];
			} else {
				this.rpn[i] = 0;
			}
		}
	}

	public final void markRpnDeleted() {
		this.rpnDeleted = true;
	}

	public final void markBoardNameDeleted() {
		this.boardNameDeleted = true;
	}

	/**
	 * Longer input is cut to four characters and shorter input is padded, so "12345" becomes
	 * "1234" and "7" becomes "7000".
	 */
	public final void setBoardName(String boardName) {
		this.boardNameSet = true;
		char[] array = boardName.toCharArray();
		int length = array.length;
		if (length > 4) {
			length = 4;
		}
		for (int i = 0; i < length; ++i) {
			this.boardName[i] = (byte)array[i];
		}
		// Pad with '0' up to four characters
		for (int j = length; j < 4; ++j) {
			this.boardName[j] = 48;
		}
	}

	public final void setUsbMaxCurrent(int usbMaxCurrent) {
		this.usbMaxCurrent = usbMaxCurrent;
	}

	public final void setDfuNoPowerOff(boolean dfuNoPowerOff) {
		if (dfuNoPowerOff) {
			this.dfuNoPowerOff = 1;
		} else {
			this.dfuNoPowerOff = 2;
		}
	}

	final void setModeFlag(boolean modeFlag) {
		this.modeFlag = modeFlag;
	}

	public final void setDfuStartTarget(boolean dfuStartTarget) {
		if (dfuStartTarget) {
			this.dfuStartTarget = 1;
		} else {
			this.dfuStartTarget = 2;
		}
	}

	public final void setDynamicOption(byte dynamicOption) {
		this.dynamicOption = dynamicOption;
	}

	public final void setShortcutOption(byte shortcutOption) {
		this.shortcutOption = shortcutOption;
	}

	public final void setStartupPerf(byte startupPerf) {
		this.startupPerf = startupPerf;
	}
}
