package com.st.stlinkupgrade.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import com.st.stlinkupgrade.core.StLinkUpgrader;

final class DeviceDetailsListener implements ActionListener {

    private MainFrame owner;

    DeviceDetailsListener(MainFrame mainFrame) {
        this.owner = mainFrame;
    }

    /**
     * Handle the press to the `Device Details` button by showing
     * information about the selected device
     */
    @Override
    public final void actionPerformed(ActionEvent actionEvent) {
        // Details are refreshed only when listenerEnabled is set, unlike the start and refresh
        // handlers, which always refresh.
        if (this.owner.listenerEnabled) {
            this.owner.clearMessage();
        }
        int index;
        StLinkUpgrader dev;
        // An index of -1 means no device is selected, so nothing is shown.
        if ((index = this.owner.deviceCombo.getSelectedIndex()) >= 0) {
            dev = owner.tool.getDevice(index);
            owner.showDevice(dev);
        }
    }

}
