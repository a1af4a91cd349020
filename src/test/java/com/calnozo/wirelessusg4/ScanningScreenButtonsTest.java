package com.calnozo.wirelessusg4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.PopupWindow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The saved records and the privacy page open from the started app's controls and the privacy
 * popup it shows (the patient and report screens' tests open theirs).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanningScreenButtonsTest {
    ActivityController<MainActivity> app;

    @Before
    public void setUp() throws Exception {
        app = StartedApp.start();
    }

    @After
    public void tearDown() {
        StartedApp.stop(app);
    }

    @Test
    public void dataButtonOpensTheSavedRecordsAndThePrivacyPopupThePrivacyPage() {
        MainActivity screen = app.get();
        // the privacy popup shows from the start
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        screen.findViewById(AppResources.ViewIds.dataButton).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(DataActivity.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(DataActivity.class, intent).setup();

        popup.getContentView().findViewById(R.id.privacy_button).performClick();
        assertFalse(popup.isShowing());
        intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Privacy", intent.getStringExtra("USER_PRIVACY"));
        Robolectric.buildActivity(PrivacyActivity.class, intent).setup();
    }
}
