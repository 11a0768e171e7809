/*
 * When an action fires, sets the target type label to the type name for mode code 2 of the device
 * selected in the combo box. Does nothing while no device is selected.
 */
package com.st.stlinkupgrade.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import com.st.stlinkupgrade.core.StLinkUpgrader;

final class SecondModeTextListener implements ActionListener {

    private MainFrame owner;

    SecondModeTextListener(MainFrame mainFrame) {
        this.owner = mainFrame;
    }

    /**
     * Show the target version for the second mode of the selected device
     */
    @Override
    public final void actionPerformed(ActionEvent actionEvent) {
        StLinkUpgrader dev;
        if ((dev = (StLinkUpgrader) this.owner.deviceCombo.getSelectedItem())
                != null) {
            // Code 2 is the one DeviceSelectionListener uses for compatible mode.
            this.owner.targetTypeLabel
                    .setText(MainFrame.deviceTypeName(dev.getFirmwareType(), 2));
        }
    }

}
