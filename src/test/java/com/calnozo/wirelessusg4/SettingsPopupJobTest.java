package com.calnozo.wirelessusg4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import app.model.AppSettings;
import settings.SettingsStore;
import ultrasound.PreferenceStore;

/**
 * The settings popup of the started app and the settings screen its settings icon opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsPopupJobTest {
    ActivityController<MainActivity> app;
    MainActivity screen;

    @Before
    public void setUp() throws Exception {
        app = StartedApp.start();
        screen = app.get();
    }

    @After
    public void tearDown() {
        StartedApp.stop(app);
    }

    View openSettings() {
        screen.findViewById(AppResources.ViewIds.settingsButton).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    @Test
    public void keepsANewCineCountAndRefusesAWrongAdminPassword() {
        View settings = openSettings();
        for (int i = 0; i < 3; i++) settings.findViewById(R.id.cineCountDownButton).performClick();
        settings.findViewById(R.id.cineCountUpButton).performClick();
        assertEquals("200", ((TextView) settings.findViewById(R.id.cineCountText)).getText().toString());
        // kept, and the frame cache follows it
        assertEquals(200, PreferenceStore.getInstance(null).getInt("cine_loop_count", 0));
        assertEquals(200, AppConfig.maxCacheSize);
        settings.findViewById(R.id.settingsCloseButton).performClick();
        settings = openSettings();
        assertEquals("200", ((TextView) settings.findViewById(R.id.cineCountText)).getText().toString());

        settings.findViewById(R.id.adminButton).performClick();
        PopupWindow password = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((EditText) password.getContentView().findViewById(R.id.passwordInput)).setText("guess");
        password.getContentView().findViewById(R.id.passwordOkButton).performClick();
        assertEquals(screen.getString(R.string.wrongPassword), ShadowToast.getTextOfLatestToast());
        assertTrue(password.isShowing());
        assertEquals(View.GONE, settings.findViewById(R.id.adminSettingsLayout).getVisibility());
    }

    @Test
    public void resetForgetsTheSettingsOnlyOnceConfirmed() {
        SettingsStore.getInstance(null).setExamType("SL-3", "msk");
        openSettings().findViewById(R.id.resetSettingsButton).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.resetCancelButton).performClick();
        assertEquals("msk", SettingsStore.getInstance(null).getExamType("SL-3"));

        openSettings().findViewById(R.id.resetSettingsButton).performClick();
        PopupWindow confirm = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        confirm.getContentView().findViewById(R.id.resetConfirmButton).performClick();
        assertNull(SettingsStore.getInstance(null).getExamType("SL-3"));
        assertFalse(confirm.isShowing());
    }

    @Test
    public void theInfoNeedleAndSoundSwitchesTakeEffect() {
        View settings = openSettings();
        settings.findViewById(R.id.showInfoSwitch).performClick();
        assertEquals(View.GONE, screen.infoView.getVisibility());
        assertFalse(PreferenceStore.getInstance(null).getBoolean("SHOW_INFORMATION", true));

        boolean needle = AppSettings.isNeedleEnabled();
        settings.findViewById(R.id.needleSwitch).performClick();
        assertEquals(!needle, AppSettings.isNeedleEnabled());
        assertEquals(needle ? View.GONE : View.VISIBLE, screen.findViewById(R.id.needle_view).getVisibility());

        boolean sound = AppConfig.isSoundEnabled();
        settings.findViewById(R.id.soundSwitch).performClick();
        assertEquals(!sound, AppConfig.isSoundEnabled());
    }

    @Test
    public void theSettingsIconOpensTheSettingsScreenWhoseChannelIsKept() {
        screen.findViewById(R.id.page_icon).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        // drag the channel picker three channels on
        int before = AppConfig.getWifiChannel();
        long now = SystemClock.uptimeMillis();
        settings.channelPicker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 200, 0));
        settings.channelPicker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 200 - 3 * settings.channelPicker.itemHeight, 0));
        assertNotEquals(before, settings.selectedChannel);
        settings.findViewById(R.id.setting_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        shadowOf(screen).receiveResult(intent, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        assertEquals(settings.selectedChannel, AppConfig.getWifiChannel());
    }
}
