package com.st.stlinkupgrade.app;

import com.st.stlinkinterface.MessageListener;
import com.st.stlinkinterface.NativeDriver;
import com.st.stlinkinterface.StLinkException;
import com.st.stlinkinterface.VersionInfo;
import com.st.stlinkinterface.jni.STLinkDevInfo;
import com.st.stlinkupgrade.core.DeviceConfig;
import com.st.stlinkupgrade.core.StLinkUpgrader;
import com.st.stlinkupgrade.gui.MainFrame;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The class running the ST-LINK Upgrade tool.
 * <p>
 * Provides a communication channel for messages between the drivers and the
 * graphical interface or command-line interface.
 *
 */
public class UpgradeTool implements MessageListener {

    /**
     * List of the StLinkUpgrader objects. scanDevices replaces it with a new list.
     */
    private List<StLinkUpgrader> devices = new ArrayList<>();
    private long deviceCount = 0l;
    private DeviceConfig config;
    private NativeDriver driver;
    /** Access to the main window. */
    protected MainFrame window;
    private int progress;
    private int maxProgress;
    private CommandLineOptions options;
    
    
    /**
     * Application entry point for command line application
     * @param args command line argument(s).
     *
     */
    public final void run(String[] args) {
        StLinkUpgrader selectedDevice = null;
        long result = 0l;
        
        // Get the command line options upfront to choose the console or GUI mode
        options = new CommandLineOptions();
        options.parse(args);
        driver = new NativeDriver(this);
        if(!driver.loadLibrary()) {
            // A missing library ends the process with status 0, in both modes.
            System.exit(0);
        }
        // Created before scanning because each new StLinkUpgrader is given this config.
        config = new DeviceConfig();
        // Populate the device list
        scanDevices();
        // enumerate returns -1 on failure, which is mapped to 52 here.
        if (deviceCount == -1)
            result = 52; // NO STLINK
                
        if(!options.isOptionsSet()) {
            // No command line option: launch the application's GUI
            window = new MainFrame();
            // The window is initialised on the Swing event thread. run returns, and the GUI keeps
            // the process alive.
            SwingUtilities.invokeLater(new GuiStarter(this));            
		} else { // run the application
                // Options are applied only when enumeration worked, so config is updated before
                // any device is connected.
                if(result == 0l) result = options.applyOptions(this, config);
                // Select the right device after command-line parsing and config upgrade
                if(result == 0l) {
                    if(deviceCount == 0) {
                        log("No ST-Link detected");
                        result = 52; // NO STLINK
                    } else if(devices.size() > 0) {
                        // First the parameters check, first the serial number
                        // If not given, the first device on the list is selected
                        // If given, the serial number is matched against the
                        // detected devices.
                        final String sn = options.serialNumber;
                        if(sn == null) {
                            selectedDevice = devices.get(0);
                            if(deviceCount > 1) {							
                                log("Caution: "+ deviceCount
                                        + " detected. The upgrade will apply to the first one in the list.");	
                            }
                        } else {
                            for (int i = 0; i < devices.size(); i++) {
                                StLinkUpgrader dev = devices.get(i);
                                // There is no break, so if more than one device matches, the last
                                // one is selected.
                                if(sn.equals(dev.getUniqueId())) selectedDevice = dev;
                            }
                            if(selectedDevice == null) {
                                log("No ST-Link found with serial num = " + sn + ". Check the parameter.");
                                driver.release();
                                return;
                            }
                        }
                        result = connectDevice(selectedDevice);
                        // Result 53 still gets the version report, but the programming step below
                        // runs only on 0.
                        if(result == 0 || result == 53) {
                            if(selectedDevice != null) {
                                final StringBuilder verMsg = new StringBuilder(128).append(
                                    "Firmware version detected: ").append(
                                    MainFrame.firmwareVersionText(selectedDevice.getFirmwareType(), selectedDevice.getCurrentVersion()));
                                log(verMsg.toString());
                            }
                        }
                    } else {
                        log("No ST-Link detected");
                        result = 52; // NO STLINK
                    }
                }
                // Check upgrade to apply
                if(result == 0l && selectedDevice != null
                && (options.isCheckVersion() == false || options.isForceProg())) {
                    result = programFirmware(selectedDevice);
                    if(result == 0) {
                        if(options.isOptionsSet() == false) {
                            // After upgrade force GUI progress bar to 100%
                            window.setProgressValue(this.maxProgress);
                            // Small wait to let user see that the bar is 100%
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException ex) {
                                Logger.getLogger(UpgradeTool.class.getName()).log(Level.SEVERE, null, ex);
                            }
                            window.setProgressValue(-1);
                        } else {
                            log("Upgrade is successful.");
                        }
                    }
                    // Run in RUN after upgrade
                    result = exitUpgradeMode(selectedDevice);
                    if(result != 0l) {
                        log("Failure exiting upgrade mode (Error " + result + ").");
                    }
                }
                // Finally release resources
                if(selectedDevice != null) {
                    selectedDevice.close();
                }
                driver.release();
                // The exit status is 0 whatever result holds.
                System.exit(0);
            }
    }

    @Override
    public final void log(String message) {
        // In console mode messages go to stdout. In GUI mode before the window exists, e.g.
        // library load errors, they also open a modal dialog.
        if(options.isOptionsSet()) {
            System.out.println(message);
		} else {
                    if(window == null) {
                        System.out.println(message);
                        JOptionPane.showMessageDialog(null, message);
                    } else {
                        window.appendMessage(message);
                    }
		}
    }
        
    /**
     * Graphical user interface controllers.
     * Update the progress bar maximum value.
     * @param max 
     */
    public final void setProgressMax(final int max) {
        // Does nothing in console mode. In GUI mode the window must already exist.
        if(options.isOptionsSet() == false) {
            maxProgress = max;
            progress = 0;
            window.setProgressMax(max);
            window.setProgressValue(progress);
        }
    }
        
    /**
     * Move the cursor ahead.
     */
    public final void incrementProgress() {
        if(options.isOptionsSet()) {
            // Console progress is one dot per step, without a newline.
            System.out.print('.');
		} else {
                    progress++;
                    // Clamped so that extra increments keep the bar full.
                    if(progress > maxProgress) progress = maxProgress;
                    window.setProgressValue(progress);
		}
	}
    
    /**
     * Get the number of devices reported by the last enumeration.
     * @return number of products found
     */
    public final long getDeviceCount() { return deviceCount; }
    
    public final StLinkUpgrader getDevice(int i) { return devices.get(i); }
    
    /**
     * Connects the selected device with the command line settings.
     * @param devSelected the device to connect
     * @return the error code, 0 on success
     */
    public final long connectDevice(final StLinkUpgrader devSelected) {
        long ret = 0l; 
        if(devSelected == null) {
            log("Internal error when conected device (null object)");
            return 20l; //ST_ERROR_PARAMETER
        } else {
            // Closed first so connect starts from a closed device, including when the same object
            // is connected again.
            devSelected.close();
            try {
                devSelected.connect(devSelected.getUniqueId(), options.isOptionsSet(), options.getFirmwareType(), options.isForceProg());
            } catch (StLinkException e) {
                // Driver errors are turned into return codes.
                ret = e.getErrorCode();
            }
        }
        return ret;
    }
    
    /**
    * Programs the firmware into the device.
    * @param devSelected the device to program
    * @return the error code, 0 on success
    */
    public final long programFirmware(final StLinkUpgrader devSelected) {
        long ret = 20l;
        if(devSelected != null) {
            try {
                // Connection must be already done before
                // Program the device
                devSelected.upgrade();
                ret = 0l;
            } catch (StLinkException e) {
                ret = e.getErrorCode();
            }
        } else {
            log("Internal error: null pointer device in ProgramFirmware");
        }
        return ret;
    }
	
    public final long selectDevice(final int i, final int firmwareTarget) {
        long ret = 20l;
        boolean error = true;		
        StLinkUpgrader ldev;
        // Logs only when the index is past the end of the list or the entry is null. Otherwise it
        // returns the code from setRequestedFirmware.
        if(devices.size() > i) {
            ldev = devices.get(i);
            if(ldev != null) {
                ldev.selectTargetFirmware(firmwareTarget);
                error = false;
                ret = ldev.setRequestedFirmware(firmwareTarget);
            }
        }
        if(error && ret == 20l) // ST_ERROR_PARAMETER
            log("Internal error: Bad device selection index (" + i + ")");
        return ret;
    }
		
    /**
     * 
     * @param devSelected the device on which the upgrade was performed*/
    public final long exitUpgradeMode(final StLinkUpgrader devSelected) {
        long ret = 20l; //ST_ERROR_PARAMETER
        if(devSelected != null) {
            try {
                devSelected.releaseDevice(true);
                ret = 0l;
            } catch (StLinkException e) {
                ret = e.getErrorCode();
            }
            if(ret == 0l) {
                if(options.isOptionsSet()) {
                    final VersionInfo versDetected = devSelected.getCurrentVersion();
                    if(versDetected != null) {
                        final StringBuilder verMsg = new StringBuilder(128).append("Version read: ");
                        // Versions up to 2 print as three numbers: stlink 2, jtag 27, swim 7 gives
                        // "2.27.7". Later ones use the tagged form, e.g. "V3.J7.M1.B3.S1.P0", in
                        // the field order below.
                        if(versDetected.stlinkVersion <=2) {
                            verMsg.append(versDetected.stlinkVersion).append(".").append(versDetected.jtagVersion).append(".").append(versDetected.swimVersion);
                        } else {
                            verMsg.append("V").append(versDetected.stlinkVersion)
                            .append(".J").append(versDetected.jtagVersion)
                            .append(".M").append(versDetected.mscVersion)
                            .append(".B").append(versDetected.bridgeVersion)
                            .append(".S").append(versDetected.swimVersion)
                            .append(".P").append(versDetected.extraVersion);
                        }
                        log(verMsg.toString());
                    } else {
                        log("Error retrieving version after upgrade");
                    }
                }
            }
        }
        return ret;
    }
	
    public final void scanDevices() {
        // Known devices are matched by unique ID and reused, so their state survives a rescan.
        // Devices that no longer appear are dropped when the list is replaced.
        final List<StLinkUpgrader> foundDevices = new ArrayList<>();

        deviceCount = driver.enumerate(0);
        // The size is captured before the loop so that only previously known devices are searched.
        final int eligible = devices.size();
        // With deviceCount -1 the loop is skipped and the list becomes empty.
        for(int i = 0; i < deviceCount; i++) {
            boolean found = false;
            final STLinkDevInfo dev = new STLinkDevInfo();
            long ret = driver.getDeviceInfo(0, i,dev);
            // Here getDeviceInfo reports success as 1. Other codes skip the device.
            if(ret == 1) { // ST_SUCCESS

                // Keep the already known devices
                for(int j = 0; j < eligible; j++) {
                    if (dev.m_enumUniqueID.equals(devices.get(j).getUniqueId())) {
                        foundDevices.add(devices.get(j));
                        devices.get(j).setInUse(dev.m_deviceUsed);
                        found = true;
                        break;
                    }
                }
                
                if(!found) {
                    final StLinkUpgrader tempDevice = new StLinkUpgrader(this, driver, config);
                    tempDevice.setUniqueId(dev.m_enumUniqueID);
                    // Here the short string codage is set for the device type.
                    String deviceType = "STLINK (too recent)";
                    // Generation 1 is checked first, then specific product IDs, then generation 3.
                    // Anything else keeps the "too recent" label.
                    int generation = StLinkUpgrader.boardGeneration(dev.m_productId);
                    if(generation == 1) {
                        deviceType = "ST-LINK";
                    } else if(dev.m_productId == 0x3748) {
                        deviceType = "ST-LINK/V2";
                    } else if(dev.m_productId == 0x374A
                    || dev.m_productId == 0x374B
                    || dev.m_productId == 0x3752) {
                        deviceType = "ST-LINK/V2-1";
                    } else if(generation == 3) {
                        deviceType = "STLINK-V3";
                    }
                    tempDevice.setInUse(dev.m_deviceUsed);
                    tempDevice.setDisplayName(deviceType);
                    foundDevices.add(tempDevice);
                }
            }
        }
        devices = foundDevices;
    }
}
