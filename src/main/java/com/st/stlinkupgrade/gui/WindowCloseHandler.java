/*
 * On window close, closes every device the tool lists, in list order, then ends the program with
 * status 0.
 */
package com.st.stlinkupgrade.gui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class WindowCloseHandler extends WindowAdapter
{
    private MainFrame frame;
    WindowCloseHandler(final MainFrame frame) {
        super();
        this.frame = frame;
    }
    @Override
    public final void windowClosing(final WindowEvent windowEvent) {
        for (int i = 0; i < this.frame.tool.getDeviceCount(); ++i) {
            (this.frame.tool.getDevice(i)).close();
        }
        System.exit(0);
    }
}
