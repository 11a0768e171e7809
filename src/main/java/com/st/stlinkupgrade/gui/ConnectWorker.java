/*
 * connectDevice runs off the event thread, and its result, read as a Long, decides the Upgrade
 * button in done, which runs on the event thread after the list is rebuilt.
 */
package com.st.stlinkupgrade.gui;

import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import com.st.stlinkupgrade.core.StLinkUpgrader;

/**
 * Opens the device off the event thread. Afterwards it rescans and reselects the device by unique
 * ID, because the list is rebuilt.
 */
final class ConnectWorker extends SwingWorker<Object, Void>{
	private MainFrame frame;
	private StLinkUpgrader device;
	private String selectedId;
	ConnectWorker(MainFrame frame, StLinkUpgrader stLinkUpgrader, String selectedId) {
		super();
		this.frame = frame;
		this.device = stLinkUpgrader;
		this.selectedId = selectedId;
	}

	@Override
	protected final Object doInBackground()  {
		return this.frame.tool.connectDevice(this.device);
	}

	@Override
	public final void done() {
		// The nonzero start value leaves Upgrade disabled if the result can't be read.
		long result = 52;
		try {
			result = (Long) this.get();
		} catch (InterruptedException | ExecutionException e) {
			this.frame.tool.log("Can't get result from connecting task");
		}
		this.frame.connectProgress.setVisible(false);
		this.frame.tool.scanDevices();
		// selectDevice already sets Upgrade through showDevice; the result check below decides it
		// last.
		this.frame.listenerEnabled = false;
		this.frame.refreshDeviceList();
		this.frame.selectDevice(this.selectedId);
		this.frame.listenerEnabled = true;
		if (result == 0) {
			this.frame.upgradeButton.setEnabled(true);
		} else {
			this.frame.upgradeButton.setEnabled(false);
		}
	}
}
