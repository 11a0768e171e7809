/*
 * Parses option lines and checks the code that applyOptions returns, 20 for each refused line and
 * 0 for each accepted one, and then the firmware type that the options select.
 */
package com.st.stlinkupgrade.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.st.stlinkupgrade.core.DeviceConfig;

import org.junit.jupiter.api.Test;

class CommandLineOptionsTest {

    static CommandLineOptions options(String line) {
        CommandLineOptions options = new CommandLineOptions();
        // Options are split on single spaces, so no value in these lines can contain a space.
        options.parse(line.split(" "));
        return options;
    }

    static long apply(String line) {
        return options(line).applyOptions(null, new DeviceConfig());
    }

    @Test
    void conflictsAndBadValuesAreRefused() {
        // The current limits bound the accepted range at 100 to 500 inclusive: 99 and 501 are
        // refused, while 100 and 500 pass below.
        String[] refused = {
            "-jtag -bogus", "-dynOpt bogus", "-usb_max_current ten", "-update -force_prog",
            "-volume STLINK-1", "-msvcp -volume X -jtag", "-jtag -swim",
            "-usb_max_current 99", "-usb_max_current 501",
            "-dfuNoPowerOff -dfuPowerOffNormal", "-dfuStartTargetAfterEnum -dfuDoNotStartTargetAfterEnum",
            "-volume X -deleteV", "-board X -deleteB", "-d32_msc -dynOpt mscOnOpt",
            "-d32_msc -rpn X -deleteRpn", "-d32_msc -shortcut rpnRule1", "-msvcp -startup_perf high",
            "-d8_msc -rpn X",
        };
        for (String line : refused) {
            assertEquals(20L, apply(line), line);
        }
    }

    @Test
    void validCombinationsAreAccepted() {
        String[] accepted = {
            "-usb_max_current 100", "-usb_max_current 500", "-msvcp -volume NUCLEO",
            "-msvcp -d8_msc", "-volume X -d8_d32_msc_br -dynOpt mscAlwaysOff",
            "-volume X -dynOpt mscOffOpt", "-d32_msc -rpn X -shortcut rpnRule1 -startup_perf lowpower",
        };
        for (String line : accepted) {
            assertEquals(0L, apply(line), line);
        }
    }

    @Test
    void firmwareTypeFollowsTheOptions() {
        // The same type 8 comes out whichever of -msvcp and -d8_msc comes first.
        assertEquals(8, options("-msvcp -d8_msc").getFirmwareType());
        assertEquals(8, options("-d8_msc -msvcp").getFirmwareType());
        CommandLineOptions volume = options("-volume X");
        // The type for -volume is read only after applyOptions has run on the parsed options.
        volume.applyOptions(null, new DeviceConfig());
        assertEquals(5, volume.getFirmwareType());
    }
}
