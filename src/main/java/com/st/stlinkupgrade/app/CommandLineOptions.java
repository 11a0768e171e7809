/*
 * Turns the program's argument array into option flags, then checks their combinations and copies
 * the accepted settings onto a DeviceConfig. parse must run before applyOptions: it walks the
 * arguments once, and a flag that takes a value arms a local marker so the next argument is read
 * as that value. applyOptions rejects bad syntax, bad numbers and conflicting flags with error 20
 * before it touches the config, so a failed check leaves the config unchanged. The getters let the
 * caller choose between the console and GUI paths and learn the chosen firmware type.
 */
package com.st.stlinkupgrade.app;

import com.st.stlinkupgrade.core.DeviceConfig;

/**
 * Manage the options set on the command line
 *
 *
 */
public final class CommandLineOptions {
    
    /**
     * Set by every recognised flag and also by an unknown argument, so any argument at all makes
     * isOptionsSet true; UpgradeTool then stays in console mode and reports the syntax error
     * instead of opening the GUI.
     */
    private boolean optionsSet = false;
    
    private boolean update = false;
    private boolean forceProg = false;
    
    private boolean msvcp = false;
    
    private boolean massStorage = false;
    private boolean jtag = false;
    private boolean swim = false;
    private boolean jtagSwim = false;
    private boolean audio = false;
    private boolean d8Msc = false;
    private boolean d32Msc = false;
    private boolean d8d32MscBr = false;
    
    private boolean deleteVolume = false;
    private boolean invalidSyntax = false;
    private boolean deleteBoard = false;
    
    private boolean dfuNoPowerOff = false;
    private boolean dfuPowerOffNormal = false;
    private boolean dfuStartTarget = false;
    private boolean dfuNoStartTarget = false;
    
    /**
     * -1 means no -usb_max_current value was parsed; applyOptions also puts it back to -1 when the
     * value is out of range.
     */
    private int usbMaxCurrent = -1;
    /**
     * Stays 0 when no firmware-selecting flag is given; otherwise it holds the code of the last
     * such flag parsed, while the separate booleans record every one seen.
     */
    private int firmwareType = 0;
    private String volumeName = null;
    private String boardName = null;
    /**
     * Holds the raw text of a -usb_max_current value that Integer.parseInt rejected, so
     * applyOptions can quote it in the error message.
     */
    private String invalidNumber = null;
    
