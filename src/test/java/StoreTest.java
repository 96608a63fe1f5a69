import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * RecordStoreBuffer's byte stream over 2048-byte records, lang.dat and the preferences at 2155 in
 * savegame.dat. The MIDlet starts on an earlier run's stores, then waits on the main menu.
 */
public class StoreTest {

    static byte[] savegame;

    @BeforeClass
    public static void startOnAnEarlierRunsStores() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The match bytes are 1 to 7 in turn and never zero, so any byte shifted or zeroed shows.
        for (int i = 0; i < 2155; ++i) {
            out.writeByte(i % 7 + 1);   // a saved match
        }
        out.writeBoolean(false);    // hasSavedMatch, sound, hints, length, level, wins, losses, ties
        out.writeBoolean(false);
        out.writeBoolean(true);
        // 300000 ms is a 5-minute period.
        out.writeInt(300000);
        out.writeInt(1);
        out.writeShort(5);
        out.writeShort(3);
        out.writeShort(0);
        savegame = bytes.toByteArray();
        // The split is at 2048. The second record gets bytes 2048 to 2172: 107 match bytes and 17
        // bytes of preferences (3 booleans, 2 ints, 3 shorts).
        GameHarness.store("savegame.dat", Arrays.copyOf(savegame, 2048), Arrays.copyOfRange(savegame, 2048, 2172));
        GameHarness.store("lang.dat", new byte[] { 4 });
        GameHarness.start();
        assertEquals(4, Basketball.language);
        assertFalse(Basketball.soundOn);
        assertTrue(Basketball.showHelp);
        assertEquals(300000, Basketball.gameTime);
        assertEquals(5, Basketball.wins);
        assertEquals(3, Basketball.losses);
        GameHarness.waitForScreen(0, 1000);
        for (int splash = 0; splash < 3; ++splash) {
            GameHarness.press(GameHarness.FIRE);
        }
        GameHarness.waitForScreen(3, 1000);
    }

    /**
     * Mode 0 counts from the start, 1 from the current position, and 2 back from the end. After
     * reading to 2060, (1, 100) lands on 2160, and (2, 10) lands on 4990.
     */
    static byte[] read(int mode, int offset, int n) {
        byte[] b = new byte[n];
        RecordStoreBuffer.seek(mode, offset);
        assertEquals(n, RecordStoreBuffer.read(b, n));
        return b;
    }

    @Test
    public void bufferPagesAStreamOverRecords() throws Exception {
        byte[] data = new byte[5000];
        for (int i = 0; i < data.length; ++i) {
            data[i] = (byte) (i * 31);
        }
        assertTrue(RecordStoreBuffer.open("paging.dat", true));
        assertEquals(5000, RecordStoreBuffer.write(data, 5000));
        // 5000 bytes need 2048 + 2048 + 904, which is three records.
        assertEquals(3, RecordStoreBuffer.store.getNumRecords());
        RecordStoreBuffer.close();

        assertTrue(RecordStoreBuffer.open("paging.dat", false));
        assertArrayEquals(data, read(0, 0, 5000));
        assertArrayEquals(Arrays.copyOfRange(data, 2040, 2060), read(0, 2040, 20));
        assertArrayEquals(Arrays.copyOfRange(data, 2160, 2170), read(1, 100, 10));
        assertArrayEquals(Arrays.copyOfRange(data, 4990, 5000), read(2, 10, 10));
        // A seek past the rest of a record, or back from the end past the last record, lands on
        // the byte asked for; a read stops at the end of the last record's own bytes.
        RecordStoreBuffer.seek(0, 2170);
        assertArrayEquals(Arrays.copyOfRange(data, 4170, 4180), read(1, 2000, 10));
        assertArrayEquals(Arrays.copyOfRange(data, 4090, 4100), read(2, 910, 10));
        RecordStoreBuffer.seek(0, 4990);
        // Only 10 bytes are left after 4990, so 10 come back, not 20.
        assertEquals(10, RecordStoreBuffer.read(new byte[20], 20));
        // A write inside a record keeps the bytes around it.
        RecordStoreBuffer.seek(0, 2155);
        // These 17 bytes have the place and size of the preferences.
        assertEquals(17, RecordStoreBuffer.write(new byte[17], 17));
        Arrays.fill(data, 2155, 2172, (byte) 0);
        assertArrayEquals(data, read(0, 0, 5000));
        // Two writes in a row, the first from inside a record across its end, keep every byte.
        byte[] patch = new byte[15];
        Arrays.fill(patch, (byte) 7);
        RecordStoreBuffer.seek(0, 2040);
        // 2040 + 10 crosses the record end at 2048. The second write goes on at 2050.
        assertEquals(10, RecordStoreBuffer.write(patch, 10));
        assertEquals(5, RecordStoreBuffer.write(patch, 5));
        Arrays.fill(data, 2040, 2055, (byte) 7);
        assertArrayEquals(data, read(0, 0, 5000));
        RecordStoreBuffer.close();
        RecordStore.deleteRecordStore("paging.dat");
    }

    static void loadSave() throws Exception {
        Method m = Basketball.class.getDeclaredMethod("loadSave");
        m.setAccessible(true);
        m.invoke(null);
    }

    @Test
    public void preferencesAreWrittenAt2155AndReadBack() throws Exception {
        // An existing record is patched in place: the match before 2155 stays.
        Basketball.soundOn = true;
        Basketball.wins = 6;
        Basketball.saveGame();
        assertTrue(RecordStoreBuffer.open("savegame.dat", false));
        // Bytes 0 to 2154 still hold the match pattern.
        assertArrayEquals(Arrays.copyOf(savegame, 2155), read(0, 0, 2155));
        RecordStoreBuffer.close();
        Basketball.soundOn = false;
        Basketball.wins = 0;
        loadSave();
        assertTrue(Basketball.soundOn);
        assertEquals(6, Basketball.wins);

        // A new record, as on a first run.
        RecordStore.deleteRecordStore("savegame.dat");
        Basketball.showHelp = false;
        Basketball.saveGame();
        Basketball.showHelp = true;
        Basketball.gameTime = 0;
        Basketball.wins = 0;
        loadSave();
        assertFalse(Basketball.showHelp);
        // 300000 is the length that saveGame wrote from the start-up preferences.
        assertEquals(300000, Basketball.gameTime);
        assertEquals(6, Basketball.wins);
    }

    @Test
    public void languageIsTheFirstByteOfLangDat() throws Exception {
        Basketball.language = 2;
        Basketball.saveLanguage();
        RecordStore rs = RecordStore.openRecordStore("lang.dat", false);
        assertEquals(2, rs.getRecord(1)[0]);
        rs.closeRecordStore();
        Basketball.language = 0;
        Basketball.loadLanguage();
        assertEquals(2, Basketball.language);
        assertTrue(Basketball.hasLangFile);
        // Without the record the language stays and the game is to ask for one.
        RecordStore.deleteRecordStore("lang.dat");
        Basketball.loadLanguage();
        assertEquals(2, Basketball.language);
        assertFalse(Basketball.hasLangFile);
        assertTrue(Basketball.langError);
    }
}
