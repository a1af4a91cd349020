package app.record;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The record store, written under the image save's and the video export's names, read as the record list reads it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RecordDaoTest {
    @Before
    public void setUp() {
        RecordDao.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void recordsAreReadBackAndDeleted() {
        RecordDao dao = RecordDao.getInstance(null);
        // as MainActivity.saveDicom writes it; the quote must reach the store as a value
        DicomRecord image = new DicomRecord();
        image.code = "P1001";
        image.name = "O'NEIL^ANNA";
        image.gender = 0;
        image.age = 41;
        image.createdAt = "1765879200000";
        image.imagePath = "/storage/images/P1001_O'NEIL.jpg";
        image.owner = RecordDao.getOwner();
        image.thumbnail = new byte[] { 1, 2, 3 };
        dao.insert(image);
        // as ImageExporter.saveStudy writes it
        DicomRecord video = new DicomRecord();
        video.patientCode = "P1002";
        video.patientName = "CHEN^BO";
        video.gender = 1;
        video.age = 54;
        video.savedAt = "1765879300000";
        video.filePath = "content://media/external/video/media/7";
        video.recordId = RecordDao.generateId();
        video.thumbnail = new byte[] { 4 };
        dao.insert(video);

        List<DicomRecord> all = dao.getAll();
        assertEquals(2, all.size());
        DicomRecord first = all.get(0);
        assertEquals("O'NEIL^ANNA", first.name);
        assertEquals("P1001", first.detail);
        assertEquals(41, first.count);
        assertEquals(0, first.type);
        assertEquals("1765879200000", first.time);
        assertEquals(image.imagePath, first.uri);
        assertEquals("com.calnozo.wirelessusg4", first.owner);
        assertArrayEquals(new byte[] { 1, 2, 3 }, first.thumbnail);
        DicomRecord second = all.get(1);
        assertEquals(video.recordId, second.id);
        assertEquals("CHEN^BO", second.name);
        assertEquals(1, second.type);
        assertEquals("1765879300000", second.time);
        assertEquals(video.filePath, second.uri);

        dao.delete(first.id);
        all = dao.getAll();
        assertEquals(1, all.size());
        assertEquals("CHEN^BO", all.get(0).name);
        dao.deleteAll();
        assertTrue(dao.getAll().isEmpty());
    }
}
