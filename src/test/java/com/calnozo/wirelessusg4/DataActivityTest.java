package com.calnozo.wirelessusg4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.Switch;
import android.widget.TextView;

import com.calnozo.wirelessusg4.list.SwipeListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import app.dicom.BitmapUtil;
import app.record.DicomRecord;
import app.record.RecordDao;

/** The saved records screen over records saved as the scanning screen saves an image. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DataActivityTest {

    @Before
    public void setUp() {
        RecordDao.getInstance(null).deleteAll();
    }

    /** As MainActivity.saveDicom saves one: the picture in the app's folder, its record in the store. */
    private DicomRecord saveImage(String name, int color) {
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        DicomRecord record = new DicomRecord();
        record.code = "P01";
        record.name = name;
        record.createdAt = "" + System.currentTimeMillis();
        record.imagePath = BitmapUtil.saveImage(RuntimeEnvironment.getApplication(), picture, "P01_" + name);
        record.owner = RecordDao.getOwner();
        record.thumbnail = BitmapUtil.toBytes(picture);
        RecordDao.getInstance(null).insert(record);
        return record;
    }

    /** The screen as it opens: onResume shows the list of records after 500 ms. */
    private DataActivity open() {
        DataActivity activity = Robolectric.buildActivity(DataActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(activity.popupWindow.isShowing());
        return activity;
    }

    private static ListAdapter list(DataActivity activity) {
        return ((SwipeListView) activity.popupView.findViewById(AppResources.ViewIds.data_list)).getAdapter();
    }

    private static View row(DataActivity activity, int position) {
        return list(activity).getView(position, null, null);
    }

    @Test
    public void savedImageIsListedOpenedSharedAndDeletedWithItsFile() {
        DicomRecord older = saveImage("ANNA", Color.RED);
        DicomRecord newer = saveImage("BO", Color.BLUE);
        DataActivity activity = open();

        // newest first, with its name, kind and thumbnail
        assertEquals(2, list(activity).getCount());
        View row = row(activity, 0);
        assertEquals("BO", ((TextView) row.findViewById(AppResources.ViewIds.item_name)).getText().toString());
        assertEquals(activity.getString(AppResources.StringIds.image),
                ((TextView) row.findViewById(AppResources.ViewIds.item_type)).getText().toString());
        assertEquals(40, ((BitmapDrawable) ((ImageView) row.findViewById(AppResources.ViewIds.item_thumbnail)).getDrawable()).getBitmap().getWidth());

        // open: the picture fills the large view
        row.findViewById(AppResources.ViewIds.menu_open).performClick();
        assertEquals(View.VISIBLE, activity.matrixView.getVisibility());
        Bitmap shown = ((BitmapDrawable) activity.matrixView.getDrawable()).getBitmap();
        int pixel = shown.getPixel(20, 15);
        assertTrue(Color.blue(pixel) > 240 && Color.red(pixel) < 16);

        // share: the file goes to the chooser
        row.findViewById(AppResources.ViewIds.menu_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse(newer.imagePath), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // delete, with the switch that deletes the file too
        row.findViewById(AppResources.ViewIds.menu_delete).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Switch) dialog.findViewById(AppResources.ViewIds.switch_delete_file)).setChecked(true);
        dialog.findViewById(AppResources.ViewIds.dialog_confirm).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, list(activity).getCount());
        assertEquals("ANNA", ((TextView) row(activity, 0).findViewById(AppResources.ViewIds.item_name)).getText().toString());
        assertEquals(1, RecordDao.getInstance(null).getAll().size());
        assertFalse(new File(newer.imagePath).exists());
        assertTrue(new File(older.imagePath).exists());
    }

    @Test
    public void recordOfAGoneFileIsDroppedOnOpenAndDeleteAllKeepsFilesWithoutTheSwitch() {
        DicomRecord kept = saveImage("ANNA", Color.RED);
        DicomRecord gone = saveImage("BO", Color.BLUE);
        new File(gone.imagePath).delete();
        DataActivity activity = open();

        row(activity, 0).findViewById(AppResources.ViewIds.menu_open).performClick();
        assertEquals(1, list(activity).getCount());
        assertEquals(1, RecordDao.getInstance(null).getAll().size());
        assertTrue(ShadowToast.getTextOfLatestToast() != null);

        activity.popupView.findViewById(AppResources.ViewIds.btn_clear_all).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(AppResources.StringIds.delete_all_title),
                ((TextView) dialog.findViewById(AppResources.ViewIds.dialog_title)).getText().toString());
        dialog.findViewById(AppResources.ViewIds.dialog_confirm).performClick();
        assertEquals(0, list(activity).getCount());
        assertTrue(RecordDao.getInstance(null).getAll().isEmpty());
        assertTrue(new File(kept.imagePath).exists());
    }
}
