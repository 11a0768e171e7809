package com.st.stlinkupgrade.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import com.st.stlinkupgrade.core.StLinkDevice;

final class ThirdModeTextListener implements ActionListener {
    private MainFrame owner;

    ThirdModeTextListener(MainFrame mainFrame) {
        this.owner = mainFrame;
    }

    /**
     * Show the target version for the third mode of the selected device
     */
    @Override
    public final void actionPerformed(ActionEvent actionEvent) {
        StLinkDevice dev;
        // With no device selected, the target text stays unchanged. Mode 3 matches the target mode
        // set for the third radio.
        if ((dev = (StLinkDevice) this.owner.deviceCombo.getSelectedItem())
                != null) {
            this.owner.targetVersionField
                    .setText(MainFrame.deviceTypeName(dev.getType(), 3));
        }
    }
}
