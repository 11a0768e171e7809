/*
 * Drives the window through its Swing components. Each test starts a fresh window, opens probes by
 * their index in the device list, clicks on the event thread and polls until the window reaches
 * the expected state. Afterwards the probes are closed and the window is disposed, and one test
 * uses a separate JVM to check that closing the window releases the open probe and ends the
 * process.
 */
package com.st.stlinkupgrade.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.st.stlinkupgrade.app.UpgradeTool;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Uses the window as a user would, with the stand-in's probes v2, v2-1, v3 and v2-blank
 * attached (set in the build).
 */
class WindowIT {

    MainFrame frame;

    /** Starts the program without arguments and waits for its window. */
    static MainFrame start() throws Exception {
        // Frames that exist before the start, such as those left by earlier tests, are excluded so
        // that only the new window matches.
        List<Frame> before = Arrays.asList(Frame.getFrames());
        new UpgradeTool().run(new String[0]);
        return await(() -> (MainFrame) Arrays.stream(Frame.getFrames())
                .filter(f -> f instanceof MainFrame && f.isShowing() && !before.contains(f)).findFirst().orElse(null));
    }

    /** Polls on the event thread until the answer is neither null nor false. */
    static <T> T await(Callable<T> probe) throws Exception {
        // Polls every 100 ms for up to 30 s; null and Boolean false both mean not yet, so the same
        // helper can wait for either a component or a condition.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            T answer = onEdt(probe);
            if (answer != null && !Boolean.FALSE.equals(answer)) {
                return answer;
            }
        }
        // fail always throws; the return only gives the method its type T.
        return fail("the window did not get there");
    }

    static <T> T onEdt(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        // invokeAndWait runs the call on the event thread, where Swing state is read; get then
        // returns its result or rethrows its failure wrapped in an ExecutionException.
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    static void click(AbstractButton button) throws Exception {
        SwingUtilities.invokeAndWait(button::doClick);
    }

    void openProbe(int index) throws Exception {
        SwingUtilities.invokeAndWait(() -> frame.deviceCombo.setSelectedIndex(index));
        click(frame.openButton);
        // The open counts as finished once the progress indicator is hidden and the open button is
        // enabled again.
        await(() -> !frame.connectProgress.isVisible() && frame.openButton.isEnabled());
    }

    static boolean shows(Container container, String text) {
        // Searches the whole component tree for a label with exactly this text, checking each
        // component before descending into it.
        for (Component c : container.getComponents()) {
            if (c instanceof JLabel && text.equals(((JLabel) c).getText())
                    || c instanceof Container && shows((Container) c, text)) {
                return true;
            }
        }
        return false;
    }

    @BeforeEach
    void startWindow() throws Exception {
        frame = start();
    }

    @AfterEach
    void closeWindow() throws Exception {
        onEdt(() -> {
            // Every listed probe is closed on the event thread before the window is disposed.
            for (int i = 0; i < frame.tool.getDeviceCount(); i++) {
                frame.tool.getDevice(i).close();
            }
            frame.dispose();
            return null;
        });
    }

    @Test
    void listShowsTheProbesAndRefreshKeepsTheSelection() throws Exception {
        // The fourth entry, the blank probe, is listed under the same name as the first.
        assertEquals(List.of("ST-LINK/V2", "ST-LINK/V2-1", "STLINK-V3", "ST-LINK/V2"), onEdt(() -> {
            List<String> names = new ArrayList<>();
            for (int i = 0; i < frame.deviceCombo.getItemCount(); i++) {
                names.add(frame.deviceCombo.getItemAt(i).toString());
            }
            return names;
        }));
        SwingUtilities.invokeAndWait(() -> frame.deviceCombo.setSelectedIndex(2));
        click(frame.refreshButton);
        assertEquals(2, onEdt(() -> frame.deviceCombo.getSelectedIndex()));
        assertTrue(onEdt(() -> shows(frame, "003A00293132511538333834")));
    }

    @Test
    void openShowsTheProbeAndErrorsGoToTheMessageLine() throws Exception {
        openProbe(0);
        assertTrue(onEdt(() -> frame.upgradeButton.isEnabled()));
        assertTrue(onEdt(() -> shows(frame, "49FF6B065077555233271487")));
        assertEquals("V2J29S0", onEdt(() -> frame.versionLabel.getText()));
        // The target labels show what the upgrade would program: J29 becomes J35 for this probe,
        // and the type stays the same.
        assertEquals("V2J35S0", onEdt(() -> frame.targetVersionLabel.getText()));
        assertEquals("STM32 Debugger", onEdt(() -> frame.typeLabel.getText()));
        assertEquals("STM32 Debugger", onEdt(() -> frame.targetTypeLabel.getText()));

        // Index 3 is the blank probe: its type is unknown, so the message line explains this and
        // the upgrade button stays disabled.
        openProbe(3);
        await(() -> frame.messageLabel.getText().contains("Unknown firmware type. Don't know how to upgrade."));
        assertFalse(onEdt(() -> frame.upgradeButton.isEnabled()));
    }

    @Test
    void upgradeProgramsWithTheProgressBar() throws Exception {
        openProbe(2);
        List<Integer> progress = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> frame.progressBar.addChangeListener(e -> progress.add(frame.progressBar.getValue())));
        click(frame.upgradeButton);
        await(() -> frame.messageLabel.getText().equals("Upgrade successful."));
        // The listener records every value, so finding the maximum shows that the bar reached its
        // end during the upgrade.
        assertTrue(progress.contains(onEdt(() -> frame.progressBar.getMaximum())), progress.toString());
        assertEquals("V3J5M2B3S1", onEdt(() -> frame.versionLabel.getText()));
        assertEquals("V3J5M2B3S1", onEdt(() -> frame.targetVersionLabel.getText()));
        assertEquals("STM8/STM32 Debug+Mass storage+VCP+Bridge", onEdt(() -> frame.typeLabel.getText()));
    }

    @Test
    void changeTypeProgramsTheChosenMode() throws Exception {
        openProbe(1);
        assertTrue(onEdt(() -> frame.changeTypeCheck.isVisible()));
        click(frame.changeTypeCheck);
        // Ticking the check box shows the radio buttons with the probe's current mode, with mass
        // storage, already selected.
        assertTrue(onEdt(() -> frame.noMassStorageRadio.isVisible() && frame.withMassStorageRadio.isSelected()));
        assertEquals("STM32 Debug+VCP", onEdt(() -> frame.noMassStorageRadio.getText()));
        click(frame.noMassStorageRadio);
        assertEquals("STM32 Debug+VCP", onEdt(() -> frame.targetTypeLabel.getText()));
        click(frame.upgradeButton);
        await(() -> frame.messageLabel.getText().equals("Upgrade successful."));
        assertEquals("STM32 Debug+VCP", onEdt(() -> frame.typeLabel.getText()));

        // Reopening reads the mode back from the probe, which shows that the choice was programmed
        // and not only displayed.
        openProbe(1);
        assertEquals("STM32 Debug+VCP", onEdt(() -> frame.typeLabel.getText()));
        click(frame.changeTypeCheck);
        assertTrue(onEdt(() -> frame.noMassStorageRadio.isSelected()));
    }

    @Test
    void closingTheWindowClosesTheProbesAndEnds() throws Exception {
        // A child JVM with the same class path runs Closer, so closing the window, and the exit
        // that follows, stay outside this test's JVM.
        Process child = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dos.arch=amd64", "-cp", System.getProperty("java.class.path"), Closer.class.getName())
                .redirectErrorStream(true).start();
        String out = new String(child.getInputStream().readAllBytes());
        assertTrue(child.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, child.exitValue(), out);
        assertEquals("probe closed\n", out);
    }

    /** In its own JVM: opens a probe in update mode, then closes the window. */
    public static final class Closer {
        public static void main(String[] args) throws Exception {
            MainFrame frame = start();
            click(frame.openButton);
            await(() -> frame.upgradeButton.isEnabled());
            // The hook runs as the JVM exits, so it reports device 0 after the window has handled
            // closing; a null current version counts as closed.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> System.out.println(
                    frame.tool.getDevice(0).getCurrentVersion() == null ? "probe closed" : "probe open")));
            // Closing is sent later on the event thread and main returns, so the child ends only
            // through what the window does on closing.
            SwingUtilities.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
        }
    }
}
