/*
 * Rescans for devices when the refresh button is pressed, rebuilds the device list, and then tries
 * to reselect the device that was selected before.
 */
package com.st.stlinkupgrade.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import com.st.stlinkupgrade.core.StLinkUpgrader;

final class RefreshListener implements ActionListener {

    private MainFrame owner;

    RefreshListener(MainFrame mainFrame) {
        this.owner = mainFrame;
    }

    /**
     * Handle the press to the `Refresh` button by updating the devices
     */
    @Override
    public final void actionPerformed(ActionEvent actionEvent) {
        String serialNumber;
        StLinkUpgrader dev;
        owner.clearMessage();
        // The unique id is captured before scanning because the selection may not survive the
        // rescan and the list rebuild. Null is passed on when nothing was selected.
        if ((dev = (StLinkUpgrader) owner.deviceCombo.getSelectedItem()) == null) {
            serialNumber = null;
        } else {
            serialNumber = dev.getUniqueId();
        }

        owner.tool.scanDevices();
        owner.refreshDeviceList();
        owner.selectDevice(serialNumber);
    }

}
