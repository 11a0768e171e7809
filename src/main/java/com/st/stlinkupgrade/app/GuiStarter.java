/*
 * Runs the main window's initialize with the tool instance, for use on the Swing event thread.
 */
package com.st.stlinkupgrade.app;

final class GuiStarter implements Runnable {

    private UpgradeTool instance;

    GuiStarter(final UpgradeTool inst) {
        instance = inst;
    }

    @Override
    public final void run() {
        instance.window.initialize(instance);
    }
}
