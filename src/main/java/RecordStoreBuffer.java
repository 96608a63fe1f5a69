import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Buffered I/O layer over {@link RecordStore}, treating records as a flat byte
 * stream.
 * Simplifies reading/writing larger files by handling record boundaries
 * automatically.
 */
public final class RecordStoreBuffer {

    /** Underlying MIDP persistent record store. */
    public static RecordStore store;

    /** Index of the RMS record containing the current position. */
    private static int recordIndex;

    /** Byte offset within the current RMS record. */
    private static int recordOffset;

    /** Record size (bytes) for buffered reading/writing. */
    private static int BUF_LEN = 2048;

    /** Size of the record store in bytes, as reported by RecordStore.getSize(). */
    public static int size;

    /**
     * Opens (or creates) a record store for buffered I/O.
     * 
     * @param storeName store name
     * @param create create if missing
     * @return true on success
     */
    public static final boolean open(String storeName, boolean create) {
        try {
            RecordStoreBuffer.store = RecordStore.openRecordStore(storeName, create);
            size = RecordStoreBuffer.store.getSize();
        } catch(RecordStoreException e) {
            return false;
        }
        // The stream starts at record 1 because RMS record IDs begin at 1.
        if (null == RecordStoreBuffer.store) return false;

        recordIndex = 1;
        recordOffset = 0;
        return true;
    }

    /**
     * Closes the record store.
     */
    public static final void close() {
        try {
            if (null != store) store.closeRecordStore();
            store = null;
        } catch (Exception e) {}
    }

    /**
     * Move the buffered stream pointer similar to fseek.
     * @param mode SEEK_SET/SEEK_CUR/SEEK_END
     * @param offsetValue byte offset relative to the origin given by mode
     */
    public static final void seek(int mode, int offsetValue) {
        int numRecords = 0, lastRecordSize = 0;
        try {
            numRecords         = store.getNumRecords();
            lastRecordSize = store.getRecordSize(numRecords);
        } catch(Exception e) {
            return;
        }
        // This is the room left in the current record; a SEEK_CUR that goes past it moves into
        // later records.
        int roomLeft = RecordStoreBuffer.BUF_LEN - recordOffset;

        switch (mode) {
        case 0: // SEEK_SET.
            // Absolute offsets map to a 1-based record and an offset within it, e.g. 5000 gives
            // record 3 at offset 904 with 2048-byte records.
            recordIndex         = 1 + (offsetValue / RecordStoreBuffer.BUF_LEN);
            recordOffset = offsetValue % RecordStoreBuffer.BUF_LEN;
            break;
        case 1: // SEEK_CUR.
            if (offsetValue > roomLeft) {
                recordIndex  += 1 + (offsetValue - roomLeft) / RecordStoreBuffer.BUF_LEN;
                recordOffset = (offsetValue - roomLeft) % RecordStoreBuffer.BUF_LEN;
            } else {
                recordOffset += offsetValue;
            }
            break;
        case 2: // SEEK_END. 
            // When the offset reaches back past the last record, the position is counted backwards
            // across the full-sized records before it.
            if (offsetValue > lastRecordSize) {
                recordIndex  = numRecords - 1 - ((offsetValue - lastRecordSize) / RecordStoreBuffer.BUF_LEN);
                recordOffset = RecordStoreBuffer.BUF_LEN - ((offsetValue - lastRecordSize) % RecordStoreBuffer.BUF_LEN);
            } else {
                recordIndex  = numRecords;
                recordOffset = lastRecordSize - offsetValue;
            }
            break;
        }
        // A position past the reported store size is clamped to the end of the last record.
        if ((recordIndex - 1) * RecordStoreBuffer.BUF_LEN + recordOffset > RecordStoreBuffer.size) {
            recordIndex  = numRecords;
            recordOffset = lastRecordSize;
        }
    }

