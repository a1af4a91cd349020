package com.calnozo.wirelessusg4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.mimero.measurekit.USMarkView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import app.model.AppSettings;
import app.record.DicomRecord;
import app.record.RecordDao;
import settings.SettingsStore;
import ultrasound.PreferenceStore;

/** The process start as the manifest names it: Robolectric runs MyApplication.onCreate first. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class MyApplicationTest {

    @Test
    public void onCreateLeavesStorageSettingsRecordsAndMarksReady() throws Exception {
        File storage = new File(MyApplication.getStorageDir());
        assertTrue(storage.isDirectory());
        assertEquals("WirelessKUS", storage.getName());

        // the settings: key/value and exam type, and the preferences beside them
        SettingsStore.getInstance(null).setExamType("SL-3 0001", "cardiac");
        assertEquals("cardiac", SettingsStore.getInstance(null).getString("SL-3 0001"));
        assertNotNull(PreferenceStore.getInstance(null));
        AppSettings.setSoundEnabled(false);
        assertEquals(false, AppSettings.isSoundEnabled());

        // the record store
        DicomRecord record = new DicomRecord();
        record.code = "P1";
        record.owner = RecordDao.getOwner();
        RecordDao.getInstance(null).insert(record);
        assertEquals("P1", RecordDao.getInstance(null).getAll().get(0).code);

        // a point is 1/72 inch, a dip 1/160
        assertEquals(MyApplication.getDensity() * 160 / 72, MyApplication.getPtToPx(), 0.01f);

        // the marks are decoded off the main thread and handed to USMarkView at its end
        long end = System.currentTimeMillis() + 10000;
        while (USMarkView.highlightMarks == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertNotNull(USMarkView.normalMarks);
        assertNotNull(USMarkView.highlightMarks);
        for (int i = 0; i < 5; i++) {
            Bitmap normal = USMarkView.normalMarks[i];
            assertNotNull(normal);
            assertNotNull(USMarkView.highlightMarks[i]);
            assertEquals(24, normal.getWidth());
        }
    }
}
