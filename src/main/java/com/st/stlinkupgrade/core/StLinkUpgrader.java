package com.st.stlinkupgrade.core;

import com.st.stlinkinterface.MessageListener;
import com.st.stlinkinterface.NativeDriver;
import com.st.stlinkinterface.StLinkException;
import com.st.stlinkinterface.VersionInfo;
import com.st.stlinkinterface.jni.STLinkDevInfo;
import com.st.stlinkupgrade.app.UpgradeTool;
import lombok.SneakyThrows;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handle all the operations necessary to update the firmware of an ST-Link.
 */
public final class StLinkUpgrader implements MessageListener {

    private  UpgradeSession session;
    private final DeviceConfig options;
    private int retryCount = 0;
    private NativeDriver usbDevice;
    private String uniqueId = "";
    private int mscMode;
    private boolean altVariant;
    private int requestedFirmwareType;
    private int firmwareType;
    private boolean upgrading;
    private VersionInfo targetVersion;
    private VersionInfo currentVersion;
    private boolean dynamicEnabled = false;
    private boolean opened; //session is opened
    private int flashSize = 0;
    private int reservedBytes = 0;
    private boolean legacyLayout;
    private UpgradeTool listener;
    private String displayName = "ST-Link";
    private boolean inUse;
    private boolean upgradeModeEntered = false;

    /**
     * write the content of the passed stream to the flash of the board
     * @param in the stream to be written
     * @param fullSize the size of the 'in' stream
     * @param flashAddress the address where the content should be written
     * @param maxBlockSize how may byte should be write in a single shot (the
     *                     total size could be bigger)
     * @throws StLinkException if something goes wrong
     */
    private void writeStream(BufferedInputStream in, long fullSize, long flashAddress, int maxBlockSize) throws StLinkException {
        byte[] buffer = new byte[3072];

        long progress = 0;
        long bytebuf_len = 0;

        try {
            // progress and the destination address advance by the number of bytes actually read.
            while (progress < fullSize) {
                if (-1 != (bytebuf_len = in.read(buffer))) {
                    writeBlock(Arrays.copyOf(buffer, (int) bytebuf_len), flashAddress + progress, maxBlockSize);
                    progress += bytebuf_len;
                }
            }
        } catch (IOException ex) {
            log("Failure reading file: " + ex.getMessage());
            throw new StLinkException(52L);
        }
    }

    /**
     * Closes the firmware stream of an upgrade that stops early; a failure is only logged.
     * @param in the stream to be closed
     */
    private void closeStream(BufferedInputStream in) {
        try {
            in.close();
        } catch (IOException ex) {
            log("Failure closing file: " + ex.getMessage());
        }
    }
    
	/**
	 * Write a block of memory to the ST-Link, based on a provided buffer.
	 * On boards with a micro size below 3 the buffer is encrypted during
	 * the writing.
     * @param buf data to write
     * @param startAddress destination
     * @param maxBlockSize maximum number of byte to write at time
     * @throws StLinkException
	 */
    private void writeBlock(byte[] buf, long startAddress, int maxBlockSize) throws StLinkException {
        int buflen = buf.length;
        boolean encrypted = false;
        // Round up to a multiple of 4 bytes for the cipher. Example: 3070 bytes gives 768 words,
        // or 3072 bytes. The unencrypted branch replaces this array with an exact-length copy, so
        // no padding is added there.
        int encryptionSize = (buflen + 0x03 ) / 4;
        byte[] encryptedBuffer = new byte[encryptionSize*4];
        int offset = 0;
        int block2Write;
        byte[] blockBuffer; 
        
        // Only micros below size 3 receive encrypted data; the flag tells writeFirmware which form
        // it gets.
        if(session.getMicroSize()<3){
            encrypted = true;

            byte[] key = new byte[16];
            FirmwareCipher.makeKey("best performance", key);

            FirmwareCipher.encrypt(buf, encryptedBuffer, key, buflen);
           }else{
            encryptedBuffer =  Arrays.copyOf(buf, buflen);
                    }
        
        // Example: 7000 bytes with maxBlockSize 3072 are written as 3072, 3072 and 856 bytes, each
        // followed by one progress step.
        while (offset < encryptedBuffer.length) {
            if(encryptedBuffer.length-offset>maxBlockSize) block2Write = maxBlockSize; 
            else block2Write = encryptedBuffer.length-offset;   
            blockBuffer = Arrays.copyOfRange(encryptedBuffer, offset, offset+block2Write);
            session.writeFirmware(startAddress, blockBuffer, block2Write, encrypted);
            
            listener.incrementProgress();

            startAddress += block2Write;
            offset += block2Write;
        }
    }

