/*
 * Checks two text helpers of the window: the version string built from a VersionInfo for each
 * firmware type, and the type name for each type and mass storage mode.
 */
package com.st.stlinkupgrade.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.st.stlinkinterface.VersionInfo;

import org.junit.jupiter.api.Test;

class MainFrameTextTest {

    @Test
    void versionTextFollowsTheFirmwareType() {
        VersionInfo v = new VersionInfo();
        v.stlinkVersion = 3;
        v.jtagVersion = 5;
        v.swimVersion = 1;
        v.mscVersion = 2;
        v.bridgeVersion = 4;
        assertEquals("Unknown", MainFrame.firmwareVersionText(2, null));
        // Type 1 gives V0J0S0 whatever the version holds; types 5 and 6 print the swim field after
        // M and A, type 7 prints msc after M, and type 8 prints jtag after M.
        assertEquals("V0J0S0", MainFrame.firmwareVersionText(1, v));
        assertEquals("V3J5S1", MainFrame.firmwareVersionText(2, v));
        assertEquals("V3J5M1", MainFrame.firmwareVersionText(5, v));
        assertEquals("V3J5A1", MainFrame.firmwareVersionText(6, v));
        assertEquals("V3J5M2", MainFrame.firmwareVersionText(7, v));
        assertEquals("V3M5S1", MainFrame.firmwareVersionText(8, v));
        assertEquals("V3J5M2B4S1", MainFrame.firmwareVersionText(9, v));
    }

    @Test
    void typeNameFollowsTheMassStorageMode() {
        assertEquals(" ", MainFrame.deviceTypeName(1, 0));
        assertEquals("STM32 Debug+VCP", MainFrame.deviceTypeName(5, 2));
        assertEquals("STM32 Debug+Mass storage+VCP", MainFrame.deviceTypeName(5, 3));
        assertEquals("STM8/STM32 Debug+2VCP+Bridge", MainFrame.deviceTypeName(9, 4));
        assertEquals("STM8/STM32 Debug+Mass storage+VCP+Bridge", MainFrame.deviceTypeName(9, 1));
        // Type 10, outside the handled types, gives Unknown.
        assertEquals("Unknown", MainFrame.deviceTypeName(10, 0));
    }
}