    /**
     * Package-private so UpgradeTool can read it directly; stored upper-cased, and UpgradeTool
     * compares it with equals against each device's unique id.
     */
    String serialNumber = null;
    private boolean checkVersion = false;
    /**
     * 0xFF is the 'not given' value for this byte and the next two; applyOptions compares against
     * it and passes it through to the config when nothing was set.
     */
    private byte mscOption = (byte)0xFF;
    private byte shortcutOption = (byte)0xFF;
    private byte startupPerf = (byte)0xFF;
    private String rpn = null;
    private boolean deleteRpn = false;
    
    
    /**
     * Each value-taking flag sets one of the local markers, and on the next iteration the first
     * matching marker branch consumes that argument as the value, whatever it looks like: '-volume
     * -jtag' stores '-jtag' as the volume name. A value flag given as the last argument stores
     * nothing, because the loop ends first.
     */
    final void parse(final String[] args) {
        boolean shortcut = false;
        boolean usbcurrent = false;
        boolean volume = false;
        boolean board = false;
        boolean serial = false;
        boolean dynOpt = false;
        boolean rpnOption = false;
        boolean startPerf = false;
        // Only mscOption is reset at the start; the other fields keep whatever an earlier call
        // set.
        mscOption = (byte)0xFF;
        
        for(int a = 0; a<args.length; a++) {
            if(usbcurrent) {
                usbcurrent = false;
                try {
                    // Decimal only; a value such as '0x1F4' throws, so its text goes to
                    // invalidNumber and usbMaxCurrent is left as it was.
                    this.usbMaxCurrent = Integer.parseInt(args[a]);                    
                } catch(NumberFormatException e) {
                    this.invalidNumber = args[a];
                }
            } else if(volume) {
                volume = false;
                this.volumeName = args[a];                
            } else if(board) {
                board = false;
                this.boardName = args[a];             
            } else if(serial) {
                serial = false;
                this.serialNumber = args[a].toUpperCase();            
            } else if(dynOpt) {
                dynOpt = false;
                // Accept element as dynamic option
                if(args[a].equalsIgnoreCase("mscOnOpt")) {
                    this.mscOption = 'M';
                } else if(args[a].equalsIgnoreCase("mscOffOpt")) {
                    this.mscOption = 'V';
                } else if(args[a].equalsIgnoreCase("mscAlwaysOff")) {
                    this.mscOption = 'W';
                } else {
                    this.mscOption = (byte)0xFF;
                    this.invalidSyntax = true;
                }
            } else if(shortcut) {
                shortcut = false;
                // Accept element as shortcut option
                if(args[a].equalsIgnoreCase("delete")) {
                    this.shortcutOption = 0;
                } else if(args[a].equalsIgnoreCase("v3mini")) {
                    this.shortcutOption = 1;
                } else if(args[a].equalsIgnoreCase("rpnRule1")) {
                    this.shortcutOption = 2;
                } else {
                    this.shortcutOption = (byte)0xFF;
                    this.invalidSyntax = true;
                }
            } else if(rpnOption) {                
                rpnOption = false;
                this.rpn = args[a];
            } else if (startPerf) {
                startPerf = false;
                // Accept element as startup performances option
                if (args[a].equalsIgnoreCase("high")) {
                    this.startupPerf = 0x00;
                } else if (args[a].equalsIgnoreCase("balanced")) {
                    this.startupPerf = 0x01;
                } else if (args[a].equalsIgnoreCase("lowpower")) {
                    this.startupPerf = 0x02;
                } else if (args[a].equalsIgnoreCase("default")) {
                    this.startupPerf = 0x03;
                } else {
                    this.startupPerf = (byte)0xFF;
                    this.invalidSyntax = true;
                }
            } else if(args[a].equalsIgnoreCase("-jtag")) {
                this.firmwareType = 2;
                this.jtag = true;
                optionsSet = true;
            } else if(args[a].equalsIgnoreCase("-swim")) {
                this.firmwareType = 3;
                this.swim = true;
                optionsSet = true;
            } else if(args[a].equalsIgnoreCase("-jtag_swim")) {
                this.firmwareType = 4;
                this.jtagSwim = true;
                optionsSet = true;
            } else if(args[a].equalsIgnoreCase("-msvcp")) {
                this.msvcp = true;
                // -msvcp selects mass storage (type 5) only if no d8/d32 MSC flag came earlier,
                // and a later -d32_msc, -d8_msc or -d8_d32_msc_br clears massStorage again; so
                // '-msvcp -d32_msc' and '-d32_msc -msvcp' both end with type 7 and massStorage
                // false, with msvcp still true.
                if (!this.d32Msc && !this.d8d32MscBr && !this.d8Msc) {
                    this.firmwareType = 5;
                    this.massStorage = true;
                }
                optionsSet = true;
            } else if(args[a].equalsIgnoreCase("-audio")) {
                this.firmwareType = 6;
                this.audio = true;
                optionsSet = true;
            } else if(args[a].equalsIgnoreCase("-d32_msc")) {
                this.firmwareType = 7;
                this.d32Msc = true;
                this.massStorage = false;
                optionsSet = true;
            } else if(args[a].equalsIgnoreCase("-d8_d32_msc_br")) {
                this.firmwareType = 9;
                this.d8d32MscBr = true;
                this.massStorage = false;
                optionsSet = true;
            } else if(args[a].equalsIgnoreCase("-d8_msc")) {
                this.firmwareType = 8;
                this.d8Msc = true;
                this.massStorage = false;
                optionsSet = true;
            } else if(args[a].equalsIgnoreCase("-update")) {
                this.update = true;
                optionsSet = true;
            } else if(args[a].equalsIgnoreCase("-force_prog")) {
                this.forceProg = true;
                optionsSet = true;
            } else if(args[a].equalsIgnoreCase("-usb_max_current")) {
                usbcurrent = true;
                optionsSet = true;
            } else if(args[a].equalsIgnoreCase("-volume")) {
                volume = true;
                optionsSet = true;
            } else if(args[a].equalsIgnoreCase("-deleteV")) {
                this.deleteVolume = true;
                optionsSet = true;
            } else if(args[a].equalsIgnoreCase("-board")) {
                board = true;
                optionsSet = true;
            } else if(args[a].equalsIgnoreCase("-deleteB")) {
                this.deleteBoard = true;
                optionsSet = true;
            } else if(args[a].equalsIgnoreCase("-dfuNoPowerOff")) {
                this.dfuNoPowerOff = true;
                optionsSet = true;
            } else if(args[a].equalsIgnoreCase("-dfuPowerOffNormal")) {
                this.dfuPowerOffNormal = true;
                optionsSet = true;
            } else if(args[a].equalsIgnoreCase("-dfuStartTargetAfterEnum")) {
                this.dfuStartTarget = true;
                optionsSet = true;
            } else if(args[a].equalsIgnoreCase("-dfuDoNotStartTargetAfterEnum")) {
                this.dfuNoStartTarget = true;
                optionsSet = true;
            }  else if(args[a].equalsIgnoreCase("-sn")) {
                serial = true;
                optionsSet = true;
            }  else if(args[a].equalsIgnoreCase("-checkVer")) {
                this.checkVersion = true;
                optionsSet = true;
            } else if(args[a].equalsIgnoreCase("-dynOpt")) {
                dynOpt = true;
                optionsSet = true;
            } else if(args[a].equalsIgnoreCase("-shortcut")) {
                shortcut = true;
                optionsSet = true;
            } else if(args[a].equalsIgnoreCase("-rpn")) {
                rpnOption = true;
                optionsSet = true;
            } else if(args[a].equalsIgnoreCase("-deleteRpn")) {
                this.deleteRpn = true;
                optionsSet = true;
            } else if (args[a].equalsIgnoreCase("-startup_perf")) {
                startPerf = true;
                optionsSet = true;
            } else {
                this.invalidSyntax = true;
                optionsSet = true;
            }
        }
    }
        
