/*
 * Runs the SwingWorker on a fresh thread; as SwingWorker is a Runnable, its done step still runs
 * on the event thread.
 */
package com.st.stlinkupgrade.gui;

import javax.swing.SwingWorker;

final class WorkerStarter implements Runnable
{
    private SwingWorker worker;

    WorkerStarter(final MainFrame mainFrame, final SwingWorker worker) {
        super();
        this.worker = worker;
    }

    @Override
	public final void run() {
        new Thread(this.worker).start();
    }
}
