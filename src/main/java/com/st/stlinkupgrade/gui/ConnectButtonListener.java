/*
 * Handles the open button: it clears the message line and, if a device is selected, shows the busy
 * indicator, hides the mode choices and starts a ConnectWorker for that device. The worker is
 * started from a later event-thread task through WorkerStarter, which runs it on a thread of its
 * own.
 */
package com.st.stlinkupgrade.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

import com.st.stlinkupgrade.core.StLinkUpgrader;

final class ConnectButtonListener implements ActionListener
{
    private MainFrame owner;

    ConnectButtonListener(final MainFrame owner) {
        super();
        this.owner = owner;
    }

    @Override
	public final void actionPerformed(final ActionEvent actionEvent) {
        if (this.owner.messageLabel != null) {
            this.owner.messageLabel.setText("");
        }
        final StLinkUpgrader stLinkUpgrader;
        // A null selection, as with an empty list, does nothing beyond clearing the message.
        if ((stLinkUpgrader = (StLinkUpgrader)this.owner.deviceCombo.getSelectedItem()) != null) {
            this.owner.connectProgress.setIndeterminate(true);
            this.owner.connectProgress.setVisible(true);
            this.owner.setRadioButtonsVisible(false);
            this.owner.setChangeTypeVisible(false);
            // The ID is taken now so ConnectWorker can find the same device after the list is
            // rebuilt.
            final String uniqueId = stLinkUpgrader.getUniqueId();
            SwingUtilities.invokeLater(new WorkerStarter(this.owner, new ConnectWorker(this.owner, stLinkUpgrader, uniqueId)));
        }
    }
}
