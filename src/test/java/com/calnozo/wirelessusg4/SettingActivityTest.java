package com.calnozo.wirelessusg4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.calnozo.wirelessusg4.loop_view.LoopView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.model.AppSettings;
import ultrasound.PreferenceStore;

/** The settings screen as a caller starts it, with the channel in use and its band. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class SettingActivityTest {

    @Test
    public void channelPickedCineStepsAndSwitchesAreKept() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class)
                .putExtra("channel", 149).putExtra("is5g", true).putExtra("needle_enable", true);
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();

        // eight 5G channels, then 2.4G 1..13; channel 149 is the one in use
        LoopView picker = activity.findViewById(AppResources.ViewIds.channel_picker);
        assertEquals(21, picker.items.size());
        assertEquals("5G CHANNEL 149", picker.items.get(picker.selected));
        assertEquals(View.VISIBLE, activity.findViewById(AppResources.ViewIds.needle_layout).getVisibility());

        // a drag up by one item turns the wheel to the next channel
        long t = SystemClock.uptimeMillis();
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 200, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 200 - picker.itemHeight, 0));

        // the cine loop count steps 100 -> 200, and its readers see it
        AppConfig.frequency = 100;
        activity.findViewById(AppResources.ViewIds.frequency_increase).performClick();
        assertEquals("200", ((TextView) activity.findViewById(AppResources.ViewIds.frequency_value)).getText().toString());
        assertEquals(200, AppConfig.maxFrames);
        assertEquals(200, AppConfig.maxCacheSize);
        activity.findViewById(AppResources.ViewIds.frequency_decrease).performClick();
        activity.findViewById(AppResources.ViewIds.frequency_decrease).performClick();
        assertEquals(1000, AppConfig.cineLoopCount);

        ((Switch) activity.findViewById(AppResources.ViewIds.show_info_switch)).setChecked(true);
        assertTrue(PreferenceStore.getInstance(null).getBoolean("SHOW_INFORMATION", false));
        ((Switch) activity.findViewById(AppResources.ViewIds.test_mode_switch)).setChecked(true);
        assertTrue(AppSettings.isTestMode());

        activity.findViewById(AppResources.ViewIds.setting_confirm).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(153, shadowOf(activity).getResultIntent().getIntExtra("channel", 0));
    }
}
