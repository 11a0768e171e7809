package com.st.stlinkupgrade.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import com.st.stlinkupgrade.core.StLinkDevice;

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
        StLinkDevice dev;
        owner.device_details_cb();
        // The selected serial number is saved before the list is rebuilt, so the same device can
        // be selected again. It is null if nothing was selected.
        if ((dev = (StLinkDevice) owner.deviceCombo.getSelectedItem()) == null) {
            serialNumber = null;
        } else {
            serialNumber = dev.getSerialNumber();
        }

        // The upgrader rescans before the combo is rebuilt from its list.
        owner.upgrader.refreshDevices();
        owner.refreshDeviceList();
        owner.selectDevice(serialNumber);
    }

}
