package com.st.stlinkupgrade.app;

/**
 * Starts the tool: the window without arguments, the command line with them.
 */
public final class Main {

    public static void main(String[] args) {
        // With no arguments, args is an empty array, not null.
        new UpgradeTool().run(args);
    }
}
