/*
 * Posted to the event queue, this runs the given SwingWorker on a new thread of its own.
 */
package com.st.stlinkupgrade.gui;

import javax.swing.SwingWorker;

final class UpgradeWorkerStarter implements Runnable {

    private SwingWorker worker;

    UpgradeWorkerStarter(StartUpgradeListener startUpgradeListener,
                         SwingWorker worker) {
        this.worker = worker;
    }

    @Override
    public final void run() {
        new Thread(this.worker).start();
    }

}
