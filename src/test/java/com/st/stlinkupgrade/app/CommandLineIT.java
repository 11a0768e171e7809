package com.st.stlinkupgrade.app;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the jar as a user would, in its own JVM, against the stand-in driver's probes.
 */
class CommandLineIT {

    static final String V2 = "49FF6B065077555233271487";
    static final String V2_1 = "0671FF495052898667221538";
    static final String V3 = "003A00293132511538333834";

    @TempDir
    Path flash;

    String run(String probes, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dos.arch=amd64", "-jar", "target/stlinkupgrade.jar"));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().put("STLINK_STUB_PROBES", probes);
        builder.environment().put("STLINK_STUB_FLASH_DIR", flash.toString());
        Process process = builder.start();
        String out = new String(process.getInputStream().readAllBytes());
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue(), out);
        assertFalse(out.contains("Exception"), out);
        return out;
    }

    /** The 45-byte option block that the probe keeps in its info block. */
    byte[] optionBlock(String id, int infoBlock) throws Exception {
        byte[] all = Files.readAllBytes(flash.resolve(id + ".bin"));
        return Arrays.copyOfRange(all, infoBlock + 48, infoBlock + 48 + 45);
    }

    @Test
    void updateUpgradesTheFirstProbe() throws Exception {
        run("v2", "-checkVer");
        // The flash past the 4 KiB image written at 0x4000 keeps its content.
        Path file = flash.resolve(V2 + ".bin");
        byte[] all = Files.readAllBytes(file);
        Arrays.fill(all, 0x5000, 0x5800, (byte) 0x5A);
        Files.write(file, all);
        String out = run("v2", "-update");
        assertTrue(out.contains("Firmware version detected: V2J29S0\n....."), out);
        assertTrue(out.contains("Upgrade is successful.\nVersion read: 2.35.0"), out);
        assertEquals(0x5A, Files.readAllBytes(file)[0x5000]);
    }

    @Test
    void checkVerReportsAndProgramsNothing() throws Exception {
        run("v2", "-checkVer");
        String out = run("v2", "-checkVer");
        assertTrue(out.contains("Firmware version detected: V2J29S0"), out);
        assertFalse(out.contains("Upgrade"), out);
    }

    @Test
    void snSelectsTheProbe() throws Exception {
        String out = run("v2,v2-1,v3", "-sn", V3.toLowerCase());
        assertTrue(out.contains("Firmware version detected: V3J3M1B2S1"), out);
        assertTrue(out.contains("Version read: V3.J5.M2.B3.S1.P0"), out);
        out = run("v2,v2-1,v3", "-sn", "0123ABCD");
        assertEquals("No ST-Link found with serial num = 0123ABCD. Check the parameter.\n", out);
    }

    @Test
    void upToDateIsRefusedUnlessForced() throws Exception {
        run("v2-1", "-update");
        String out = run("v2-1", "-update");
        assertTrue(out.contains("Detected firmware is up to date; use -force_prog to enforce reprogramming."), out);
        assertTrue(out.contains("Firmware version detected: V2J35M26"), out);
        assertFalse(out.contains("Upgrade is successful."), out);
        out = run("v2-1", "-force_prog");
        assertTrue(out.contains("Upgrade is successful.\nVersion read: 2.35.26"), out);
    }

    @Test
    void blankProbeNeedsAMatchingType() throws Exception {
        assertTrue(run("v2-blank", "-update").contains("ST-Link is blank. You must choose which firmware to program."));
        String out = run("v2-blank", "-jtag");
        assertTrue(out.contains("Firmware version detected: V0J0S0"), out);
        assertTrue(out.contains("Version read: 2.35.0"), out);
        out = run("v2-blank", "-swim", "-force_prog");
        assertTrue(out.contains("The specified firmware type does not match the detected one: can not update."), out);
    }

    @Test
    void boardOptionsReachTheOptionBlock() throws Exception {
        run("v3", "-d8_d32_msc_br", "-volume", "MYVOL", "-board", "AB12", "-usb_max_current", "300",
                "-dfuNoPowerOff", "-dfuStartTargetAfterEnum", "-dynOpt", "mscOffOpt", "-shortcut", "v3mini",
                "-rpn", "MYRPN", "-startup_perf", "balanced");
        byte[] block = optionBlock(V3, 0x10000);
        assertArrayEquals("P\u0096VMYVOL      \u00ffBAB12F\u0003DVL\u0001".getBytes("ISO-8859-1"),
                Arrays.copyOfRange(block, 0, 26));
        assertArrayEquals("C\u0001RMYRPN\0\0\0\0\0".getBytes("ISO-8859-1"), Arrays.copyOfRange(block, 32, 45));

        run("v3", "-d8_d32_msc_br", "-dynOpt", "mscOffOpt", "-force_prog", "-deleteV", "-deleteB", "-deleteRpn", "-shortcut", "delete",
                "-dfuPowerOffNormal", "-dfuDoNotStartTargetAfterEnum");
        block = optionBlock(V3, 0x10000);
        assertEquals((byte) 0xFF, block[2]);
        assertEquals(' ', block[15]);
        assertArrayEquals(new byte[] {-1, -1, 'D', 'V', -1, -1}, Arrays.copyOfRange(block, 20, 26));
        assertEquals((byte) 0xFF, block[34]);
    }

    @Test
    void wrongOptionsAreRefusedBeforeAnyProbe() throws Exception {
        assertEquals("Command syntax error\n", run("v2", "-jtag", "-bogus"));
        assertEquals("Parameter error: update and force_prog flags simultaneously set\n", run("v2", "-update", "-force_prog"));
        assertEquals("-volume NUCLEO-1 reserved for ST boards\n", run("v2", "-volume", "NUCLEO-1"));
    }

    @Test
    void noProbeAttached() throws Exception {
        assertEquals("No ST-Link detected\n", run("", "-update"));
    }
}
