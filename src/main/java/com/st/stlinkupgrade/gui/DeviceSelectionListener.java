/*
 * Updates the mass-storage radio buttons and the target type label when the item state of the
 * component this listener is attached to changes, reading the mode of the device selected in the
 * combo box. When the item becomes selected, the radios are shown and preselected from the
 * device's current mode. When it is deselected, they are hidden and cleared, and the label shows
 * the type name for the current mode.
 */
package com.st.stlinkupgrade.gui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import com.st.stlinkupgrade.core.StLinkUpgrader;

final class DeviceSelectionListener implements ItemListener {

    private MainFrame owner;

    DeviceSelectionListener(MainFrame mainFrame) {
        this.owner = mainFrame;
    }

    /**
     * Handle a change of the `Change Type` check box by updating the mode
     * radio buttons and the target type text
     */
    @Override
    public final void itemStateChanged(ItemEvent itemEvent) {
        StLinkUpgrader dev;
        // Nothing happens while the combo has no selection, so the radios and label keep their
        // previous state.
        if ((dev = (StLinkUpgrader) this.owner.deviceCombo.getSelectedItem())
                != null) {
            if (itemEvent.getStateChange() ==
                    ItemEvent.SELECTED) {
                this.owner.withMassStorageRadio.setVisible(true);
                this.owner.noMassStorageRadio.setVisible(true);
                // Loader mode preselects the with-mass-storage radio and compatible mode
                // preselects the other one. Any other mode falls back to with-mass-storage, so
                // exactly one radio ends up selected.
                if (StLinkUpgrader.isLoaderMode(dev.getMscMode())) {
                    this.owner.withMassStorageRadio.setSelected(true);
                    this.owner.noMassStorageRadio.setSelected(false);
                } else if (StLinkUpgrader.isCompatibleMode(dev.getMscMode())) {
                    this.owner.noMassStorageRadio.setSelected(true);
                    this.owner.withMassStorageRadio.setSelected(false);
                } else {
                    this.owner.withMassStorageRadio.setSelected(true);
                    this.owner.noMassStorageRadio.setSelected(false);
                }
            } else {
                int targetType = dev.getFirmwareType();
                this.owner.withMassStorageRadio.setVisible(false);
                this.owner.noMassStorageRadio.setVisible(false);
                this.owner.withMassStorageRadio.setSelected(false);
                this.owner.noMassStorageRadio.setSelected(false);
                // The second argument of deviceTypeName follows the mode: 2 for compatible, 3 for
                // loader and 0 otherwise. These are the same codes StartUpgradeListener writes
                // with setMscMode for the no-mass-storage and with-mass-storage radios.
                if (StLinkUpgrader.isCompatibleMode(dev.getMscMode())) {
                    this.owner.targetTypeLabel.setText(MainFrame
                            .deviceTypeName(targetType, 2));
                } else if (StLinkUpgrader.isLoaderMode(dev.getMscMode())) {
                    this.owner.targetTypeLabel.setText(MainFrame
                            .deviceTypeName(targetType, 3));
                } else {
                    this.owner.targetTypeLabel.setText(MainFrame
                            .deviceTypeName(targetType, 0));
                }
            }
        }

    }

}
