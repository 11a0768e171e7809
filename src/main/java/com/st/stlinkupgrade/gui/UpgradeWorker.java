/*
 * Programs one device off the event thread and reports the outcome on it. doInBackground programs
 * the device at the stored combo index and returns the tool's result code. done reads that code
 * and, on zero, asks the tool to leave upgrade mode, copies the target labels into the current
 * ones, and logs the outcome. In every case it hides the progress bar and re-enables the open
 * button and the device combo.
 */
package com.st.stlinkupgrade.gui;

import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

final class UpgradeWorker extends SwingWorker {

    private int index;

    private StartUpgradeListener listener;

    UpgradeWorker(StartUpgradeListener startUpgradeListener, int index) {
        this.listener = startUpgradeListener;
        this.index = index;
    }

    @Override
    public final void done() {
        // The code stays 52 when the result cannot be read, so the success branch is skipped.
        long exitCode = 52;

        try {
            exitCode = (Long) this.get();
        } catch (InterruptedException | ExecutionException ignored) {
            this.listener.owner.tool.log("Can't get result from programming"
                    + " " + "task");
        }

        this.listener.owner.progressBar.setVisible(false);
        // Only a zero programming result goes on to exit upgrade mode. Any other code just
        // restores the controls below, without logging a result.
        if (exitCode == 0L) {
            // exitCode is reused for the result of leaving upgrade mode. A value of 4 is logged as
            // a lost device, any other nonzero value is logged with its number, and zero is logged
            // as success.
            exitCode = this.listener.owner.tool.exitUpgradeMode(this.listener.owner
                    .tool.getDevice(this.index));
            this.listener.owner.refreshButton.setEnabled(false);
            this.listener.owner.setRadioButtonsVisible(false);
            this.listener.owner.setChangeTypeVisible(false);
            this.listener.owner.upgradeButton.setEnabled(true);
            // After programming, the target version and type become the ones shown as current.
            this.listener.owner
                    .versionLabel.setText(this.listener.owner
                    .targetVersionLabel.getText());
            this.listener.owner
                    .typeLabel.setText(this.listener.owner
                    .targetTypeLabel.getText());
            if (exitCode != 0L) {
                if (exitCode == 4L) {
                    this.listener.owner.tool.log("ST-Link device lost "
                            +
                            "when exiting upgrade mode.");
                } else {
                    this.listener.owner.tool.log("Failure exiting " +
                            "upgrade mode (Error " + exitCode + ").");
                }
            } else {
                this.listener.owner.tool.log("Upgrade successful.");
            }
        }

        this.listener.owner.openButton.setEnabled(true);
        this.listener.owner.deviceCombo.setEnabled(true);
    }

    @Override
    protected final Object doInBackground() {
        long result;
        result = this.listener.owner.tool.programFirmware(this.listener.owner.tool
                .getDevice(this.index));
        return result;
    }

}
