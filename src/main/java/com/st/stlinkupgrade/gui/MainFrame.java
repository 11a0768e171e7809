/*
 * Builds and drives the upgrade window: initialize lays out the device list, firmware details,
 * mode choices and message line, and wires each button and list to a listener in this package.
 * Those listeners and workers read and write the protected fields directly, and call back into
 * refreshDeviceList, selectDevice and showDevice to redraw the details of the chosen device.
 * showDevice turns a device's opened and upgrading state into button states and label text, using
 * firmwareVersionText and deviceTypeName for the labels. Messages and progress values are queued
 * onto the event thread through MessageAppender and ProgressBarUpdater.
 */
package com.st.stlinkupgrade.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import com.st.stlinkinterface.VersionInfo;
import com.st.stlinkupgrade.app.UpgradeTool;
import com.st.stlinkupgrade.core.StLinkUpgrader;

public final class MainFrame extends JFrame {
    /**
     * Set by initialize before any component is built; the device list, the connect call and the
     * log all go through it.
     */
    protected UpgradeTool tool;
    protected JButton openButton;
    protected JButton upgradeButton;
    protected JButton refreshButton;
    protected JLabel versionLabel;
    protected JLabel typeLabel;
    protected JLabel targetVersionLabel;
    protected JLabel targetTypeLabel;
    private JLabel idLabel;
    /**
     * Holds the tool's devices in the tool's own order, so a combo index is also a tool index;
     * refreshDeviceList keeps this true.
     */
    protected JComboBox<Object> deviceCombo;
    /**
     * Starts true; ConnectWorker clears it only while it rebuilds the list and reselects the
     * device.
     */
    protected boolean listenerEnabled = true;
    protected JProgressBar progressBar;
    /**
     * Shown indeterminate by the open button and hidden again by ConnectWorker when the connect
     * ends.
     */
    protected JProgressBar connectProgress;
    /**
     * Null until initialize creates it, which happens after the device list is first filled and
     * selected; the methods that touch it check for null.
     */
    protected JLabel messageLabel;
    protected JCheckBox changeTypeCheck;
    protected JRadioButton noMassStorageRadio;
    protected JRadioButton withMassStorageRadio;

