/*
 * Builds the 45-byte option block from an erased configuration and checks where each field lands:
 * a marker byte followed by the value, with fields that carry nothing reading back as 0xFF.
 */
package com.st.stlinkupgrade.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class DeviceConfigTest {

    /** A configuration over an erased block, as read from a probe without options. */
    static DeviceConfig erased() {
        DeviceConfig config = new DeviceConfig();
        config.readFrom(null);
        return config;
    }

    static String text(byte[] block, int from, int to) {
        return new String(Arrays.copyOfRange(block, from, to));
    }

    @Test
    void volumeNameRules() {
        DeviceConfig config = erased();
        // The volume field is the 'V' marker at byte 2 followed by 11 name bytes, so the 14-letter
        // name is cut to ABCDEFGHIJK.
        config.setVolumeName("ABCDEFGHIJKLMN");
        config.setModeFlag(true);
        assertEquals("VABCDEFGHIJK", text(config.buildPacket(), 2, 14));

        config = erased();
        config.setModeFlag(true);
        // With the mode flag set and no name, the field gets UNDEFINED padded with spaces to 11
        // bytes.
        assertEquals("VUNDEFINED  ", text(config.buildPacket(), 2, 14));

        config = erased();
        config.setVolumeName("AB");
        config.markVolumeDeleted();
        byte[] block = config.buildPacket();
        // Deleting sets only the marker to 0xFF, and the name stays in bytes 3 to 13, padded with
        // spaces.
        assertEquals((byte) 0xFF, block[2]);
        assertEquals("AB         ", text(block, 3, 14));
    }

    @Test
    void boardNameRules() {
        DeviceConfig config = erased();
        config.setBoardName("12345");
        // The board field is 'B' at byte 15 followed by four bytes: 12345 is cut to 1234, and 7 is
        // padded with zeros to 7000.
        assertEquals("B1234", text(config.buildPacket(), 15, 20));
        config.setBoardName("7");
        assertEquals("B7000", text(config.buildPacket(), 15, 20));
        config.markBoardNameDeleted();
        // Deleting the board name puts a space in the marker byte, not 0xFF.
        assertEquals(' ', config.buildPacket()[15]);
    }

    @Test
    void dfuBitsKeepTheirMarker() {
        DeviceConfig config = erased();
        config.setDfuNoPowerOff(true);
        config.setDfuStartTarget(false);
        byte[] block = config.buildPacket();
        // Bytes 20 and 21 hold 'F' and 1 when power-off is kept and the target is not started;
        // with both settings off, the pair reads 0xFF 0xFF.
        assertArrayEquals(new byte[] {'F', 1}, Arrays.copyOfRange(block, 20, 22));
        config.setDfuNoPowerOff(false);
        block = config.buildPacket();
        assertArrayEquals(new byte[] {-1, -1}, Arrays.copyOfRange(block, 20, 22));
    }

    @Test
    void optionBytes() {
        DeviceConfig config = erased();
        config.setUsbMaxCurrent(300);
        config.setMscOption((byte) 'V');
        config.setShortcutOption((byte) 2);
        config.setStartupPerf((byte) 1);
        byte[] block = config.buildPacket();
        // A 300 mA limit is stored halved, as 150, after the 'P' marker; shortcut 2 follows 'L' at
        // byte 24, and startup perf 1 follows 'C' at byte 32.
        assertArrayEquals(new byte[] {'P', (byte) 150}, Arrays.copyOfRange(block, 0, 2));
        assertArrayEquals(new byte[] {'D', 'V', 'L', 2}, Arrays.copyOfRange(block, 22, 26));
        assertArrayEquals(new byte[] {'C', 1}, Arrays.copyOfRange(block, 32, 34));
        config.setShortcutOption((byte) 0);
        // Shortcut 0 leaves bytes 24 and 25 erased.
        assertArrayEquals(new byte[] {-1, -1}, Arrays.copyOfRange(config.buildPacket(), 24, 26));
    }

    @Test
    void rpnFitsTheBlockAndOverridesItsDeletion() {
        DeviceConfig config = erased();
        config.markRpnDeleted();
        assertEquals((byte) 0xFF, config.buildPacket()[34]);
        config.setRpn("0123456789ABCDEF");
        byte[] block = config.buildPacket();
        assertEquals(45, block.length);
        // setRpn after markRpnDeleted wins: 'R' goes at byte 34 and the first 10 characters fill
        // up to byte 44, so the block stays 45 bytes long.
        assertEquals("R0123456789", text(block, 34, 45));
    }

    @Test
    void massStorageOptionReadBack() {
        DeviceConfig config = erased();
        // An erased block reads the mass storage option as -1, which is 0xFF as a signed byte, and
        // counts as dynamic; each read-back below comes after buildPacket.
        assertEquals(-1, config.getMscOption());
        assertTrue(config.isDynamicEnabled());
        config.setMscOption((byte) 'W');
        config.buildPacket();
        assertEquals('W', config.getMscOption());
        assertFalse(config.isDynamicEnabled());

        config.setVolumeName("NODE_NONE");
        config.setMscOption((byte) 'M');
        config.buildPacket();
        assertTrue(config.isMscAlwaysOff());
        assertFalse(config.isDynamicEnabled());
    }
}