    /**
     * Writes bytes into the RMS file stream.
     * 
     * @param buffer source buffer
     * @param length number of bytes to write
     * @return bytes actually written
     */
    public static final int write(byte[] buffer, int length) {
        // The buffer is sized beyond BUF_LEN by recordOffset, so copying data in at recordOffset
        // inside an existing record stays within bounds.
        byte[] writeBuffer = new byte[BUF_LEN + recordOffset];
        int bytesWritten           = 0;
        int writeRemaining  = length;
        int numRecords             = 0;
        int copied = 0;

        try {
            numRecords = store.getNumRecords();
        } catch (Exception e) {
            System.out.println("Failed to get num records e = " + e);
            return 0;
        }

        while(writeRemaining > 0) {
            // Past the last record, a new record is appended that holds only the bytes being
            // written.
            if (recordIndex > numRecords) {
                for (copied = 0; copied < BUF_LEN && copied < writeRemaining; copied++)
                    writeBuffer[copied] = buffer[bytesWritten + copied];
                try {
                    store.addRecord(writeBuffer, 0, copied);
                    numRecords++;
                } catch (Exception exception) {
                    System.out.println("Failed in BufferWrite. Exception = " + exception);
                    break;
                }
            } else {
                try {
                    // An existing record is read first so bytes outside the written range keep
                    // their values.
                    store.getRecord(recordIndex, writeBuffer, 0);
                } catch (Exception exception) {
                    System.out.println("Failed to get Record e = " + exception);
                }
                for (copied = 0; recordOffset + copied < BUF_LEN && copied < writeRemaining; copied++)
                    writeBuffer[recordOffset + copied] = buffer[bytesWritten + copied];
                try {
                    // Updated records are always stored at the full BUF_LEN size.
                    store.setRecord(recordIndex, writeBuffer, 0, BUF_LEN);
                } catch(Exception exception) {
                    System.out.println("Failed in BufferWrite. Exception = " + exception);
                    break;
                }
            }
            // The position moves on by the bytes copied, to the next record once this one is full.
            if (recordOffset + copied == BUF_LEN) {
                recordIndex++;
                recordOffset = 0;
            } else {
                recordOffset += copied;
            }
            bytesWritten += copied; 
            writeRemaining -= copied;
        }
        try {
            size = store.getSize(); 
        } catch (Exception exception) {
            System.out.println("Failed in BufferWrite. Exception = " + exception);
        }
        return bytesWritten;
    }

    /**
     * Reads bytes from the RMS stream, continuing into the next record at end-of-record.
     * 
     * @param buffer destination buffer
     * @param length number of bytes to read
     * @return bytes actually read
     */
    public static final int read(byte[] buffer, int length) {
        int bytesRead                   = 0;
        int bytesRemaining       = length;
        byte[] readBuffer         = new byte[BUF_LEN];
        int numRecords            = 0;
        try {
            numRecords = store.getNumRecords();
        } catch(Exception exception) {
            return 0;
        }
        while(bytesRemaining > 0) {
            // Reading past the last record leaves the position at the end of the store and returns
            // a short count.
            if(recordIndex > numRecords) {
                seek(2, 0);
                return bytesRead;
            }
            // Only the record's own bytes are data; a record that can't be read has none.
            int recordLength = 0;
            try {
                recordLength = store.getRecord(recordIndex, readBuffer, 0);
            } catch(Exception exception) {}

            int currentBytesRead = 0;
            while(currentBytesRead + recordOffset < recordLength 
                                && currentBytesRead < bytesRemaining) {
                buffer[bytesRead + currentBytesRead] = readBuffer[recordOffset + currentBytesRead];
                currentBytesRead++;
            }
            // When a record is used up, reading continues at offset 0 of the next record.
            if(currentBytesRead + recordOffset == BUF_LEN) {
                bytesRead += BUF_LEN - recordOffset; 
                bytesRemaining -= currentBytesRead;
                recordIndex++;
                recordOffset = 0;
            } else {
                recordOffset += currentBytesRead;
                bytesRead += currentBytesRead; 
                bytesRemaining -= currentBytesRead;
                // A record that ends short of BUF_LEN ends the stream.
                if (bytesRemaining > 0) return bytesRead;
            }
        }
        return bytesRead;
    }
}