    /**
     * Builds every component, attaches the listeners, lays out the rows and shows the frame last,
     * so all parts exist once the user can act. The device list is filled and selected before the
     * progress bars, message line and radios are created.
     */
    public final void initialize(UpgradeTool tool) {
        this.tool = tool;

        addWindowListener(new WindowCloseHandler(this));
        setTitle("STLinkUpgrade 3.3.2");
        try {
            // If the system look and feel can't be loaded, the default stays and the failure is
            // only logged.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException ex) {
            tool.log("Kept default look and feel");
        }
        URL resource;
        // Without the icon resource the platform default icon stays.
        if ((resource = this.getClass().getResource("icon.png")) != null) {
            setIconImage(new ImageIcon(resource).getImage());
        }

        this.openButton = new JButton();
        this.openButton.setText("Open in update mode");
        this.openButton.addActionListener(new ConnectButtonListener(this));

        this.upgradeButton = new JButton();
        this.upgradeButton.setText("Upgrade");
        this.upgradeButton.addActionListener(new StartUpgradeListener(this));

        this.refreshButton = new JButton();
        this.refreshButton.setText("Refresh device list");
        this.refreshButton.addActionListener(new RefreshListener(this));

        JLabel currentFirmwareTitle = new JLabel("Current Firmware: ");
        JLabel versionTitle = new JLabel("Version: ");
        JLabel typeTitle = new JLabel("Type: ");
        this.versionLabel = new JLabel("");
        this.typeLabel = new JLabel("");

        JLabel targetFirmwareTitle = new JLabel("Update to Firmware: ");
        this.targetVersionLabel = new JLabel("");
        this.targetTypeLabel = new JLabel("");

        JLabel idTitle = new JLabel("ST-Link ID: ");
        this.idLabel = new JLabel("");

        this.changeTypeCheck = new JCheckBox("Change Type (Require last USB driver from ST website, else do not use!)");
        this.changeTypeCheck.setSelected(false);
        this.changeTypeCheck.addItemListener(new DeviceSelectionListener(this));

        this.deviceCombo = new JComboBox<>();
        // Filled before the action listener below is added, so the items added here fire no
        // details listener.
        this.refreshDeviceList();

        this.deviceCombo.addActionListener(new DeviceDetailsListener(this));
        this.deviceCombo.setMinimumSize(new Dimension(150, 0));
        this.deviceCombo.setMaximumSize(new Dimension(500, 30));
        this.deviceCombo.setPreferredSize(new Dimension(280, 30));
        if (this.deviceCombo.getItemCount() > 0) {
            // setSelectedIndex fires the combo's action listeners even when item 0 is already
            // selected, so the details listener runs here, before the progress bars, message line
            // and radios below exist.
            this.deviceCombo.setSelectedIndex(0);
        }

        this.progressBar = new JProgressBar();
        this.progressBar.setVisible(false);
        this.connectProgress = new JProgressBar();
        this.connectProgress.setMaximumSize(new Dimension(30, 15));
        this.connectProgress.setVisible(false);
        this.messageLabel = new JLabel("");
        // The group makes the two radios mutually exclusive.
        ButtonGroup buttonGroup = new ButtonGroup();
        Dimension dimension = new Dimension(150,300);
        this.noMassStorageRadio = new JRadioButton("no mass storage");
        this.noMassStorageRadio.setMaximumSize(dimension);
        buttonGroup.add(this.noMassStorageRadio);
        this.noMassStorageRadio.addActionListener(new SecondModeTextListener(this));
        this.withMassStorageRadio = new JRadioButton("with mass storage");
        this.withMassStorageRadio.setMaximumSize(dimension);
        buttonGroup.add(this.withMassStorageRadio);
        this.withMassStorageRadio.addActionListener(new ThirdModeTextListener(this));

        // Each row is a horizontal box with 5-pixel gaps, aligned left so the rows line up in the
        // vertical column built below.
        JPanel comboRow;
        (comboRow = new JPanel()).setLayout(new BoxLayout(comboRow, BoxLayout.X_AXIS));
        comboRow.add(Box.createRigidArea(new Dimension(5, 0)));
        comboRow.add(this.deviceCombo);
        comboRow.add(Box.createRigidArea(new Dimension(5, 0)));
        comboRow.add(this.refreshButton);
        comboRow.add(Box.createRigidArea(new Dimension(5, 0)));
        comboRow.setAlignmentX(0.0f);

        JPanel openRow;
        (openRow = new JPanel()).setLayout(new BoxLayout(openRow, BoxLayout.X_AXIS));
        openRow.add(Box.createRigidArea(new Dimension(5, 0)));
        openRow.add(this.openButton);
        openRow.add(Box.createRigidArea(new Dimension(5, 0)));
        openRow.add(this.connectProgress);
        openRow.setAlignmentX(0.0f);

        JPanel idRow;
        (idRow = new JPanel()).setLayout(new BoxLayout(idRow, BoxLayout.X_AXIS));
        idRow.add(Box.createRigidArea(new Dimension(5, 0)));
        idRow.add(idTitle);
        idRow.add(this.idLabel);
        idRow.setAlignmentX(0.0f);

        JPanel firmwareRow;
        (firmwareRow = new JPanel()).setLayout(new BoxLayout(firmwareRow, BoxLayout.X_AXIS));
        firmwareRow.add(Box.createRigidArea(new Dimension(5, 0)));
        firmwareRow.add(currentFirmwareTitle);
        firmwareRow.setAlignmentX(0.0f);

        JPanel versionRow;
        (versionRow = new JPanel()).setLayout(new BoxLayout(versionRow, BoxLayout.X_AXIS));
        versionRow.add(Box.createRigidArea(new Dimension(5, 0)));
        versionRow.add(versionTitle);
        versionRow.add(this.versionLabel);
        versionRow.setAlignmentX(0.0f);

        JPanel typeRow;
        (typeRow = new JPanel()).setLayout(new BoxLayout(typeRow, BoxLayout.X_AXIS));
        typeRow.add(Box.createRigidArea(new Dimension(5, 0)));
        typeRow.add(typeTitle);
        typeRow.add(this.typeLabel);
        typeRow.setAlignmentX(0.0f);

        JPanel changeTypeRow;
        (changeTypeRow = new JPanel()).setLayout(new BoxLayout(changeTypeRow, BoxLayout.X_AXIS));
        changeTypeRow.add(Box.createRigidArea(new Dimension(5, 0)));
        changeTypeRow.add(this.changeTypeCheck);
        changeTypeRow.setAlignmentX(0.0f);

        JPanel targetRow;
        (targetRow = new JPanel()).setLayout(new BoxLayout(targetRow, BoxLayout.X_AXIS));
        targetRow.add(Box.createRigidArea(new Dimension(5, 0)));
        targetRow.add(targetFirmwareTitle);
        targetRow.add(this.targetVersionLabel);
        targetRow.add(Box.createRigidArea(new Dimension(5, 0)));
        targetRow.add(this.targetTypeLabel);
        targetRow.setAlignmentX(0.0f);

        JPanel upgradeRow;
        (upgradeRow = new JPanel()).setLayout(new BoxLayout(upgradeRow, BoxLayout.X_AXIS));
        upgradeRow.add(Box.createRigidArea(new Dimension(5, 0)));
        upgradeRow.add(this.upgradeButton);
        upgradeRow.add(Box.createRigidArea(new Dimension(5, 0)));
        upgradeRow.add(this.progressBar);
        upgradeRow.add(Box.createRigidArea(new Dimension(5, 0)));
        upgradeRow.setAlignmentX(0.0f);

        JPanel messageRow;
        (messageRow = new JPanel()).setLayout(new BoxLayout(messageRow, BoxLayout.X_AXIS));
        messageRow.add(Box.createRigidArea(new Dimension(5, 0)));
        messageRow.add(this.messageLabel);
        messageRow.setAlignmentX(0.0f);

        // With rows fixed at 4, GridLayout ignores the column count and computes (2 + 4 - 1) / 4 =
        // 1 column, so the two radios stack in the top two of four equal rows.
        JPanel radioRow;
        (radioRow = new JPanel()).setLayout(new GridLayout(4, 2));
        radioRow.add(this.noMassStorageRadio);
        radioRow.add(this.withMassStorageRadio);

        // Stays null when the image resource is missing or can't be decoded; the logo is then left
        // out of the panel.
        JLabel logoLabel = null;
        try
        {
            InputStream resourceAsStream;
            BufferedImage image;
            if ((resourceAsStream = this.getClass().getResourceAsStream("stm32.jpg")) != null && (image = ImageIO.read(resourceAsStream)) != null) {
                // Scales to 300 pixels wide. A height of -1 keeps the aspect ratio.
                Image scaledInstance = image.getScaledInstance(300, -1, Image.SCALE_SMOOTH);
                logoLabel = new JLabel(new ImageIcon(scaledInstance));
            }
            // ImageIO.read leaves the stream open.
            if (resourceAsStream != null) {
                resourceAsStream.close();
            }
        }
        catch (IOException ex) {
            // A read or close failure is only logged; the window opens without a logo if the read
            // failed.
            tool.log("Failure loading image.");
        }

        JPanel infoColumn;
        (infoColumn = new JPanel()).setLayout(new BoxLayout(infoColumn, BoxLayout.Y_AXIS));
        // 10-pixel vertical gaps separate the rows, and the order of the adds is the top-to-bottom
        // order on screen.
        infoColumn.add(Box.createRigidArea(new Dimension(0, 10)));
        infoColumn.add(comboRow);
        infoColumn.add(Box.createRigidArea(new Dimension(0, 10)));
        infoColumn.add(openRow);
        infoColumn.add(Box.createRigidArea(new Dimension(0, 10)));
        infoColumn.add(idRow);
        infoColumn.add(Box.createRigidArea(new Dimension(0, 10)));
        infoColumn.add(firmwareRow);
        infoColumn.add(Box.createRigidArea(new Dimension(0, 10)));
        infoColumn.add(typeRow);
        infoColumn.add(Box.createRigidArea(new Dimension(0, 10)));
        infoColumn.add(changeTypeRow);
        infoColumn.add(Box.createRigidArea(new Dimension(0, 10)));
        infoColumn.add(versionRow);
        infoColumn.add(Box.createRigidArea(new Dimension(0, 10)));
        infoColumn.add(targetRow);
        infoColumn.add(Box.createRigidArea(new Dimension(0, 10)));
        infoColumn.add(upgradeRow);

        // The logo sits at the top and the radios at the bottom of the column east of the details.
        JPanel logoPanel;
        (logoPanel = new JPanel()).setLayout(new BorderLayout());
        if (logoLabel != null) {
            logoLabel.setAlignmentX(0.0f);
            logoPanel.add(logoLabel, "North");
        }
        logoPanel.add(radioRow, "South");
        logoPanel.setAlignmentX(0.0f);

        JPanel topPanel;
        (topPanel = new JPanel()).setLayout(new BorderLayout());
        topPanel.add(infoColumn, "Center");
        topPanel.add(logoPanel, "East");

        JPanel contentPanel;
        (contentPanel = new JPanel()).setLayout(new BorderLayout());
        contentPanel.add(topPanel, "North");
        contentPanel.add(messageRow, "South");
        this.add(contentPanel);
        // Upgrade starts disabled; showDevice or ConnectWorker enable it only for an opened device
        // or a successful connect.
        this.upgradeButton.setEnabled(false);
        this.setRadioButtonsVisible(false);
        this.setChangeTypeVisible(false);
        // Open is enabled only if the tool found at least one device.
        if (tool.getDeviceCount() > 0L) {
            this.openButton.setEnabled(true);
        } else {
            this.openButton.setEnabled(false);
        }
        // The first pack lays the window out; before it the labels report a zero size, so the
        // widths below would be 0.
        this.pack();
        // Give both title labels the same width so the values line up
        Dimension versionSize = versionTitle.getSize();
        Dimension targetSize = targetFirmwareTitle.getSize();
        int max = Math.max(versionSize.width, targetSize.width);
        Dimension versionFixed = new Dimension(max, versionSize.height);
        Dimension targetFixed = new Dimension(max, targetSize.height);
        versionTitle.setSize(versionFixed);
        versionTitle.setMaximumSize(versionFixed);
        targetFirmwareTitle.setSize(targetFixed);
        targetFirmwareTitle.setMaximumSize(targetFixed);
        // Packs again so the widened title labels take effect in their rows.
        this.pack();
        Dimension frameSize = this.getSize();
        Dimension minSize = frameSize;
        // frameSize and minSize are the same Dimension, so adding 40 raises the minimum height
        // too: a packed 600x400 frame gets a minimum of 600x440 and a maximum of 800x490.
        frameSize.height += 40;
        this.setMinimumSize(minSize);
        this.setMaximumSize(new Dimension(minSize.width + 200, minSize.height + 50));
        // A null reference centers the frame on the screen.
        this.setLocationRelativeTo(null);
        this.setVisible(true);
    }
    /**
     * Clears the message line before a handler shows new details. The line is still null while
     * initialize fills the device list.
     */
    protected final void clearMessage() {
        if (this.messageLabel != null) {
            this.messageLabel.setText("");
        }
    }
    public final void setRadioButtonsVisible(boolean visible) {
        // A no-op until initialize creates the radios; only the first is checked, as the second is
        // created right after it.
        if (this.noMassStorageRadio != null) {
            this.noMassStorageRadio.setVisible(visible);
            this.withMassStorageRadio.setVisible(visible);
            this.noMassStorageRadio.setSelected(false);
            this.withMassStorageRadio.setSelected(false);
        }
    }
    /**
     * Hiding also unchecks the box, so a hidden choice never stays selected; showing keeps its
     * state.
     */
    public final void setChangeTypeVisible(boolean visible) {
        if (this.changeTypeCheck != null) {
            this.changeTypeCheck.setVisible(visible);
            if (!visible) {
                this.changeTypeCheck.setSelected(false);
            }
        }
    }
    /**
     * Rebuilds the combo in the tool's order, so index i matches tool.getDevice(i), which
     * selectDevice relies on. Removing and adding items fires the combo's action listeners.
     */
    protected final void refreshDeviceList() {
        this.deviceCombo.removeAllItems();
        for (int i = 0; i < this.tool.getDeviceCount(); ++i) {
            this.deviceCombo.addItem(this.tool.getDevice(i));
        }
    }
    /**
     * Selects the device with this unique ID. Otherwise it falls back to the first entry with a
     * message, or to no device. A null ID falls back without any message.
     */
    protected final void selectDevice(String uniqueId) {
        StLinkUpgrader item = null;
        if (uniqueId != null) {
            // The loop doesn't stop at a match, so with duplicate IDs the last one wins: for IDs
            // A, B, A and uniqueId A it selects index 2.
            for (int i = 0; i < this.tool.getDeviceCount(); ++i) {
                StLinkUpgrader device;
                if (uniqueId.equals((device = this.tool.getDevice(i)).getUniqueId())) {
                    this.deviceCombo.setSelectedIndex(i);
                    item = device;
                }
            }
        }
        // Reached with an unmatched or null ID; an empty list leaves item null.
        if (item == null && this.deviceCombo.getItemCount() > 0) {
            this.deviceCombo.setSelectedIndex(0);
            item = (StLinkUpgrader)this.deviceCombo.getSelectedItem();
            if (uniqueId != null) {
                appendMessage(new StringBuilder("Device ").append(uniqueId).append(" not found. ").append("Selecting first one in the list.").toString());
            }
        }
        // Only reached when the list is empty.
        if (item == null && uniqueId != null) {
            appendMessage(new StringBuilder("Device ").append(uniqueId).append(" not found. ").append("No device connected.").toString());
        }
        // showDevice runs in every case, with null when nothing could be selected, so the details
        // never keep a device that is no longer selected.
        this.showDevice(item);
    }

