/*
 * Runs an ST-Link firmware upgrade over the connection inherited from StLinkConnection: each
 * operation fills the shared request command block, points it at a reply or payload buffer and
 * executes it on the open handle. enterUpgradeMode switches the probe into upgrade mode and
 * reopens it by unique ID once it re-enumerates. readDeviceInfo must run before any data is
 * written, because it derives the session key that sendPacket uses to encrypt data packets.
 * writeFirmware optionally erases sectors (stlinkVersion 3 and up) or 1024-byte pages, then sends
 * one address command and one encrypted data block per chunk, checking flash status between steps.
 * exitUpgradeMode leaves upgrade mode and, for a reboot, waits for the probe to come back and
 * reopens it.
 */
package com.st.stlinkupgrade.core;

import com.st.stlinkinterface.NativeDriver;
import com.st.stlinkinterface.StLinkConnection;
import com.st.stlinkinterface.StLinkException;
import com.st.stlinkinterface.jni.STLinkDevInfo;
import com.st.stlinkinterface.jni.STLinkUSBDriverJni;
import lombok.SneakyThrows;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpgradeSession extends StLinkConnection{

    /**
     * Derived in readDeviceInfo by encrypting uidBytes, then used by sendPacket for every packet
     * with sequence number 2 or higher; it stays all zero until readDeviceInfo has run.
     */
    private byte[] sessionKey = new byte[16];
    protected byte[] uidBytes = new byte[16];
    /**
     * Both key arrays are filled once in the constructor; readDeviceInfo picks legacyKey below
     * stlinkVersion 3 and currentKey otherwise.
     */
    private byte[] legacyKey = new byte[16];
    private byte[] currentKey = new byte[16];
    private int flashSize = 0;
    private int chipId = 0;
    protected byte firmwareMode = 0;
    /**
     * flashStatus, errorFlag and waitTime are overwritten by each readStatus call, so they
     * describe only the most recent status reply.
     */
    private byte flashStatus = 0;
    private byte errorFlag = 0;
    private int waitTime = 0;
    /**
     * Holds only the low 24 bits of the word read by readFlags.
     */
    private int flags = 0;

    public UpgradeSession(NativeDriver driver){
        super(driver);
        FirmwareCipher.makeKey("KEY_PLACEHOLDER1", legacyKey);
        FirmwareCipher.makeKey("KEY_PLACEHOLDER2", currentKey);
    }

    protected final int getFlashSize(){ return this.flashSize; }

    protected final int getChipId(){ return this.chipId; }

    /**
     * Needs stlinkVersion 2 or higher (error 24 otherwise) and asks for a 45-byte reply, which is
     * written into data.
     */
    protected final void readOptionBlock(byte[] data, int size) throws StLinkException {
        if (this.stlinkVersion < 2) {
            throw new StLinkException(24L);
        }

        this.request.m_cmd[0] = -13;
        this.request.m_cmd[1] = 9;
        this.request.m_cmd[2] = 45;

        for (int i = 3; i < 16; i++) {
            this.request.m_cmd[i] = 0;
        }

        this.request.m_accessType = STLinkUSBDriverJni.READ_ACCESS;
        this.request.m_data = data;
        this.request.m_dataLength = 45;
        this.execute(this.handle, this.timeout);
    }
    /**
     * Same version check as readOptionBlock; the 16-byte reply is read, and only its first four
     * bytes are used.
     */
    protected final void readFlags() throws  StLinkException {
        byte[] reply = new byte[16];
        if (this.stlinkVersion < 2) {
            throw new StLinkException(24L);
        }

        this.request.m_cmd[0] = -13;
        this.request.m_cmd[1] = 10;

        for (int i = 2; i < 16; i++) {
            this.request.m_cmd[i] = 0;
        }

        this.request.m_accessType = STLinkUSBDriverJni.READ_ACCESS;
        this.request.m_data = reply;
        this.request.m_dataLength = 16;
        this.execute(this.handle, this.timeout);
        // Little-endian, so reply bytes 01 02 03 04 give 0x04030201, which the mask below cuts to
        // 0x030201.
        int word = ByteBuffer.wrap(reply).order(ByteOrder.LITTLE_ENDIAN).getInt(0);

        this.flags = word & 16777215;
    }
    public final int getFlags() { return this.flags; }

    public final boolean isInDfuMode(){
        return this.deviceState == 0;
    }

    /**
     * An interrupt ends the wait early and is logged rather than thrown, so callers carry on as if
     * the full delay had passed.
     */
    private static void sleepMs(final long delay){
        try {
            Thread.sleep(delay);
        } catch (InterruptedException ex) {
            Logger.getLogger(UpgradeSession.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Closes the current handle first, so when this throws the session is left closed; callers
     * retry on error 4, which is the "device not found" case.
     */
    private void reconnectTo(final String serialNumber) throws StLinkException {
        this.close();

        // Perform device enumeration
        long ndevices;
        // A count of -1 gives error 29 and a count of 0 gives error 4, so the loop below only runs
        // when at least one probe was enumerated.
        if ((ndevices = this.driver.enumerate(0)) == -1L) {
            throw new StLinkException(29L);
        } else if (ndevices == 0L) {
            throw new StLinkException(4L);
        }

        // Look for the device with the same unique ID and open it
        STLinkDevInfo devinfo = new STLinkDevInfo();
        // The first device whose unique ID equals serialNumber is opened; if none matches, the
        // method throws 4 so that the retry loops in the callers try again.
        for (int i = 0; i < ndevices; i++) {
            this.driver.getDeviceInfo(this.products, i, devinfo);
            if (devinfo.m_enumUniqueID.equals(serialNumber)) {
                this.openDevice(this.products, i, false);
                return;
            }
        }

        throw new StLinkException(4L);
    }

    /**
     * Lombok's SneakyThrows lets the checked StLinkException escape even though the method does
     * not declare it.
     */
    @SneakyThrows
    protected final void enterUpgradeMode() {
        // Reads the current mode, switches the ST-Link into upgrade mode and reconnects to it.
        byte[] stlink_userdata_version = new byte[2];

        this.request.m_cmd[0] = -7;
        this.request.m_cmd[1] = 0;

        for (int i = 2; i < 16; i++) {
            this.request.m_cmd[i] = 0;
        }

        this.request.m_accessType = STLinkUSBDriverJni.READ_ACCESS;
        this.request.m_data = stlink_userdata_version;
        this.request.m_dataLength = 2;
        try {
            this.execute(this.handle, this.timeout);
        } catch (StLinkException e) {
            throw new StLinkException(50L);
        }
        // Builds a signed 16-bit value from the little-endian reply, so bytes 80 00 give 128 and
        // bytes 21 00 give 33.
        int ret = (short) ((stlink_userdata_version[1] << 8 & '\uff00') + (stlink_userdata_version[0] & 255));
        // Only a reply of 128 leads to the switch; the same request is reused with subcommand 1
        // and no data phase.
        if (ret == 128) {
            this.request.m_cmd[1] = 1;
            this.request.m_dataLength = 0;
            // The unique ID is read before the handle is closed, because reconnectTo needs it to
            // find the probe after it re-enumerates.
            String serialNum = this.deviceInfo.m_enumUniqueID;
            this.driver.sendCommand(this.handle, this.request, this.timeout);

            // Specialized reconnection with timeout for re-enumeration
            this.close();
            // Waits 1.5 s, then makes up to 50 attempts spaced 300 ms apart, which is about 16.5 s
            // in total before the loop gives up.
            final long TIMEOUT = 1500L;
            sleepMs(TIMEOUT);
            boolean failed = true;

            for (int retries = 0; failed && retries < 50; ++retries) {
                sleepMs(300L); // wait 0.3 sec
                try {
                    this.reconnectTo(serialNum);
                    failed = false;
                } catch (StLinkException e) {
                    // Only "device not found" is retried, any other error is rethrown
                    if (e.getErrorCode() != 4L) {
                        throw e;
                    }
                }
            }
            return;
        }
        // A reply of 33 is reported as error 51; any other value, or a failed read, is reported as
        // error 50.
        if (ret == 33) {
            throw new StLinkException(51L);
        }

        throw new StLinkException(50L);
    }

    /**
     * The checksum is the plain sum of the unencrypted bytes, and only its low 16 bits are sent;
     * for example, bytes 0x21, 0x00, 0x04, 0x00, 0x08 give 0x002D.
     */
    private void sendPacket(int seq, int length, byte[] data) throws  StLinkException {
        if (!this.isConnected()) {
            throw new StLinkException(4L);
        }

        long chksum = 0;
        byte[] encryptedPkt;
        int i;
        for (i = 0; i < length; ++i) {
            chksum += data[i] & 0xff;
        }
        // Packets from sequence number 2 on are encrypted
        if (seq >= 2) {
            // Encrypted packets must be at least 16 bytes long, otherwise error 20 is raised, so
            // data blocks shorter than that cannot be sent with a sequence number of 2 or higher.
            encryptedPkt = new byte[length];

            if (length < 16) {
                throw new StLinkException(20L);
            }
            FirmwareCipher.encrypt(data, encryptedPkt, this.sessionKey, length);
        } else {
            encryptedPkt = data;
        }
        // Header layout: bytes 2-3 hold the little-endian sequence number, bytes 4-5 the checksum
        // and bytes 6-7 the length, and the rest is zero.
        this.request.m_cmd[0] = -13;
        this.request.m_cmd[1] = 1;
        this.request.m_cmd[2] = (byte) (seq & 255);
        this.request.m_cmd[3] = (byte) (seq >> 8 & 255);
        this.request.m_cmd[4] = (byte) (chksum & 255L);
        this.request.m_cmd[5] = (byte) (chksum >> 8 & 255L);
        this.request.m_cmd[6] = (byte) (length & 255);
        this.request.m_cmd[7] = (byte) (length >> 8 & 255);

        for (i = 8; i < 16; i++) {
            this.request.m_cmd[i] = 0;
        }

        this.request.m_accessType = 0;
        this.request.m_data = encryptedPkt;
        this.request.m_dataLength = length;
        this.execute(this.handle, this.timeout);
    }

    /**
     * Fills flashSize, chipId, firmwareMode and uidBytes from a 20-byte reply and derives
     * sessionKey, so it must run before writeFirmware sends any encrypted block.
     */
    protected final void readDeviceInfo() throws StLinkException {
        if (!this.isConnected()) {
            throw new StLinkException(4L);
        }
        this.request.m_cmd[0] = -13;
        this.request.m_cmd[1] = 8;

        for (int i = 2; i < 16; i++) {
            this.request.m_cmd[i] = 0;
        }

        this.request.m_accessType = STLinkUSBDriverJni.READ_ACCESS;
        byte[] packet = new byte[20];
        this.request.m_data = packet;
        this.request.m_dataLength = 20;
        try {
            this.execute(this.handle, this.timeout);
        } catch (StLinkException e) {
            // Error 3 is swallowed only when stlinkVersion is 0, and the fields below are then
            // parsed from whatever the buffer holds.
            if (this.stlinkVersion != 0 || e.getErrorCode() != 3L) {
                throw e;
            }
        }
        // Little-endian 16 bits, so bytes 00 02 give 512; chipId is read only from stlinkVersion 3
        // on, which also keeps addressToSector on the 0x4000 sector size for older probes.
        this.flashSize = (packet[0] & 255) | (packet[1] << 8 & '\uff00');
        if (this.stlinkVersion >= 3) {
            this.chipId = (packet[2] & 255) | (packet[3] << 8 & '\uff00');
        } else {
            this.chipId = 0;
        }
        this.firmwareMode = packet[4];
        // The UID is reply bytes 0-3 followed by bytes 8-19, giving 16 bytes that are then
        // encrypted to form the session key.
        System.arraycopy(packet, 0x00, this.uidBytes, 0x00, 0x04);
        System.arraycopy(packet, 0x08, this.uidBytes, 0x04, 0x0C);

        if (this.stlinkVersion < 3)
            FirmwareCipher.encrypt(this.uidBytes, this.sessionKey, this.legacyKey, 16);
        else
            FirmwareCipher.encrypt(this.uidBytes, this.sessionKey, this.currentKey, 16);

    }

    private void readStatus() throws StLinkException {
        if (!this.isConnected()) {
            throw new StLinkException(4L);
        }

        this.request.m_cmd[0] = -13;
        this.request.m_cmd[1] = 3;

        for (int i = 2; i < 16; i++) {
            this.request.m_cmd[i] = 0;
        }
        // Byte 6 carries the expected reply length of 6.
        this.request.m_cmd[6] = 6;
        this.request.m_accessType = STLinkUSBDriverJni.READ_ACCESS;
        byte[] packet = new byte[6];
        this.request.m_data = packet;
        this.request.m_dataLength = 6;
        this.execute(this.handle, this.timeout);

        this.flashStatus = packet[4];
        this.errorFlag = packet[0];
        // Bytes 1-3 form a 24-bit little-endian delay, so 0x10 0x27 0x00 gives 10000 ms.
        this.waitTime = (packet[3] << 16 & 16711680) | (packet[2] << 8 & '\uff00') | (packet[1] & 255);

    }


    /**
     * Requires a clean status with flashStatus 4, otherwise error 52; after sleeping the reported
     * delay it reads the status again, so callers test the final flashStatus, which they expect to
     * be 5.
     */
    private void waitReady() throws StLinkException {
        this.readStatus();
        if (this.errorFlag != 0 || this.flashStatus != 4) {
            throw new StLinkException(52L);
        } else {
            // A reported wait time of zero still waits 1 ms
            if (this.waitTime == 0) {
                this.waitTime = 1;
            }

            sleepMs(this.waitTime);
            this.readStatus();
        }
    }

    /**
     * Used to reset a flash status that is not idle before erasing or writing; it sends no data
     * and expects none back.
     */
    private void clearStatus() throws StLinkException {
        if (!this.isConnected()) {
            throw new StLinkException(4L);
        }

        this.request.m_cmd[0] = -13;
        this.request.m_cmd[1] = 6;

        for (int i = 2; i < 16; i++) {
            this.request.m_cmd[i] = 0;
        }

        this.request.m_accessType = STLinkUSBDriverJni.READ_ACCESS;
        this.request.m_data = null;
        this.request.m_dataLength = 0;
        this.execute(this.handle, this.timeout);
    }

    /**
     * With forReboot false the session is simply left closed; with true it blocks until the probe
     * is reopened or error 4 is thrown.
     */
    @SneakyThrows
    protected final void exitUpgradeMode(boolean forReboot) {
        if (!this.isConnected()) {
            throw new StLinkException(4L);
        }
        String serialNumber = this.deviceInfo.m_enumUniqueID;
        this.request.m_cmd[0] = -13;
        this.request.m_cmd[1] = 7;

        for (int i = 2; i < 16; i++) {
            this.request.m_cmd[i] = 0;
        }

        this.request.m_accessType = STLinkUSBDriverJni.READ_ACCESS;
        this.request.m_data = null;
        this.request.m_dataLength = 0;
        try {
            this.execute(this.handle, this.timeout);
        } catch (StLinkException e) {
            // Ignore USB communication lost due to reset. Will handle that by rediscovering the
            // device.
            if (3L != e.getErrorCode()) {
                throw e;
            }

            this.log("Ignore USB com lost due to reset when exiting upgrade mode.");
        }
        // Closing is needed even after a lost connection, so that reconnectTo starts from a
        // released handle.
        this.close();
        if (forReboot) {
            boolean failed = true;
            final long TIMEOUT = 1500L;

            while (failed) {
                sleepMs(TIMEOUT);

                // Re-discover the device with the same unique ID after the reset

                final long RECONNECT_TIMEOUT = 300L;
                failed = true;

                // Each round waits 1.5 s and then makes up to 20 attempts 300 ms apart; after a
                // success the outer loop ends, and after 20 misses the method throws 4.
                for (int retries = 0; failed && retries < 20; ++retries) {
                    sleepMs(RECONNECT_TIMEOUT); // Wait 300 millis
                    try {
                        this.reconnectTo(serialNumber);
                        failed = false;
                    } catch (StLinkException e) {
                        // Only "device not found" is retried, any other error is rethrown
                        if (e.getErrorCode() != 4L) {
                            throw e;
                        }
                    }
                }

                if (failed) {
                    throw new StLinkException(4L);
                }
            }
        }
    }

    /**
     * The mapping covers 4 small sectors, 1 sector of 4 small ones and then large sectors of 8
     * small ones, starting at 0x8000000.
     */
    private long addressToSector(final long address) throws StLinkException
    {
        long flashSectorSize;
        // Chip ID 1097 doubles the small sector size to 0x8000; with 0x4000 the valid range is
        // 0x8000000 up to but not including 0x8080000.
        if(this.chipId == 1097) {
            flashSectorSize = 0x8000;
        }
        else{
            flashSectorSize = 0x4000;
        }
        final long mem_sectsize = 8 * flashSectorSize;
        final long addr = 0x8000000;
        final long end = addr + (mem_sectsize << 2);

        // Example with 0x4000 sectors: 0x8004000 gives sector 1, 0x8010000 gives 4, and 0x8024000
        // gives 4 + 0x24000/0x20000 = 5; addresses outside the range throw 52.
        if(address >= addr && address < end) {
            long sector;
            long rel_addr = address - addr;
            if (rel_addr >= mem_sectsize) {
                sector = 4 + (rel_addr / mem_sectsize);
            } else if (rel_addr >= (flashSectorSize << 2)) {
                sector = 4;
            } else {
                sector = (rel_addr / flashSectorSize);
            }
            return sector;
        }
        else {
            throw new StLinkException(52L);
        }
    }

    protected final void eraseSectors(long address, long length) throws StLinkException {

        // The first and last byte of the range are mapped, so address 0x8000000 with length 0x8000
        // erases sectors 0 and 1.
        long sectors[] = {addressToSector(address), addressToSector(address + length -1)};

        // If we are already stuck, we might as well give up right away
        this.readStatus();
        // Accepted idle states are 0, 2 and 5; any other state is cleared once and must then read
        // back as one of them.
        if ((this.flashStatus != 0) && (this.flashStatus != 2) &&
                (this.flashStatus != 5)) {
            this.clearStatus();
        }
        // Re-check if status is available
        this.readStatus();
        if ((this.flashStatus != 0) && (this.flashStatus != 2) &&
                (this.flashStatus != 5)) {
            throw new StLinkException(52L);
        }

        // Request for sector erase
        for (long i = sectors[0]; i <= sectors[1]; i++) {

            byte cmd[] = new byte[5];
            cmd[0] = 66;
            ByteBuffer buf = ByteBuffer.wrap(cmd).order(ByteOrder.LITTLE_ENDIAN);
            // The sector number goes into bytes 1-4 in little-endian order, limited to 24 bits.
            buf.putInt(0x01, (int) i & 0xFFFFFF);
            // Control commands use sequence 0, so they go out unencrypted, which also keeps these
            // 5-byte commands below the 16-byte minimum for encryption.
            this.sendPacket(0, cmd.length, cmd);

            this.waitReady();

            // Check if status is succesful
            if (this.flashStatus != 5) {
                throw new StLinkException(52L);
            }
        }

    }

    protected final void erasePages(long pagestart, long count) throws StLinkException {

        // If we are already stuck, we might as well give up right away
        this.readStatus();
        if ((this.flashStatus != 0) && (this.flashStatus != 2) &&
                (this.flashStatus != 5)) {
            this.clearStatus();
        }
        // Re-check if status is available
        this.readStatus();
        if ((this.flashStatus != 0) && (this.flashStatus != 2) &&
                (this.flashStatus != 5)) {
            throw new StLinkException(52L);
        }

        // One command per 1024-byte page
        for(long i= 0; count-- > 0; i += 1024) {

            // i grows by 1024 for each page and count is decremented each time, so pagestart
            // 0x8000400 with count 2 erases 0x8000400 and 0x8000800; a count of zero or less sends
            // nothing.
            long page = pagestart + i;
            byte cmd[] = new byte[5];
            cmd[0] = 65;
            ByteBuffer buf = ByteBuffer.wrap(cmd).order(ByteOrder.LITTLE_ENDIAN);
            buf.putInt(0x01, (int) page);
            this.sendPacket(0, cmd.length, cmd);

            this.waitReady();

            // Check if status is succesful
            if (this.flashStatus != 5) {
                throw new StLinkException(52L);
            }

        }

    }

    /**
     * The address arithmetic is done on a long, but it is cast to int in the commands, and
     * bytes_written is used as an index into buffer.
     */
    protected final void writeFirmware(long address, byte[] buffer, long length, boolean requireErase) throws StLinkException {

        if (requireErase) {
            if(this.stlinkVersion >= 3) {
                eraseSectors(address, length);
            }
            else {
                // Example: address 0x8000200 with length 1024 gives 1 page, an offset of 512 and a
                // data remainder of 0, so erasing starts at 0x8000000 and covers 2 pages.
                final long FLASH_PAGE_SIZE = 1024L;
                long pages = length / FLASH_PAGE_SIZE;
                long address_page_rem = address % FLASH_PAGE_SIZE;
                long data_rem = length % FLASH_PAGE_SIZE;
                long erase_address = address;

                if (address_page_rem != 0) {
                    // Reposition alignment
                    erase_address = address - address_page_rem;
                    // since address is not page aligned, pages computed will now
                    // have to increase by 1 to accomodate offset
                    ++pages;

                    // Now if only address is not page aligned, and data can still fit into the page, then just
                    // use one page (that we already have)
                    if ((address_page_rem + data_rem) > FLASH_PAGE_SIZE) {
                        // If both are not aligned
                        ++pages; // increase by 1 yet again for new leftover
                    }
                } else {
                    // Only if data is not aligned, increase the page count
                    if (data_rem > address_page_rem) {
                        // In this branch the address offset is 0, so for example length 1500 gives
                        // 1 full page plus one more page for the remaining 476 bytes.
                        ++pages;
                    }
                }
                this.erasePages(erase_address, pages);
            }
        }
        long bytes_written = 0;
        long bytes_remaining = length;
        long addr = address;
        // Data blocks are numbered from 2 upward, so all of them are sent encrypted with
        // sessionKey.
        int block_number = 2;

        while(bytes_remaining > 0) {
            final long FLASH_PAGE_SIZE = 1024L;
            // Example: length 2500 is sent as blocks of 1024, 1024 and 452 bytes with sequence
            // numbers 2, 3 and 4.
            int block_size = (bytes_remaining >= FLASH_PAGE_SIZE) ? (int) FLASH_PAGE_SIZE : (int) bytes_remaining;
            // Before each block the status must be 5; otherwise it is cleared once and must then
            // read 2, or the write stops with error 52.
            this.readStatus();
            if (this.flashStatus != 5) {
                // Clear the status once and re-check it
                this.clearStatus();
                this.readStatus();
                if (this.flashStatus != 2) {
                    throw new StLinkException(52L);
                }
            }

            //construct chunk
            // Send address
            long actual_address = addr + bytes_written;
            byte cmd[] = new byte[5];
            cmd[0] = 33;
            ByteBuffer buf = ByteBuffer.wrap(cmd).order(ByteOrder.LITTLE_ENDIAN);
            // The target address is rebuilt from the start address plus the bytes already written,
            // so each chunk is placed right after the previous one.
            buf.putInt(0x01, (int)actual_address);
            this.sendPacket(0,cmd.length, cmd);

            this.waitReady();
            if (this.flashStatus != 5) {
                throw new StLinkException(52L);
            }

            // Send packet
            byte[] seg = Arrays.copyOfRange(buffer, (int)bytes_written, (int)(bytes_written+block_size));
            this.sendPacket((block_number)++, block_size, seg);

            this.waitReady();
            // A data block counts as written only if the final status is 5 and the error flag is
            // zero; the counters move forward only after this check.
            if ((this.flashStatus != 5) || (this.errorFlag != 0)) {
                throw new StLinkException(52L);
            }
            bytes_written += block_size;
            bytes_remaining -= block_size;
        }

    }
}