    /**
     * Tell the upgrade tool that the command line interface will be used 
     * @return true if at least one command line option at startup time has been used. 
     */     
    final boolean isOptionsSet() {
        return optionsSet;
    }
    
    final int getFirmwareType() {
        return this.firmwareType;
    }
        
    /**
     * Tell if the forced programming of the firmware is to apply.
     * @return true if force prog was given on the command line
     */
    final boolean isForceProg() { return forceProg; }
    
    /**
     * Indicate if in command-line mode, only get the firmware type and version
     * without doing any upgrade.
     * 
     * @return false if an upgrade should be applied, true if the version shall be
     * just read out without upgrade.
     */
    final boolean isCheckVersion() { return checkVersion; }
    
    /**
     * Checks for invalid options combinations apply the options on the configuration.
     * 
     * @param messages interface to output the displayed messages
     * @param config the configuration of the device in upgrade
     * @return the error code linked to an error or 0 if no error
     */
    final long applyOptions(UpgradeTool messages, DeviceConfig config) {
        // Checks run in a fixed order and the first failure logs and returns 20; when messages is
        // null the error is only returned.
        if(invalidSyntax) {
            if(messages != null) messages.log("Command syntax error");
            return 20L; //ST_ERROR_PARAMETER;
        }
        if(invalidNumber != null) {
            if(messages != null) messages.log("A wrong string was given as number: " + invalidNumber);
            return 20L; //ST_ERROR_PARAMETER;
        }
        if(update && forceProg) {
            if(messages != null) messages.log("Parameter error: update and force_prog flags simultaneously set");
            return 20L; //ST_ERROR_PARAMETER;
        }
        // A volume name without -msvcp may not start with one of the listed prefixes (compared
        // upper-cased, so 'nucleo_x' is refused); otherwise it switches the choice to mass
        // storage, type 5, unless a d8/d32 MSC flag was given.
        if(volumeName != null) {
            if(msvcp == false) {
                if(volumeName.toUpperCase().startsWith("NUCLEO") 
                || volumeName.toUpperCase().startsWith("EVA") 
                || volumeName.toUpperCase().startsWith("DIS") 
                || volumeName.toUpperCase().startsWith("NOD") 
                || volumeName.toUpperCase().startsWith("STLINK")) {
                    if(messages != null) messages.log("-volume " + volumeName + " reserved for ST boards");
                    return 20L; //ST_ERROR_PARAMETER;
                }
                if(d32Msc || d8d32MscBr || d8Msc) {
                
                } else {
                    massStorage = true;
                    firmwareType = 5;
                }
            }
            // Checked after the switch above, so '-jtag -volume X' has already set massStorage as
            // well, but it fails here first.
            if(jtag || swim || jtagSwim || audio) {
                if(messages != null) messages.log("-volume NAME_OF_VOLUME: reserved for mass storage firmware type; ignored on other firmwares");
                return 20L; //ST_ERROR_PARAMETER;
            }
            // Only a warning; the name is still passed to the config as given.
            if(volumeName.length() > 11 && messages != null) 
                    messages.log("-volume NAME_OF_VOLUME: is limited to 11 characters and has been truncated");
        }
    
        // Counts the firmware booleans rather than trusting firmwareType, because each flag parsed
        // stays true: '-jtag -swim' gives a count of 2 and is refused, even though firmwareType
        // alone would say swim.
        int mutuallyExc = 0;    
        if(jtag) mutuallyExc++;
        if(swim) mutuallyExc++;
        if(jtagSwim) mutuallyExc++;
        if(massStorage) mutuallyExc++;
        if(audio) mutuallyExc++;
        if(d8Msc) mutuallyExc++;
        if(d32Msc) mutuallyExc++;
        if(d8d32MscBr) mutuallyExc++;
        if(mutuallyExc > 1) {
            if(messages != null) messages.log("Parameter error: must choose between jtag, swim, jtag_swim, mass storage, audio, d32_msc, d8_msc or d8_d32_msc_br");
            return 20L; //ST_ERROR_PARAMETER;
        }
    
        if(usbMaxCurrent != -1) {
                // The accepted range is 100 to 500 inclusive; for example 50 logs the range,
                // resets the field to -1 and fails.
                if((usbMaxCurrent < 100) || (usbMaxCurrent > 500)) {
                    if(messages != null) messages.log("-usb_max_current Val: max current expected on USB bus, in decimal, in the range 100 mA - 500 mA");
                    usbMaxCurrent = -1;
                    return 20L; //ST_ERROR_PARAMETER;
                }          
        }
        
        if(dfuNoPowerOff && dfuPowerOffNormal) {
            if(messages != null) messages.log("Incompatible instructions for DFU Power Off mode");
            return 20L; //ST_ERROR_PARAMETER;
        }
        if(dfuStartTarget && dfuNoStartTarget) {
            if(messages != null) messages.log("Incompatible instructions for DFU Start Target After Enum");
            return 20L; //ST_ERROR_PARAMETER;
        }
        if(volumeName != null && deleteVolume) {
            if(messages != null) messages.log("volume ignored because of incompatible command");
            return 20L; //ST_ERROR_PARAMETER;
        }
        if(deleteBoard && boardName != null) {
            if(messages != null) messages.log("board parameter ignored because of incompatible command");
            return 20L; //ST_ERROR_PARAMETER;
        }
        // The three dynamic MSC choices need the d8_d32_msc_br firmware or mass storage;
        // massStorage can be true here from -msvcp or from a plain -volume name.
        if((mscOption == 'M' || mscOption == 'W' || mscOption == 'V') && !(d8d32MscBr || massStorage)) {
            if(messages != null) messages.log("-dynOpt incompatible with this firmware type");
            return 20L; //ST_ERROR_PARAMETER;
        }
        if(rpn != null && deleteRpn) {
            if(messages != null) messages.log("RPN ignored because of incompatible command");
            return 20L; //ST_ERROR_PARAMETER;
        }
        // The shortcut parsed from rpnRule1 (value 2) needs an -rpn value.
        if(rpn == null && this.shortcutOption == 2) {
            if(messages != null) messages.log("RPN parameter is required for shortcut");
            return 20L; //ST_ERROR_PARAMETER;            
        }
        // Startup performance, shortcut and RPN settings are accepted only with the d32_msc or
        // d8_d32_msc_br firmware.
        if(!(d32Msc ||  d8d32MscBr)) {
            if (startupPerf != (byte)0xFF) {
                if(messages != null) messages.log("-startup_perf incompatible with this firmware type");
                return 20L; //ST_ERROR_PARAMETER;
            }
            if (this.shortcutOption != (byte)0xFF || this.rpn != null || this.deleteRpn) {
                if(messages != null) messages.log("-shortcut or -rpn incompatible with this firmware type");
                return 20L; //ST_ERROR_PARAMETER;
            }
        }
        // Reached only when every check passed; a null config still fails with 20, so no setting
        // is applied.
        if(config == null) return 20L;
        // Apply the command line options on the device parameters.
        if(deleteVolume) {
            config.markVolumeDeleted();
        } else if(volumeName != null) {
            config.setVolumeName(volumeName);
        } 
        if(deleteBoard) {
            config.markBoardNameDeleted();
        } else if(boardName != null) {
            config.setBoardName(boardName);
        } 	 
        if(deleteRpn) {
            config.markRpnDeleted();
        } else if(rpn != null) {
            config.setRpn(rpn);
        } 	 
        if(usbMaxCurrent != -1) {
            config.setUsbMaxCurrent(usbMaxCurrent);
        }
        // Each DFU pair was checked for conflict, so at most one call per setting happens, and a
        // setting with neither flag keeps the value the config already had.
        if(this.dfuNoPowerOff) config.setDfuNoPowerOff(true);
        if(this.dfuPowerOffNormal) config.setDfuNoPowerOff(false);
        if(this.dfuStartTarget) config.setDfuStartTarget(true);
        if(this.dfuNoStartTarget) config.setDfuStartTarget(false);    

        // These three are always written, including 0xFF when the option was not given.
        config.setDynamicOption(this.mscOption);
        config.setShortcutOption(this.shortcutOption);
        config.setStartupPerf(this.startupPerf);
        
        return 0L; //ST_SUCCESS
    }
}