    /**
     * Null clears the selection and all details and disables both buttons; otherwise buttons and
     * labels follow the device's opened and upgrading state.
     */
    protected final void showDevice(StLinkUpgrader upgrader) {
        if (upgrader == null) {
            this.deviceCombo.setSelectedIndex(-1);
            this.openButton.setEnabled(false);
            this.upgradeButton.setEnabled(false);
            this.versionLabel.setText("");
            this.targetVersionLabel.setText("");
            this.typeLabel.setText("");
            this.targetTypeLabel.setText("");
            this.idLabel.setText("");
            this.setRadioButtonsVisible(false);
            this.setChangeTypeVisible(false);
            if (this.progressBar != null) {
                this.progressBar.setVisible(false);
            }
        } else {
            // While upgrading, Open is disabled and the upgrade progress bar stays visible.
            if (upgrader.isUpgrading()) {
                this.openButton.setEnabled(false);
                if (this.progressBar != null) {
                    this.progressBar.setVisible(true);
                }
            } else {
                this.openButton.setEnabled(true);
                if (this.progressBar != null) {
                    this.progressBar.setVisible(false);
                }
            }
            this.idLabel.setText(upgrader.getUniqueId());
            // This must come before the change-type check below, which reads the button's enabled
            // state.
            if (upgrader.isOpened() && !upgrader.isUpgrading()) {
                this.upgradeButton.setEnabled(true);
            } else {
                this.upgradeButton.setEnabled(false);
            }
            // Both version labels use the device's single firmware type; only the version object
            // differs.
            this.targetVersionLabel.setText(firmwareVersionText(upgrader.getFirmwareType(), upgrader.getTargetVersion()));
            this.versionLabel.setText(firmwareVersionText(upgrader.getFirmwareType(), upgrader.getCurrentVersion()));
            // Current and target type show the same text, as both come from the same type and
            // mode.
            this.typeLabel.setText(deviceTypeName(upgrader.getFirmwareType(), upgrader.getMscMode()));
            this.targetTypeLabel.setText(deviceTypeName(upgrader.getFirmwareType(), upgrader.getMscMode()));
            // The change-type box is offered only for firmware types 9 and 5, and only when the
            // device allows dynamic change and can be upgraded now. The radios are relabelled
            // here, but their visibility is left unchanged.
            if (upgrader.isDynamicEnabled() && this.upgradeButton.isEnabled()) {
                final int firmwareType;
                if ((firmwareType = upgrader.getFirmwareType()) == 9 || firmwareType == 5) {
                    this.setChangeTypeVisible(true);
                    // Mode values 2 and 3 label the two radios; which one counts as compatible is
                    // decided by StLinkUpgrader.isCompatibleMode.
                    this.noMassStorageRadio.setText(deviceTypeName(firmwareType, 2));
                    this.withMassStorageRadio.setText(deviceTypeName(firmwareType, 3));
                } else {
                    this.setChangeTypeVisible(false);
                }
            } else {
                this.setChangeTypeVisible(false);
            }
            // Appended on every call for such a device, so selecting it again repeats the message.
            if (upgrader.getFirmwareType() == 1) {
                this.appendMessage("Unknown firmware type. Don't know how to upgrade.");
            }
        }
    }
    /**
     * Resets to 0 of max and switches to a determinate, visible bar. It changes the bar directly,
     * while setProgressValue queues its change.
     */
    public final void setProgressMax(int max) {
        if (this.progressBar != null) {
            this.progressBar.setMaximum(max);
            this.progressBar.setValue(0);
            this.progressBar.setIndeterminate(false);
            this.progressBar.setVisible(true);
        }
    }
    /**
     * Queued with invokeLater, which any thread may call; the bar changes after the pending events
     * run.
     */
    public final void setProgressValue(int value) {
        if (this.progressBar != null) {
            SwingUtilities.invokeLater(new ProgressBarUpdater(this, value));
        }
    }
    /**
     * Queued messages keep their call order, since invokeLater runs tasks first in, first out;
     * nothing is queued while the message line doesn't exist yet.
     */
    public final void appendMessage(String message) {
        if (this.messageLabel != null) {
            SwingUtilities.invokeLater(new MessageAppender(this, message));
        }
    }
    /**
     * Null version info gives "Unknown" whatever the type; types 0 and 1 give a fixed string.
     * Example: type 9 with ST-Link 3, JTAG 40, MSC 25, bridge 7 and SWIM 1 gives "V3J40M25B7S1".
     */
    public static String firmwareVersionText(final int type, final VersionInfo versionInfo) {
        if (versionInfo == null) {
            return "Unknown";
        }
        if (type == 1 || type == 0) {
            return "V0J0S0";
        }
        if (type == 7) {
            return new StringBuilder("V").append(versionInfo.stlinkVersion).append("J").append(versionInfo.jtagVersion).append("M").append(versionInfo.mscVersion).toString();
        }
        // For type 8 the second field printed is jtagVersion, under the letter M.
        if (type == 8) {
            return new StringBuilder("V").append(versionInfo.stlinkVersion).append("M").append(versionInfo.jtagVersion).append("S").append(versionInfo.swimVersion).toString();
        }
        if (type == 9) {
            return new StringBuilder("V").append(versionInfo.stlinkVersion).append("J").append(versionInfo.jtagVersion).append("M").append(versionInfo.mscVersion).append("B").append(versionInfo.bridgeVersion).append("S").append(versionInfo.swimVersion).toString();
        }
        // Every other type, including 2, 3 and 4, uses S; 6 uses A and 5 uses M. Type 5 with
        // ST-Link 2, JTAG 25 and SWIM 7 gives "V2J25M7".
        char c = 'S';
        if (type == 6) {
            c = 'A';
        }
        if (type == 5) {
            c = 'M';
        }
        return new StringBuilder("V").append(versionInfo.stlinkVersion).append("J").append(versionInfo.jtagVersion).append(c).append(versionInfo.swimVersion).toString();
    }
    /**
     * Only types 5 and 9 depend on mscMode, through StLinkUpgrader.isCompatibleMode; types 0 and 1
     * give a single space, and any type above 9 or below 0 gives "Unknown".
     */
    public static String deviceTypeName(int firmwareType, int mscMode) {
        if (firmwareType == 1 || firmwareType == 0) {
            return " ";
        }
        if (firmwareType == 2) {
            return "STM32 Debugger";
        }
        if (firmwareType == 3) {
            return "STM8 Debugger";
        }
        if (firmwareType == 4) {
            return "STM8/STM32 Debugger";
        }
        if (firmwareType == 5) {
            if (StLinkUpgrader.isCompatibleMode(mscMode)) {
                return "STM32 Debug+VCP";
            }
            return "STM32 Debug+Mass storage+VCP";
        }
        if (firmwareType == 6) {
            return "STM32 Debugger+Audio";
        }
        if (firmwareType == 7) {
            return "STM32 Debug+Mass storage+VCP";
        }
        if (firmwareType == 8) {
            return "STM8 Debug+Mass storage+VCP";
        }
        if (firmwareType == 9) {
            if (StLinkUpgrader.isCompatibleMode(mscMode)) {
                return "STM8/STM32 Debug+2VCP+Bridge";
            }
            return "STM8/STM32 Debug+Mass storage+VCP+Bridge";
        }
        return "Unknown";
    }
}
