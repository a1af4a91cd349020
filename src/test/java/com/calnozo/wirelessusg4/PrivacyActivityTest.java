package com.calnozo.wirelessusg4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PrivacyActivityTest {

    @Test
    public void userAgreementOpensInItsPageAndBackCloses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrivacyActivity.class)
                .putExtra("USER_PRIVACY", "User");
        PrivacyActivity activity = Robolectric.buildActivity(PrivacyActivity.class, intent).setup().get();

        WebView page = activity.findViewById(AppResources.ViewIds.privacy_web_view);
        assertEquals(PrivacyActivity.USER_AGREEMENT_URL, shadowOf(page).getLastLoadedUrl());

        activity.findViewById(AppResources.ViewIds.privacy_back).performClick();
        assertTrue(activity.isFinishing());
    }
}
