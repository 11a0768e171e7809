/*
 * Applies one progress value to the owner's progress bar. A value of zero or more shows the bar at
 * that value, and a negative value hides it.
 */
package com.st.stlinkupgrade.gui;

final class ProgressBarUpdater implements Runnable {

    private int value;

    private MainFrame owner;

    ProgressBarUpdater(MainFrame mainFrame, int value) {
        this.owner = mainFrame;
        this.value = value;
    }

    @Override
    public final void run() {
        if (this.value >= 0) {
            this.owner.progressBar.setVisible(true);
            this.owner.progressBar.setValue(this.value);
        } else {
            this.owner.progressBar.setVisible(false);
        }
    }

}
