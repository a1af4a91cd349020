/*
 * Sets up process-wide state when the application starts and exposes it through static fields and
 * getters. onCreate runs in a fixed order. It creates the shared thread pool and records the
 * application context. It then initialises the preference, settings, DICOM and record stores,
 * computes unit-to-pixel factors from the display metrics, prepares the storage folder and detects
 * the screen size. The ten mark bitmaps are decoded on a background thread started at the end,
 * which then hands them to USMarkView, so those fields stay null until that thread finishes. The
 * getters ending in Alt return the same fields as their plain counterparts.
 */
package com.calnozo.wirelessusg4;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.mimero.measurekit.USMarkView;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.record.RecordDao;
import network.DcmRegistry;
import app.dicom.DicomConfig;
import dicom.DicomInitializer;
import app.measure.GraphicItem;
import app.probe.PrinterManager;
import app.measure.MeasureItem;
import app.model.AppSettings;
import settings.SettingsStore;
import ultrasound.PreferenceStore;

public class MyApplication extends Application {
    public static Context appContext;
    public static float dipToPx;
    public static Resources resources;
    public static float mmToPx;
    public static float spToPx;
    public static float ptToPx;
    /**
     * Primary marks 1 to 5 are passed to USMarkView as its normal marks and the secondary marks as
     * its highlight marks.
     */
    public static Bitmap primaryMark1;
    public static Bitmap secondaryMark1;
    public static Bitmap primaryMark2;
    public static Bitmap secondaryMark2;
    public static Bitmap primaryMark3;
    public static Bitmap secondaryMark3;
    public static Bitmap primaryMark4;
    public static Bitmap secondaryMark4;
    public static Bitmap primaryMark5;
    public static Bitmap secondaryMark5;
    public static String storageDir;
    public static boolean ready;

    public static boolean largeScreen;

    /**
     * Shared pool created in onCreate and also handed to PrinterManager; it is null before
     * onCreate runs.
     */
    public static ExecutorService threadPool;

