package com.st.stlinkupgrade.gui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import com.st.stlinkupgrade.core.StLinkDevice;

final class DeviceSelectionListener implements ItemListener {

    private MainFrame owner;

    DeviceSelectionListener(MainFrame mainFrame) {
        this.owner = mainFrame;
    }

    /**
     * Handle a selection change in the device list by updating the mode
     * radio buttons and the target version text
     */
    @Override
    public final void itemStateChanged(ItemEvent itemEvent) {
        StLinkDevice dev;
        // dev is the combo's current selection, not the item carried by the event.
        if ((dev = (StLinkDevice) this.owner.deviceCombo.getSelectedItem())
                != null) {
            // On selection, both mode radios are shown with the device's current mode preselected.
            // Third mode is the default when the current mode is neither.
            if (itemEvent.getStateChange() ==
                    ItemEvent.SELECTED) {
                this.owner.thirdModeRadio.setVisible(true);
                this.owner.secondModeRadio.setVisible(true);
                if (StLinkDevice.isThirdMode(dev.getCurrentMode())) {
                    this.owner.thirdModeRadio.setSelected(true);
                    this.owner.secondModeRadio.setSelected(false);
                } else if (StLinkDevice.isSecondMode(dev.getCurrentMode())) {
                    this.owner.secondModeRadio.setSelected(true);
                    this.owner.thirdModeRadio.setSelected(false);
                } else {
                    this.owner.thirdModeRadio.setSelected(true);
                    this.owner.secondModeRadio.setSelected(false);
                }
            } else {
                // On deselection, the radios are hidden and cleared. The target text follows the
                // current mode, using 0 when it is neither second nor third.
                int targetType = dev.getType();
                this.owner.thirdModeRadio.setVisible(false);
                this.owner.secondModeRadio.setVisible(false);
                this.owner.thirdModeRadio.setSelected(false);
                this.owner.secondModeRadio.setSelected(false);
                if (StLinkDevice.isSecondMode(dev.getCurrentMode())) {
                    this.owner.targetVersionField.setText(MainFrame
                            .deviceTypeName(targetType, 2));
                } else if (StLinkDevice.isThirdMode(dev.getCurrentMode())) {
                    this.owner.targetVersionField.setText(MainFrame
                            .deviceTypeName(targetType, 3));
                } else {
                    this.owner.targetVersionField.setText(MainFrame
                            .deviceTypeName(targetType, 0));
                }
            }
        }

    }

}
