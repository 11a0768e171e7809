package com.st.stlinkupgrade.core;

import com.st.stlinkinterface.StLinkException;

/**
 * Holds pending changes to a 45-byte configuration block. Setters only record values, and
 * buildPacket writes the recorded values into the block.
 */
public final class DeviceConfig {
	private boolean resetRequested;
	private boolean pinSet;
	private boolean unlocked;
	private boolean locked;
	private byte bit0;
	private byte bit1;
	private int clockSpeed;
	private byte subType;
	private byte[] buffer;
	private byte[] serial;
	private byte[] pin;
	private byte firmwareType;
	private byte version;
	private boolean modeFlag;
	private byte[] label;
	private byte secondaryType;

	/**
	 * A value of -1 in clockSpeed and in the byte fields means "not set", so buildPacket leaves
	 * those bytes alone. A first serial or label byte of 0 means the same.
	 */
	public DeviceConfig() {
		this.bit0 = 0;
		this.bit1 = 0;
		this.buffer = new byte[45];
		this.clockSpeed = -1;
		this.resetRequested = false;
		this.pinSet = false;
		this.unlocked = false;
		this.serial = new byte[11];
		this.serial[0] = 0;
		this.label = new byte[16];
		this.label[0] = 0;
		this.pin = new byte[4];
		this.modeFlag = false;
		this.firmwareType = -1;
		this.version = -1;
		this.secondaryType = -1;
		this.locked = false;
		this.subType = -1;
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

	public final boolean isNoDevice() {
		if (this.buffer[2] == 86 && this.buffer[3] == 78 && this.buffer[4] == 79 && this.buffer[5] == 68 && this.buffer[6] == 69 && this.buffer[7] == 95 && this.buffer[8] == 78 && this.buffer[9] == 79 && this.buffer[10] == 78 && this.buffer[11] == 69) {
			return true;
		}
		return false;
	}

	public final boolean isUpdateNeeded() {
		// An update is needed when a device is present and bytes 22 and 23 are not the pair 68,
		// 87.
		return !this.isNoDevice() && (this.buffer[22] != 68 || this.buffer[23] != 87);
	}

	public final byte getFirmwareType() {
		// Byte 23 counts only when byte 22 holds the marker 68; otherwise -1 means no type.
		return this.buffer[22] == 68 ? this.buffer[23] : (byte)-1;
	}

	public final void setFirmwareType(byte b) {
		this.firmwareType = b;
	}

	public final byte getVersion() {
		return this.version;
	}

	// Applies the pending settings to the configuration block and returns it.
	public final byte[] buildPacket() {
		// The block stores half the requested speed, so 200 becomes 100 in byte 1. The byte cast
		// keeps only the low 8 bits.
		if (this.clockSpeed != -1) {
			this.buffer[0] = 80;
			this.buffer[1] = (byte)(this.clockSpeed / 2);
		}
		// Only one branch of this chain runs, so an explicit serial wins over the mode flag and
		// the default-PIN rules.
		if (this.serial[0] != 0) {
			this.buffer[2] = 86;
			System.arraycopy(this.serial, 0, this.buffer, 3, 11);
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
			this.setPin("0815");
		} else if (this.buffer[2] == 86 && this.buffer[3] == 78 && this.buffer[4] == 79 && this.buffer[5] == 68 && this.buffer[6] == 69 && this.buffer[7] == 95 && this.buffer[8] == 70 && this.buffer[9] == 52 && this.buffer[10] == 49 && this.buffer[11] == 51 && this.buffer[12] == 90 && this.buffer[13] == 72) {
			this.buffer[15] = 66;
			this.setPin("0742");
		}
		// This runs after the serial step, so a reset request always overrides byte 2.
		if (this.resetRequested) {
			this.buffer[2] = (byte)255;
		}
		// Unlock takes precedence over a PIN. A PIN chosen by the branches above is written here
		// because setPin sets pinSet.
		if (this.unlocked) {
			this.buffer[15] = 32;
		} else if (this.pinSet) {
			this.buffer[15] = 66;
			System.arraycopy(this.pin, 0, this.buffer, 16, 4);
		}
		// The bits in byte 21 are kept only when byte 20 already holds the marker 70; otherwise
		// they start from zero.
		if (this.buffer[20] != 70) {
			this.buffer[21] = 0;
		}
		// For bit0 and bit1, 0 leaves the bit as is, 1 sets it and 2 clears it.
		if (this.bit0 == 1) {
			this.buffer[21] |= 1;
		}
		if (this.bit0 == 2) {
			this.buffer[21] &= -2;
		}
		if (this.bit1 == 1) {
			this.buffer[21] |= 2;
		}
		if (this.bit1 == 2) {
			this.buffer[21] &= -3;
		}
		// With no bits left, both bytes go back to 0xFF, as in an erased block.
		if (this.buffer[21] == 0) {
			this.buffer[20] = (byte)-1;
			this.buffer[21] = (byte)-1;
		} else {
			this.buffer[20] = 70;
		}
		if (this.firmwareType != -1) {
			this.buffer[22] = 68;
			this.buffer[23] = this.firmwareType;
		}
		// A secondaryType of 0 erases bytes 24 and 25; -1 leaves them unchanged.
		if (this.secondaryType == 0) {
			this.buffer[24] = (byte)-1;
			this.buffer[25] = (byte)-1;
		} else if (this.secondaryType != -1) {
			this.buffer[24] = 76;
			this.buffer[25] = this.secondaryType;
		}
		if (this.locked) {
			this.buffer[34] = (byte)-1;
		}
		// The label writes byte 34 after the lock step, so a label overrides the lock marker. Only
		// the first 10 label bytes fit in the block after it.
		if (this.label[0] != 0) {
			this.buffer[34] = 82;
			System.arraycopy(this.label, 0, this.buffer, 35, this.buffer.length - 35);
		}
		if (this.subType != -1) {
			this.buffer[32] = 67;
			this.buffer[33] = this.subType;
		}
		return this.buffer;
	}

	/**
	 * Keeps at most 11 characters and pads shorter input with spaces. Each char keeps only its low
	 * 8 bits.
	 */
	public final void setSerial(String serial) {
		char[] array = serial.toCharArray();
		for (int i = 0; i < 11; ++i) {
			if (i < array.length) {
				this.serial[i] = (byte)array[i];
			} else {
				this.serial[i] = 32;
			}
		}
	}

	public final void markForReset() {
		this.resetRequested = true;
	}

	/**
	 * Pads with zeros to 16 bytes. An empty label leaves the first byte 0, so buildPacket skips
	 * it.
	 */
	public final void setLabel(String label) {
		char[] array = label.toCharArray();
		for (int i = 0; i < 16; ++i) {
			if (i < array.length) {
				this.label[i] = (byte)array[i];
			} else {
				this.label[i] = 0;
			}
		}
	}

	public final void markLocked() {
		this.locked = true;
	}

	public final void markUnlocked() {
		this.unlocked = true;
	}

	/**
	 * Longer input is cut to four characters and shorter input is padded, so "12345" becomes
	 * "1234" and "7" becomes "7000".
	 */
	public final void setPin(String pin) {
		this.pinSet = true;
		char[] array = pin.toCharArray();
		int length = array.length;
		if (length > 4) {
			length = 4;
		}
		for (int i = 0; i < length; ++i) {
			this.pin[i] = (byte)array[i];
		}
		// Pad with '0' up to four characters
		for (int j = length; j < 4; ++j) {
			this.pin[j] = 48;
		}
	}

	public final void setClockSpeed(int clockSpeed) {
		this.clockSpeed = clockSpeed;
	}

	public final void setBit0(boolean bit0) {
		if (bit0) {
			this.bit0 = 1;
		} else {
			this.bit0 = 2;
		}
	}

	final void setModeFlag(boolean modeFlag) {
		this.modeFlag = modeFlag;
	}

	public final void setBit1(boolean bit1) {
		if (bit1) {
			this.bit1 = 1;
		} else {
			this.bit1 = 2;
		}
	}

	public final void setVersion(byte version) {
		this.version = version;
	}

	public final void setSecondaryType(byte secondaryType) {
		this.secondaryType = secondaryType;
	}

	public final void setSubType(byte subType) {
		this.subType = subType;
	}
}
