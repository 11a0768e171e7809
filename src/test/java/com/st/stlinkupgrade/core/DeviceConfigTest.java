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
        config.setSerial("ABCDEFGHIJKLMN");
        config.setModeFlag(true);
        assertEquals("VABCDEFGHIJK", text(config.buildPacket(), 2, 14));

        config = erased();
        config.setModeFlag(true);
        assertEquals("VUNDEFINED  ", text(config.buildPacket(), 2, 14));

        config = erased();
        config.setSerial("AB");
        config.markForReset();
        byte[] block = config.buildPacket();
        assertEquals((byte) 0xFF, block[2]);
        assertEquals("AB         ", text(block, 3, 14));
    }

    @Test
    void boardNameRules() {
        DeviceConfig config = erased();
        config.setPin("12345");
        assertEquals("B1234", text(config.buildPacket(), 15, 20));
        config.setPin("7");
        assertEquals("B7000", text(config.buildPacket(), 15, 20));
        config.markUnlocked();
        assertEquals(' ', config.buildPacket()[15]);
    }

    @Test
    void dfuBitsKeepTheirMarker() {
        DeviceConfig config = erased();
        config.setBit0(true);
        config.setBit1(false);
        byte[] block = config.buildPacket();
        assertArrayEquals(new byte[] {'F', 1}, Arrays.copyOfRange(block, 20, 22));
        config.setBit0(false);
        block = config.buildPacket();
        assertArrayEquals(new byte[] {-1, -1}, Arrays.copyOfRange(block, 20, 22));
    }

    @Test
    void optionBytes() {
        DeviceConfig config = erased();
        config.setClockSpeed(300);
        config.setFirmwareType((byte) 'V');
        config.setSecondaryType((byte) 2);
        config.setSubType((byte) 1);
        byte[] block = config.buildPacket();
        assertArrayEquals(new byte[] {'P', (byte) 150}, Arrays.copyOfRange(block, 0, 2));
        assertArrayEquals(new byte[] {'D', 'V', 'L', 2}, Arrays.copyOfRange(block, 22, 26));
        assertArrayEquals(new byte[] {'C', 1}, Arrays.copyOfRange(block, 32, 34));
        config.setSecondaryType((byte) 0);
        assertArrayEquals(new byte[] {-1, -1}, Arrays.copyOfRange(config.buildPacket(), 24, 26));
    }

    @Test
    void labelFitsTheBlockAndOverridesTheLock() {
        DeviceConfig config = erased();
        config.markLocked();
        assertEquals((byte) 0xFF, config.buildPacket()[34]);
        config.setLabel("0123456789ABCDEF");
        byte[] block = config.buildPacket();
        assertEquals(45, block.length);
        assertEquals("R0123456789", text(block, 34, 45));
    }

    @Test
    void massStorageOptionReadBack() {
        DeviceConfig config = erased();
        assertEquals(-1, config.getFirmwareType());
        assertTrue(config.isUpdateNeeded());
        config.setFirmwareType((byte) 'W');
        config.buildPacket();
        assertEquals('W', config.getFirmwareType());
        assertFalse(config.isUpdateNeeded());

        config.setSerial("NODE_NONE");
        config.setFirmwareType((byte) 'M');
        config.buildPacket();
        assertTrue(config.isNoDevice());
        assertFalse(config.isUpdateNeeded());
    }
}
