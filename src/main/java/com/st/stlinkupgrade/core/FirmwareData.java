package com.st.stlinkupgrade.core;

import java.util.Arrays;

/**
 * Extra image that an upgrade writes to an ST-LINK/V1 probe. The vendor's image can't be had: this
 * is a blank placeholder (erased flash).
 */
final class FirmwareData {

    /**
     * 4096 bytes of 0xFF. They are written at 0x0800D000, and only to PID 0x3744 boards.
     */
    static final byte[] imageBytes = new byte[4096];

    static {
        Arrays.fill(imageBytes, (byte) 0xFF);
    }

    private FirmwareData() {
    }
}