    @Override
    public void onCreate() {
        super.onCreate();

        // One worker per available processor, for example eight threads on an eight-core device;
        // the count is fixed once the pool exists.
        int N_THREADS = Runtime.getRuntime().availableProcessors();
        threadPool = Executors.newFixedThreadPool(N_THREADS);
        PrinterManager.setExecutor(threadPool);

        new DicomInitializer(this);
        // appContext must be set before the calls below that receive appContext rather than this,
        // such as DicomConfig.loadSettings, DcmRegistry.init and RecordDao.init; the
        // DicomInitializer above is given this directly.
        MyApplication.appContext = this;

        PreferenceStore.getInstance(this);

        DicomConfig.loadSettings(appContext);

        PreferenceStore.getInstance(this);
        SettingsStore.init(this);
        AppSettings.init2(this);

        DcmRegistry.init(appContext);
        RecordDao.init(appContext);


        GraphicItem.init(this);
        MeasureItem.setBaseTextSize(14f * getSpToPx());
        resources = appContext.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // applyDimension with a value of 1 yields pixels per unit. For dip this is the display
        // density, e.g. 2.0 on a 320 dpi screen, so 24 dip become 48 px.
        dipToPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics);
        // Millimetres use the horizontal dpi: at 254 xdpi one millimetre is 254 / 25.4 = 10 px.
        // Points below likewise use xdpi / 72, and sp follows the scaled density, which includes
        // the user's font scale.
        mmToPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1, resources.getDisplayMetrics());
        spToPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, resources.getDisplayMetrics());
        ptToPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, 1, metrics);

        // The folder name comes from a string resource and sits directly under the external
        // storage root. mkdirs creates any missing parents, and storageDir is set to the path
        // whether or not creation succeeded.
        File storage = new File(Environment.getExternalStorageDirectory(), appContext.getResources().getString(AppResources.StringIds.storage_folder));
        if (!storage.exists())
            storage.mkdirs();
        storageDir = storage.getPath();
        // Masking screenLayout keeps only the size bits, leaving one of the SCREENLAYOUT_SIZE
        // constants from small to xlarge.
        int screenSize = appContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Large and extra-large screens count as large
        largeScreen = screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE ? true : false;

        // Decoding runs off the main thread so onCreate returns without waiting for it; until this
        // thread has run, the mark getters return null.
        final Thread mThread = new Thread() {
            @Override
            public void run() {
                super.run();

                // Each decode reads the shared resources field, which onCreate set before starting
                // this thread.
                setPrimaryMark4(BitmapFactory.decodeResource(getResourcesAlt(), AppResources.DrawableIds.primary_mark_4));
                setPrimaryMark3(BitmapFactory.decodeResource(getResourcesAlt(), AppResources.DrawableIds.primary_mark_3));
                setPrimaryMark2(BitmapFactory.decodeResource(getResourcesAlt(), AppResources.DrawableIds.primary_mark_2));
                setPrimaryMark1(BitmapFactory.decodeResource(getResourcesAlt(), AppResources.DrawableIds.primary_mark_1));
                setPrimaryMark5(BitmapFactory.decodeResource(getResourcesAlt(), AppResources.DrawableIds.primary_mark_5));

                setSecondaryMark4(BitmapFactory.decodeResource(getResourcesAlt(), AppResources.DrawableIds.secondary_mark_4));
                setSecondaryMark3(BitmapFactory.decodeResource(getResourcesAlt(), AppResources.DrawableIds.secondary_mark_3));
                setSecondaryMark2(BitmapFactory.decodeResource(getResourcesAlt(), AppResources.DrawableIds.secondary_mark_2));
                setSecondaryMark1(BitmapFactory.decodeResource(getResourcesAlt(), AppResources.DrawableIds.secondary_mark_1));
                setSecondaryMark5(BitmapFactory.decodeResource(getResourcesAlt(), AppResources.DrawableIds.secondary_mark_5));

                // Repeated here after onCreate has computed spToPx, so the base text size becomes
                // 14 sp in pixels; with spToPx 3.0 it is 42.
                GraphicItem.init(getAppContext());
                MeasureItem.setBaseTextSize(14f * getSpToPx());
                // Both arrays are ordered mark 1 to 5, so index i holds mark i + 1. They are built
                // only after all ten decodes above have finished.
                USMarkView.setNormalMarks(new Bitmap[]{MyApplication.getPrimaryMark1(), MyApplication.getPrimaryMark2Alt(), MyApplication.getPrimaryMark3Alt(), MyApplication.getPrimaryMark4Alt(), MyApplication.getPrimaryMark5Alt()});
                USMarkView.setHighlightMarks(new Bitmap[]{MyApplication.getSecondaryMark1(), MyApplication.getSecondaryMark2Alt(), MyApplication.getSecondaryMark3Alt(), MyApplication.getSecondaryMark4Alt(), MyApplication.getSecondaryMark5Alt()});
            }
        };
        mThread.start();

    }

    public static boolean isLargeScreen() {
        return largeScreen;
    }

    /** Pixels per dip, the display density. */
    public static float getDensity() {
        return getDipToPx();
    }

    /** A large or extra-large screen. */
    public static boolean isPad() {
        return isLargeScreen();
    }

    public static float getPtToPx() {
        return ptToPx;
    }

    /**
     * Path of the storage folder set in onCreate; null before that.
     */
    public static String getStorageDir() {
        return storageDir;
    }

    /**
     * Application context recorded in onCreate; null before that.
     */
    public static Context getAppContext() {
        return appContext;
    }

    public static float getDipToPx() {
        return dipToPx;
    }

    public static Resources getAppResources() {
        return resources;
    }

    public static float getMmToPx() {
        return mmToPx;
    }

    public static float getSpToPx() {
        return spToPx;
    }

    public static Bitmap getPrimaryMark1() {
        return primaryMark1;
    }

    public static Bitmap getSecondaryMark1() {
        return secondaryMark1;
    }

    public static Bitmap getPrimaryMark2() {
        return primaryMark2;
    }

    public static Bitmap getSecondaryMark2() {
        return secondaryMark2;
    }

    public static Bitmap getPrimaryMark3() {
        return primaryMark3;
    }

    public static Bitmap getSecondaryMark3() {
        return secondaryMark3;
    }

    public static Bitmap getPrimaryMark4() {
        return primaryMark4;
    }

    public static Bitmap getSecondaryMark4() {
        return secondaryMark4;
    }

    public static void setPrimaryMark1(Bitmap primaryMark1) {
        MyApplication.primaryMark1 = primaryMark1;
    }

    public static void setSecondaryMark1(Bitmap secondaryMark1) {
        MyApplication.secondaryMark1 = secondaryMark1;
    }

    public static void setPrimaryMark2(Bitmap primaryMark2) {
        MyApplication.primaryMark2 = primaryMark2;
    }

    public static void setSecondaryMark2(Bitmap secondaryMark2) {
        MyApplication.secondaryMark2 = secondaryMark2;
    }

    public static void setPrimaryMark3(Bitmap primaryMark3) {
        MyApplication.primaryMark3 = primaryMark3;
    }

    public static void setSecondaryMark3(Bitmap secondaryMark3) {
        MyApplication.secondaryMark3 = secondaryMark3;
    }

    public static void setPrimaryMark4(Bitmap primaryMark4) {
        MyApplication.primaryMark4 = primaryMark4;
    }

    public static void setSecondaryMark4(Bitmap secondaryMark4) {
        MyApplication.secondaryMark4 = secondaryMark4;
    }

    public static Bitmap getPrimaryMark5() {
        return primaryMark5;
    }

    public static void setPrimaryMark5(Bitmap primaryMark5) {
        MyApplication.primaryMark5 = primaryMark5;
    }

    public static Bitmap getSecondaryMark5() {
        return secondaryMark5;
    }

    public static void setSecondaryMark5(Bitmap secondaryMark5) {
        MyApplication.secondaryMark5 = secondaryMark5;
    }

    public static ExecutorService getThreadPool() {
        return threadPool;
    }

    /**
     * Returns exactly the same field as getPrimaryMark1; each Alt getter mirrors its unsuffixed
     * counterpart in the same way.
     */
    public static Bitmap getPrimaryMark1Alt() {
        return primaryMark1;
    }

    public static Bitmap getSecondaryMark1Alt() {
        return secondaryMark1;
    }

    public static Bitmap getPrimaryMark2Alt() {
        return primaryMark2;
    }

    public static Bitmap getSecondaryMark2Alt() {
        return secondaryMark2;
    }

    public static Bitmap getPrimaryMark3Alt() {
        return primaryMark3;
    }

    public static Bitmap getSecondaryMark3Alt() {
        return secondaryMark3;
    }

    public static Bitmap getPrimaryMark4Alt() {
        return primaryMark4;
    }

    public static Bitmap getSecondaryMark4Alt() {
        return secondaryMark4;
    }

    public static Resources getResourcesAlt() {
        return resources;
    }

    public static Bitmap getPrimaryMark5Alt() {
        return primaryMark5;
    }

    public static Bitmap getSecondaryMark5Alt() {
        return secondaryMark5;
    }

    public static Context getAppContextAlt() {
        return appContext;
    }

}
