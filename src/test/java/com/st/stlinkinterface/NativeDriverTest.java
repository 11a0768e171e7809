/*
 * Checks that a driver library file that exists but cannot be loaded makes loadLibrary return
 * false and sends the failure to the message listener.
 */
package com.st.stlinkinterface;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NativeDriverTest {

    @TempDir
    Path dir;

    @Test
    void aLibraryThatCannotBeLoadedIsReported() throws Exception {
        Path library = dir.resolve(Path.of("native", "linux_x64", "libSTLinkUSBDriver.so"));
        Files.createDirectories(library.getParent());
        Files.writeString(library, "not a library");
        String userDir = System.getProperty("user.dir");
        String arch = System.getProperty("os.arch");
        List<String> messages = new ArrayList<>();
        // user.dir and os.arch are JVM-wide properties, so the finally block restores the saved
        // values however the assertion ends; otherwise other tests in the same JVM would see the
        // temporary directory.
        System.setProperty("user.dir", dir.toString());
        System.setProperty("os.arch", "amd64");
        try {
            assertFalse(new NativeDriver(messages::add).loadLibrary());
        } finally {
            System.setProperty("user.dir", userDir);
            System.setProperty("os.arch", arch);
        }
        assertTrue(messages.get(0).startsWith("Exception caught ="), messages.toString());
    }
}
