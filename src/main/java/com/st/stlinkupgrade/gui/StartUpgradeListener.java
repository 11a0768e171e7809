/*
 * Starts a firmware upgrade of the device selected in the combo box. It selects the device in the
 * tool, may apply the mass-storage mode chosen with the radio buttons, and disables the controls.
 * It then hands an UpgradeWorker to UpgradeWorkerStarter on the event thread, and
 * UpgradeWorker.done later re-enables some of the controls.
 */
package com.st.stlinkupgrade.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

import com.st.stlinkupgrade.core.StLinkUpgrader;

final class StartUpgradeListener implements ActionListener {

    /**
     * Package-visible so that UpgradeWorker can reach the frame through this listener.
     */
    final MainFrame owner;

    StartUpgradeListener(MainFrame mainFrame) {
        this.owner = mainFrame;
    }

    @Override
    public final void actionPerformed(ActionEvent actionEvent) {
        owner.clearMessage();
        int index;
        StLinkUpgrader dev;
        if ((index = this.owner.deviceCombo.getSelectedIndex()) >= 0) {
            dev = owner.tool.getDevice(index);
            owner.tool.selectDevice(index, 0);
            int type;
            // Apply the chosen mode only for device types whose mode may be changed
            if (dev != null && ((type = dev.getFirmwareType()) == 5 ||
                    type == 9) && owner
                    .changeTypeCheck.isSelected() &&
                    dev
                            .isDynamicEnabled()) {
                // The no-mass-storage radio writes mode 2 and the with-mass-storage radio writes
                // mode 3. If neither radio is selected, the device keeps its current mode.
                if (this.owner.noMassStorageRadio.isSelected()) {
                    dev.setMscMode(2);
                }

                if (this.owner.withMassStorageRadio.isSelected()) {
                    dev.setMscMode(3);
                }
            }

            // Disabling these controls before the worker starts keeps the user from changing the
            // selected device or starting a second upgrade while this one runs.
            this.owner.refreshButton.setEnabled(false);
            this.owner.setRadioButtonsVisible(false);
            this.owner.setChangeTypeVisible(false);
            this.owner.upgradeButton.setEnabled(false);
            this.owner.openButton.setEnabled(false);
            this.owner.deviceCombo.setEnabled(false);
            UpgradeWorker upgradeWorker = new UpgradeWorker(this, index);
            SwingUtilities.invokeLater(new UpgradeWorkerStarter(this,
                    upgradeWorker));
        }
    }


}
