package com.st.stlinkupgrade.gui;

import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Upgrades the device at the combo index captured when the upgrade was started.
 */
final class UpgradeWorker extends SwingWorker {

    private int index;

    private StartUpgradeListener listener;

    UpgradeWorker(StartUpgradeListener startUpgradeListener, int index) {
        this.listener = startUpgradeListener;
        this.index = index;
    }

    @Override
    public final void done() {
        // If the result cannot be read, this nonzero value is kept, so the success branch is
        // skipped.
        long exitCode = 52;

        try {
            exitCode = (Long) this.get();
        } catch (InterruptedException | ExecutionException ignored) {
            this.listener.owner.upgrader.showMessage("Can't get result from programming"
                    + " " + "task");
        }

        this.listener.owner.progressBar.setVisible(false);
        // The device leaves upgrade mode only after a successful upgrade. On failure, only the
        // progress bar is hidden and device selection is re-enabled.
        if (exitCode == 0L) {
            exitCode = this.listener.owner.upgrader.exitUpgradeMode(this.listener.owner
                    .upgrader.getDevice(this.index));
            this.listener.owner.refreshButton.setEnabled(false);
            this.listener.owner.setRadioButtonsVisible(false);
            this.listener.owner.setChangeTypeVisible(false);
            this.listener.owner.upgradeButton.setEnabled(true);
            this.listener.owner
                    .currentVersionLabel.setText(this.listener.owner
                    .currentVersionField.getText());
            this.listener.owner
                    .targetVersionLabel.setText(this.listener.owner
                    .targetVersionField.getText());
            if (exitCode != 0L) {
                // Exit code 4 gets its own message for a device lost while leaving upgrade mode.
                if (exitCode == 4L) {
                    this.listener.owner.upgrader.showMessage("ST-Link device lost "
                            +
                            "when exiting upgrade mode.");
                } else {
                    this.listener.owner.upgrader.showMessage("Failure exiting " +
                            "upgrade mode (Error " + exitCode + ").");
                }
            } else {
                this.listener.owner.upgrader.showMessage("Upgrade successful.");
            }
        }

        // These run whatever the result, undoing the disabling done in StartUpgradeListener.
        this.listener.owner.deviceButton.setEnabled(true);
        this.listener.owner.deviceCombo.setEnabled(true);
    }

    @Override
    protected final Object doInBackground() {
        long result;
        UpgradeWorker worker = this;
        result = worker.listener.owner.upgrader.upgrade(worker.listener.owner.upgrader
                .getDevice(worker.index));
        return result;
    }

}