    public void close() {
        // Upgrade mode is only left if connect() entered it, and only while the board still
        // reports DFU mode. The session is closed in any case.
        if (session != null && session.isConnected() && upgradeModeEntered) {
            try {               
                    this.session.refreshMode();                 
                    if(this.session.isInDfuMode()){
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException ex) {
                            Logger.getLogger(UpgradeTool.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        releaseDevice(true);
                    }
            } catch (StLinkException e) {
                log("Error when leaving upgrade mode: 0x" + Long.toHexString(e.getErrorCode()));
            }
        }
        try {
            session.close();
        } catch (StLinkException e) {
            log("Error during close: 0x" + Long.toHexString(e.getErrorCode()));
        }
    }

    @Override
    public void log(String string) {
        this.listener.log(string);
    }

    /**
     * Configure the upgrader
     * @param upgradeListener the listener (can not be null)
     * @param d   the {@link NativeDriver} containing this device
     * @param options the {@link DeviceConfig} that describe the stLink
     */
    public StLinkUpgrader(UpgradeTool upgradeListener, NativeDriver d, DeviceConfig options) {
        listener = upgradeListener;
        usbDevice = d;
        session = new UpgradeSession(usbDevice);
        firmwareType = 0;
        requestedFirmwareType = 0;
        this.options = options;
        opened = false;
        upgrading = false;
        inUse = false;
        altVariant = false;
        legacyLayout = false;
        mscMode = 0;
        dynamicEnabled = false;
    }

    /**
     * @return the current version of installed firmware
     */
    public VersionInfo getCurrentVersion() {
        // Returns null once the session is closed, even if a version was read earlier.
        if (session.isConnected()) {
            return currentVersion;
        } else {
            return null;
        }
    }

    /**
     * @return the version of the firmware to be flashed
     */
    public VersionInfo getTargetVersion() {
        return targetVersion;
    }

    /**
     * @return the type of firmware to be flashed
     */
    public int getFirmwareType () {
        return firmwareType;
    }

    /**
     * @return the MSC mode of the device
     */
    public int getMscMode () {
        return mscMode;
    }

    /**
     * Sets the MSC mode of the device. When used while the board is closed, it
     * changes the value that will be used at the moment of connection!
     * @param value
     */
    public void setMscMode (int value) {
        mscMode = value;
    }

    /**
     * @param mode the MSC mode of the device
     * @return TRUE if the mode is 2 or 4
     */
    public static boolean isCompatibleMode (int mode) {
        // Compatible modes (2, 4) and loader modes (0, 1, 3) do not overlap.
        return mode == 2 || mode == 4;
    }

    /**
     * @param mode the MSC mode of the device
     * @return TRUE if the mode is 3, 1 or 0
     */
    public static boolean isLoaderMode (int mode) {
        return mode == 3 || mode == 1 ||
                mode == 0;
    }


    /**
     * Try to access to the given device, check its version and prepare it to be
     * upgraded.
     * @param deviceId the unique id of the device that should be access
     * @param preserveType if true force the upgrade of that specific {@code}
     *        forcedFwType{@code} firmware
     * @param forcedFwType the firmware type to be upgrade, considered only if
     *        {@code} preserveType{@code} is true.
     * @param forceUpgrade Upgrade the firmware even if it is older than what expected
     * @throws StLinkException
     */
    @SneakyThrows
    public void connect(String deviceId, boolean preserveType, int forcedFwType, boolean forceUpgrade) {
        long errorCode = 0;

        int index = 0;
        STLinkDevInfo cDevInfo = new STLinkDevInfo();

        opened=false;
        if (deviceId == null) {
            throw new StLinkException(20L);
        }
        //Now convert the provided ID to a device index used by the driver.
        //Do that by listing all the devices and finding the one having the requested ID
        int iEnumIndex = 0;
        boolean deviceFound = false;

        // The driver needs an enumeration index, so the index where the unique ID matches is kept.
        // A getDeviceInfo result other than 1 counts as no match.
        while (!deviceFound && iEnumIndex < usbDevice.getDeviceCount()) {
            if (usbDevice.getDeviceInfo(0, iEnumIndex, cDevInfo) == 1 && cDevInfo.m_enumUniqueID.equals(deviceId)) {
                deviceFound = true;
            } else {
                iEnumIndex++;
            }
        }

        if (deviceFound) {
            index = iEnumIndex;
        } else {
            log("Can not find device on system with ID = " + deviceId);
            throw new StLinkException(20L);
        }
        
        // Opening is retried once with the flag false. Only the second failure is reported and
        // rethrown.
        try {
                session.openDevice(0, index, true);
            } catch (StLinkException e) {
                try {
                    session.openDevice(0, index, false);
                } catch(StLinkException e2) {
                    errorCode = e2.getErrorCode();
                    if (errorCode == 27) {
                        String modelSuffix = "";
                        if (cDevInfo.m_productId == 0x3744) {
                            modelSuffix = " (ST-Link/V1";
                            if (usbDevice.getOsName() != null) {
                                modelSuffix = modelSuffix + " on " + usbDevice.getOsName();
                            }
                            modelSuffix = modelSuffix + ")";
                        }
                        log("ST-Link board not supported on the current platform" + modelSuffix);
                    } else if (errorCode == 0x1c) {
                        log("Access to ST-Link was denied by the system. Ensure it is not already in use, and that you have enough rights.");
                    } else {
                        log("Error connecting to device " + toString() + " (error 0x" + Long.toHexString(errorCode) + "); check the USB connection and refresh the device list");
                    }
                    throw e2;
                }
                
            }
            
        VersionInfo rawVersion = session.getVersion();
            
        this.session.refreshMode();
            // && binds tighter than ||, so this means main > 2, or main == 2 with jtag >= 18 or
            // swim >= 7. Boards already in DFU mode skip the switch.
            if(!this.session.isInDfuMode() && (rawVersion.stlinkVersion>2 || rawVersion.stlinkVersion == 2 && (rawVersion.jtagVersion>=18||rawVersion.swimVersion>=7))){
                try {
                    session.enterUpgradeMode();
                    upgradeModeEntered =true;
                } catch (StLinkException e) {
                    errorCode = e.getErrorCode();
                    switch ((int) errorCode) {
                        case 2:
                            log("ST-Link DLL error. Check software installation.");
                            break;
                        case 4:
                            log("No ST-Link found after GoToUsbLoader command. Wait for the end of USB enumeration then try again.");
                            break;
                        case 0x32:
                            log("Error in GoToUsbLoader command. Ensure the hardware is recent enough for the software. Try to restart it.");
                            break;
                        case 0x21:
                            log("Error after GoToUsbLoader command. Ensure the hardware is recent enough for the software. Try to restart it.");
                            break;
                        case 0x33:
                            // no message for this code
                            break;
                        case 0x1c:
                            log("Access to ST-Link was denied by the system. Ensure it is not already in use, and that you have enough rights.");
                            break;
                        case 0x1d:
                            log("Error during ST-Link devices enumeration. Check the USB connection and refresh the device list.");
                            break;
                        default:
                            log("Unexpected error during opening ("+errorCode+").");
                            break;
                    }
                }
                this.session.refreshMode();
            }
           if(!this.session.isInDfuMode()){
               log("ST-Link is not in the DFU mode. Please restart it.");
               close();
               throw new StLinkException(50L);
            }            

        //Now get the ST-Link ready to access to APIs
        session.readDeviceInfo();
        flashSize = session.getFlashSize();
        //Sanity check on flash size
        if ((session.getMicroSize() <= 2 && flashSize < 64) ||
           ( session.getMicroSize()>= 3 && flashSize < 512)) {
            log("Unexpected flash size for ST-Link micro. Don't know how to upgrade.");
            throw new StLinkException(52L);
        }
        if ( session.getMicroSize()>= 3 && session.getChipId() != 0x452) {
            log("Unexpected device ID for ST-Link micro. Don't know how to upgrade.");
            throw new StLinkException(52L);
        }

        // Flag bit 0 raises the usable flash to 128 KiB. Bit 1 keeps 20 KiB (20480 bytes) out of
        // the image size check.
        if (session.getMicroSize() == 2) {
            session.readFlags();
            if ((session.getFlags()& 1) == 1) {
                flashSize =128;
            }
            if ((session.getFlags()& 2) == 2) {
                reservedBytes = 20*1024;
            } else {
                reservedBytes = 0;
            }
        }

        //Try to read the device parameters
        try {
            options.readFrom(session);
        } catch (StLinkException ex) {
            log("Error getting previous values of parameters (USB max current, volume name).");
            // Returning here leaves opened false without throwing, so callers must check
            // isOpened().
            return;
        }
        mscMode = modeFromOptionByte(this.options.getMscOption());
        dynamicEnabled = this.options.isDynamicEnabled();
        this.options.setModeFlag(false);

        //Map the firmware mode byte to the firmware type; 0 means unrecognized
        altVariant = false; 
        // Fall-through is intended: each alternate letter sets altVariant and then shares the type
        // of its base letter. (byte) -1 is the 0xFF mode byte. Unlisted values leave firmwareType
        // as it was, and the 0 set by the constructor then trips the corrupt-content check.
        switch (session.firmwareMode) {
            case -1:
                firmwareType = 1;
                break;
            case 'C':
                altVariant = true;
            case 'A':
                firmwareType = 6;
                break;
            case 'D':
                altVariant = true;
            case 'B':
                firmwareType = 5;
                break;
            case 'E':
                firmwareType = 7;
                break;
            case 'F':
                firmwareType = 9;
                break;
            case 'G':
                firmwareType = 8;
                break;
            case 'L':
                altVariant = true;
            case 'J':
                firmwareType = 2;
                break;
            case 'O':
                altVariant = true;
            case 'M':
                firmwareType = 4;
                break;
            case 'U':
                altVariant = true;
            case 'S':
                firmwareType = 3;
                break;
        }

        if (session.getVersion().productId == 0x374B && session.getVersion().jtagVersion == 0x3f) {
            firmwareType = 5;
        }
        if (session.getVersion().productId == 0x3748 && session.getMicroSize() != 1 && session.getMicroSize() != 2) {
            log("Old firmware loader detected on ST-Link/V2.\r\nFor full operation (especially SWV support), please contact ST for upgrading.");
            throw new StLinkException(52L);
        }
        //If not found, the loaded content (if a firmware) is corrupt
        if (firmwareType == 0) {
            log("The content of the ST-Link is corrupt.");
            throw new StLinkException(52L);
        }

        currentVersion = session.getVersion();

        if (firmwareType == 1) {
            //Unknown firmware: force the current version to zero
            currentVersion.stlinkVersion = 0;
            currentVersion.jtagVersion = 0;
            currentVersion.swimVersion = 0;
            currentVersion.mscVersion = 0;
            currentVersion.bridgeVersion = 0;
            currentVersion.extraVersion = 0;

            if (!preserveType) {
                log("Unknown firmware type. Don't know how to upgrade.");
                throw new StLinkException(52L);
            }
            if (forcedFwType == 0) {
                log("ST-Link is blank. You must choose which firmware to program.");
                throw new StLinkException(52L);
            }

            firmwareType = forcedFwType;

        } else {
            //Valid firmware
            if (preserveType) {
                // A mismatch is tolerated when no type was forced or when jtagVersion is 0x3f.
                if (     firmwareType != forcedFwType && forcedFwType != 0
                       && currentVersion.jtagVersion != 0x3f
                ) {
                    log("The specified firmware type does not match the detected one: can not update.");
                    throw new StLinkException(52L);
                }
                if (firmwareType == 9 || firmwareType == 5) {
                    if (this.options.getDynamicOption() != 87 && (mscMode == 4 || firmwareType == 5 && this.options.isMscAlwaysOff())) {
                        log("Cannot change dynamic option ST-Link that is already programmed with mscAllwaysOff option.");
                        throw new StLinkException(52L);
                    }
                    if (this.options.getDynamicOption() == -1 && mscMode == 2) {
                        log("Cannot change to mscOnOpt ST-Link that is already programmed with mscOffOpt option.");
                        throw new StLinkException(52L);
                    }
                    // For types 5 and 9 the requested dynamic option replaces the mode read from the
                    // board.
                    mscMode = modeFromOptionByte(this.options.getDynamicOption());
                }

            } else { // preserveType == false
                if (mscMode != 4 && firmwareType == 5 && this.options.isMscAlwaysOff()) {
                    mscMode = 4;
                }
            }
        }

        targetVersion = buildVersionFor(firmwareType);

        //Can upgrade if the versions are newer
        if (
                (preserveType
                 && currentVersion != null
                 && ( !forceUpgrade
                     && (    (firmwareType == 2 && currentVersion.jtagVersion >= targetVersion.jtagVersion)
                          || (firmwareType == 3 && currentVersion.swimVersion >= targetVersion.swimVersion)
                          || ((    firmwareType == 4
                                || firmwareType == 5
                                || firmwareType == 6
                                || firmwareType == 8
                                ) && currentVersion.jtagVersion >= targetVersion.jtagVersion && currentVersion.swimVersion >= targetVersion.swimVersion)
                          || (firmwareType == 7 && currentVersion.jtagVersion >= targetVersion.jtagVersion && currentVersion.mscVersion >= targetVersion.mscVersion)
                          || (firmwareType == 9 && currentVersion.jtagVersion >= targetVersion.jtagVersion && currentVersion.mscVersion >= targetVersion.mscVersion && currentVersion.bridgeVersion >= targetVersion.bridgeVersion && currentVersion.swimVersion >= targetVersion.swimVersion)
                         )
                    )
                )
           ) {
            log("Detected firmware is up to date; use -force_prog to enforce reprogramming.");
            throw new StLinkException(53L);
        }

        //Old bootloader needs older update mode and parameters settings
        if ((currentVersion.stlinkVersion == 2 && currentVersion.jtagVersion < 28 && currentVersion.jtagVersion != 0 && firmwareType != 8) || (currentVersion.stlinkVersion == 15 && currentVersion.jtagVersion == 0x3f)) {
            legacyLayout = true;
        } else {
            legacyLayout= false;
        }

        opened = true;
    }

    /**
     * Compute the target version for the firmware of a given type
     * @param typeFw the firmware type
     * @return the STLInk version after the update
     */
    private VersionInfo buildVersionFor(int typeFw) {
        VersionInfo V = new VersionInfo();
        final int fwType;

        // Types 0 and 1 mean keep the detected type.
        if (typeFw == 1 || typeFw == 0) {
            fwType = firmwareType;
        } else {
            fwType = typeFw;
        }
        
        int major = 0;
        // Index 0 is jtag, 1 swim, 2 msc and 3 bridge. Example: generation 2 with type 4 gives
        // main 2, jtag 35, swim 7.
        int minors[] = {0,0,0,0,0};
        int boardGenerationIndex = 0;
        // Without a version from the session, stlinkVersion, vendorId and productId keep their
        // defaults.
        if (session.getVersion() != null) {
            V.vendorId = session.getVersion().vendorId;
            V.productId = session.getVersion().productId;
            boardGenerationIndex = boardGeneration(V.productId);

            switch (boardGenerationIndex){
            case 1: //ST-LINK/V1
                major= 1;
                minors[0] = 13;
                minors[1] = 4;
                break;
            case 3:
                major = 3;
                minors[0] = 5;
                minors[1] = 1;
                minors[2] = 2;
                minors[3] = 3;
                break;
            default:
                major= 2;
                minors[0]= 35;
                minors[1]=7;
                break;
            }
            V.stlinkVersion = major;
         }
         
                  
        V.mscVersion = 0;
        V.bridgeVersion = 0;
        V.extraVersion = 0;
        
        
        switch (fwType) {
        case 0:
        case 1:
             V.jtagVersion = 0;
             V.swimVersion = 0;
             break;
        case 2:
            V.jtagVersion=minors[0];
            V.swimVersion=0;
            break;
        case 3:
             V.jtagVersion=0;
             V.swimVersion= minors[1];
             break;
        case 4:
            V.jtagVersion=minors[0];
            V.swimVersion=minors[1];
            break;
        case 5:
            V.jtagVersion=minors[0];
            V.swimVersion=0x1A;
            break;
        case 6:
            V.jtagVersion=minors[0];
            V.swimVersion=0x1;
            break;
        case 7:
            V.jtagVersion=minors[0];
            V.swimVersion=0x00;
            V.mscVersion= minors[2];
            V.bridgeVersion= 0x00;
            V.extraVersion= 0x00;
            break;
        case 8:
            V.jtagVersion=0x1A;
            V.swimVersion=minors[1];
            break;
        case 9:
            V.jtagVersion=minors[0];
            V.swimVersion=minors[1];
            V.mscVersion= minors[2];
            V.bridgeVersion= minors[3];
            V.extraVersion= 0x00;
            break;
        }
        return V;
    }
      
    /**
     * Define the type of firmware to be upgraded
     * @param type the type of firmware (STLLINK, STLINKv2 and so on)
     */
    public void selectTargetFirmware(int type) {
    	// This sets only the version to be written. The ROM file and mode letter still follow
    	// requestedFirmwareType.
    	targetVersion = buildVersionFor(type);
    }

  /**
   * Perform the operation on the device in order to upgrade the firmware.
   * @throws StLinkException if an error happens
   */
    public void upgrade() throws StLinkException {
        int mode;
        int lastsize;
        long romsize;
        boolean usbV1;
        byte[] versionBytes = new byte[8];
        BufferedInputStream file = null;

        byte[] initial = null;

        byte newModeFirmware = -1;
        String RomFileName = null;
        int fw_type = requestedFirmwareType;

        usbV1 = (session.getVersion().productId == 0x3744);
        // A requested type of 0 or 1 keeps the detected type. A different type is only accepted
        // when the board is blank (firmwareType 1).
        if (fw_type == 1 || fw_type == 0) {  // unknown type -> means keep
            fw_type = firmwareType;
        } else if (fw_type != firmwareType && firmwareType != 1) {
            log("Can not change the type of firmware from " + firmwareType + " to " + fw_type);
            throw new StLinkException(52L);
        }

        //Generate the ST-Link part of the new firmware (at the end of its memory) => a new u/P/version
        if (session.getMicroSize()< 3) {
            versionBytes[0] = (byte) 0xFF;
            versionBytes[1] = (byte) 0xFF;
            versionBytes[2] = (byte) 0xFF;
            versionBytes[3] = (byte) 0xFF;
            versionBytes[4] = (byte) 0xFF;
            versionBytes[5] = (byte) 0xFF;
            // On micros below size 3 the version is packed into the last two bytes, and the six
            // bytes before it stay 0xFF. Byte 6 holds the main version in its high nibble and jtag
            // bits 5..2 in its low nibble. Byte 7 holds jtag bits 1..0 in its top two bits and the
            // swim version in its low six bits. So main is limited to 0..15 and jtag and swim to
            // 0..63. Example: main 2, jtag 35, swim 7 gives 0x28 and 0xC7.
            versionBytes[6] = (byte) (((targetVersion.stlinkVersion << 4) & 0xF0) | ((targetVersion.jtagVersion >> 2) & 0xf));
            versionBytes[7] = (byte) (((targetVersion.jtagVersion << 6) & 0xC0) | ((targetVersion.swimVersion) & 0x3f));
        } else {
            versionBytes[0] = (byte) targetVersion.stlinkVersion;
            versionBytes[1] = (byte) targetVersion.swimVersion;
            versionBytes[2] = (byte) targetVersion.jtagVersion;
            versionBytes[3] = (byte) targetVersion.mscVersion;
            versionBytes[4] = (byte) targetVersion.bridgeVersion;
            versionBytes[5] = (byte) targetVersion.extraVersion;
            versionBytes[6] = (byte) 0x00;
            versionBytes[7] = (byte) 0x00;
        }


        switch (fw_type) {
            case 2:
                newModeFirmware = 'J';
                if (usbV1) {
                    RomFileName = "f1_1.bin";
                } else {
                    RomFileName = "f2_1.bin";
                }
                break;
            case 3:
                newModeFirmware = 'S';
                if (usbV1) {
                    RomFileName = "f1_2.bin";
                } else {
                    RomFileName = "f2_2.bin";
                }
                break;
            case 4:
                newModeFirmware = 'M';
                if (usbV1) {
                    RomFileName = "f1_3.bin";
                } else {
                    RomFileName = "f2_3.bin";
                }
                break;
            case 5:
                newModeFirmware = 'B';
                RomFileName = "f2_4.bin";
                // Replacing blank content with these types sets the mode flag that connect()
                // cleared.
                if (firmwareType == 1) {
                    this.options.setModeFlag(true);
                }
                break;
            case 6:
                newModeFirmware = 'A';
                RomFileName = "f2_5.bin";
                break;
            case 7:
                newModeFirmware = 'E';
                RomFileName = "f3_1.bin";
                if (firmwareType == 1) {
                    this.options.setModeFlag(true);
                }
                break;
            case 8:
                newModeFirmware = 'G';
                RomFileName = "f2_6.bin";
                if (firmwareType == 1) {
                    this.options.setModeFlag(true);
                }
                break;
            case 9:
                newModeFirmware = 'F';
                RomFileName = "f3_2.bin";
                if (firmwareType == 1) {
                    this.options.setModeFlag(true);
                }
                break;
        }
        if (altVariant) {
            // Adding 2 turns each base letter into its alternate form ('J'->'L', 'M'->'O',
            // 'S'->'U', 'A'->'C', 'B'->'D'). These are the same pairs that connect() decodes.
            newModeFirmware = (byte) (newModeFirmware + 2);
        }
        if (RomFileName == null) {
            log("Can not find data for upgrade.");
            throw new StLinkException(52L);
        }


        //Analyze firmware
        romsize = 0;
        // The first pass only counts bytes to get romsize. The resource is then reopened so
        // writeStream starts from its first byte. A read error leaves bytedata at -1 and is
        // treated as end of data.
        try {
            file = new BufferedInputStream(this.getClass().getResourceAsStream(RomFileName));
            int bytedata;
            do {
                bytedata = -1;
                try {
                    bytedata = file.read();
                } catch (IOException ex) {
                    log("Failure opening file "+RomFileName + ": " + ex.getMessage());
                }

                if (bytedata != -1) {
                    romsize++;
                } else {
                    file.close();
                    file = new BufferedInputStream(this.getClass().getResourceAsStream(RomFileName));
                    break;
                }
            } while (bytedata != -1);
        } catch (IOException ex) {
            log("Failure getting firmware data");
        }

        // An empty or unreadable resource stops the upgrade before any flash write.
        if (romsize == 0) {
            closeStream(file);
            throw new StLinkException(52L);
         }
        
        long topFlash = 0;
        // topFlash equals the offset of the image start (0x08020000 or 0x08004000), so the size
        // check excludes everything below it.
        if(session.getMicroSize()>= 3)
             topFlash = 0x20000; //128k
        else topFlash = 0x4000; //16k 
        
        // Bytes available for the image are (flashSize-1) KiB minus the region below the image
        // start minus the reserved bytes. Example: 64 KiB and micro size 2 without flag bit 1
        // gives 63*1024-16384 = 48128 bytes. delta is how far romsize exceeds that limit.
        if (romsize > ((flashSize -1)* 1024) -topFlash - reservedBytes) {
            long delta = romsize - (flashSize - 1) * 1024 + topFlash + reservedBytes;
            log("The up-to-date firmware is too big for this board (" + delta + " bytes in excess). Can't update.");
            closeStream(file);
            throw new StLinkException(52L);
            }

        upgrading = true;

        // This is the number of 3072-byte chunks, rounded up (romsize 7000 gives 3). Three extra
        // steps cover the two 16-byte marker writes and the info block write. Two more are
        // reserved for the V1 image.
        lastsize = (int) ((romsize == 0) ? 0 : (1 + ((romsize - 1) / 3072)));
        listener.setProgressMax(lastsize + 3 + (usbV1? 2 : 0));

        initial = new byte[1024];  
        for (int i= 0; i<1024; i++){
            initial[i] = (byte) 0xFF;
         }

        long addrflash;
        if(session.getMicroSize()>=3){
            addrflash = 0x0800800C;
        }
        else{
            // flashSize is in KiB; shifting by 10 gives bytes, and the address is the last word of
            // flash. Example: 64 KiB gives 0x0800FFFC, so the 16-byte write at addrflash-12 starts
            // at 0x0800FFF0.
            addrflash = (0x08000000 + (flashSize << 10) - 4);
        }
    
        try {
                    // The 16 bytes ending at addrflash+4 are first reset to 0xFF. They only get
                    // their final word after the image and the info block have been written, so a
                    // run that stops midway leaves them blank.
                    session.writeFirmware(addrflash-12,initial,16 ,true);
                    listener.incrementProgress(); 
        
                    if(session.getMicroSize()>=3){
                        long offset1 = 0x08020000; // flash address + 128k
                        session.eraseSectors(offset1, romsize);
                        
                        writeStream(file, romsize, offset1, 0x0C00);
                    }   
                    else{
                        long offset1 = 0x08004000; // flash address + 16k
                        writeStream(file, romsize, offset1,  0x0C00);
                    }
                    if (usbV1) {
                        writeBlock(FirmwareData.imageBytes, 0x0800D000, 0x0c00);
                    }
        } catch (StLinkException e) {
                    // Write failures are logged and rethrown with upgrading cleared and the file
                    // closed.
                    log("Upgrade Error, Please try again.");   
                    upgrading = false;
                    closeStream(file);
                    throw e;
         }
                    if (file != null) {
                        try {
                            file.close();
                        } catch (IOException ex) {
                            log("Failure closing file: " + ex.getMessage() );
                            upgrading = false;
                            return;
                        }
                    }

        //Fill initial block
        byte[] key = new byte[16];
        FirmwareCipher.makeKey("What are you doing", key);      
        FirmwareCipher.decrypt(session.uidBytes,initial, key, session.uidBytes.length);
          
        // Offset 0x20 holds the firmware mode letter and the last 8 bytes (0x3f8..0x3ff) hold the
        // version bytes. Both overwrite whatever the decrypted info block put there.
        initial[0x20] = newModeFirmware;
        initial[0x3f8] = versionBytes[0];
        initial[0x3f9] = versionBytes[1];
        initial[0x3fa] = versionBytes[2];
        initial[0x3fb] = versionBytes[3];
        initial[0x3fc] = versionBytes[4];
        initial[0x3fd] = versionBytes[5];
        initial[0x3fe] = versionBytes[6];
        initial[0x3ff] = versionBytes[7];
        
        try {
            options.readFrom(session);
        } catch (StLinkException ex) {
            log("Error getting previous values of parameters (USB max current, volume name).");
            upgrading = false;
            throw ex;
        }
        // This is the inverse of modeFromOptionByte for modes 2, 3 and 4. Modes 0 and 1 both
        // become 0xff, which reads back as mode 1.
        switch (mscMode) {
            //pack the msc mode to mode...
            case 2:
                mode = 86;
                break;
            case 3:
                mode = 77;
                break;
            case 4:
                mode = 87;
                break;
            default:
                mode = 0xff;
                break;
        }
        
        
        options.setMscOption((byte)mode);
        
        
        //Copy the device options and volume name into the block
        byte [] data = options.buildPacket();
                    // The config bytes start at offset 48, so data.length must not exceed 976.
                    // Otherwise the block would overrun its 1024 bytes.
                    for (int i = 0; i < data.length ; i++) {
                      initial[48 + i] = data[i];
                    }
                    
               
        long addr;  
        if(session.getMicroSize()>= 3) addr = 0x08010000; 
        else addr = 0x08003C00;
        
        try {
         
            session.writeFirmware(addr,initial, 1024, true);
            
        } catch (StLinkException e) {
            log("Upgrade Error, Please try again.");
            upgrading = false;
            throw e;
            }
        
        listener.incrementProgress();

        // The legacy copy at 0x0801F800 always carries the alternate (+2) letter. newModeFirmware
        // already has it when altVariant is set.
        if (legacyLayout && session.getMicroSize()<3) {
                if (altVariant) {
                    initial[0x20] = newModeFirmware;
                } else {
                    initial[0x20] = (byte) (newModeFirmware + 2);
                }
                
                try {
                    session.writeFirmware( 0x0801F800, initial, 1024, true);
                
                    session.erasePages(0x0801F400, 1L);
                } catch (StLinkException e) {
                    upgrading = false;
                    throw e;
                }
            }
         
        //Fill first block
        for (int i = 0; i < 12; i++) {
            initial[i] = (byte) 0xFF;
        }
        
        ByteBuffer buffer = ByteBuffer.wrap(initial);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(12, 0xA50027D3);  
        
        
        try {
            session.writeFirmware(addrflash-12,initial,16 ,true);
        } catch (StLinkException e) {
            log("Upgrade Error, Please try again.");
            upgrading = false;
            throw e;
        }
        
         listener.incrementProgress();
        
     
        upgrading = false;
    }

    /**
     * Release the device and mark the session as closed.
     * @param gentle not used
     * @throws StLinkException if an error happens
     */
    @SneakyThrows
    public void releaseDevice(boolean gentle) {
           // gentle is ignored. opened is cleared even if release throws, and @SneakyThrows lets
           // that StLinkException pass undeclared.
           if (this.session != null && this.session.isConnected()) {
           try { 
                       this.session.exitUpgradeMode(true); 
                       currentVersion = session.getVersion();
           } finally {
                opened = false;
           }
        }
    }
    
     /**
      * Inverse of the mode switch in upgrade(). Any unknown byte maps to 0, which isLoaderMode
      * accepts.
      */
     private static int modeFromOptionByte (byte value) {
        switch (value) {
            case 77: return 3;
            case 86: return 2;
            case 87: return 4;
            case (byte)0xff: return 1;
            default: return 0;
        }
    }
     
     /**
      * All listed PIDs are below 0x8000, so they compare correctly as positive shorts. Every
      * unlisted PID counts as generation 2.
      */
     public static int boardGeneration(short usbPid){       
        if (usbPid == 0x3744) return 1; //generation 1: ST-LINK/V1
        if (usbPid == 0x374D || usbPid == 0x374E || usbPid == 0x374F || usbPid == 0x3753) return 3;
        return 2;
        }
    
    public void setUniqueId (String id) {
        uniqueId = id;
    }

    /**
     * @return the unique ID of the device
     */
    public String getUniqueId () {
        return uniqueId;
    }

    /**
     * @return TRUE if the ST-LInk device is open
     */
    public boolean isOpened () {
        return opened;
    }

    /**
     * @return TRUE if the upgrade is ongoing
     */
    public boolean isUpgrading () {
        return upgrading;
    }

    /**
     * @return TRUE if the dynamic option was enabled on the device
     */
    public boolean isDynamicEnabled () {
        return dynamicEnabled;
    }

    /**
     * Set in-use status (true=in use)
     * @param value
     */
    public void setInUse (boolean value) {
        inUse = value;
    }

    /**
     * Set the display name
     * @param value
     */
    public void setDisplayName (String value) {
        displayName = value;
    }

    @Override
    public String toString() {
        if (inUse) {
            return displayName + " (in use)";
        }
        else {
            return displayName;
        }
    }

    public long setRequestedFirmware(int value) {
        requestedFirmwareType = value;
        // Always returns 0. The value only takes effect at the next upgrade().
        return 0L;
    }
}
