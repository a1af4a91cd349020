package com.calnozo.wirelessusg4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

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
    public void userAgreementOpensInItsPageAndBackCloses() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrivacyActivity.class)
                .putExtra("USER_PRIVACY", "User");
        PrivacyActivity activity = Robolectric.buildActivity(PrivacyActivity.class, intent).setup().get();

        WebView page = activity.findViewById(AppResources.ViewIds.privacy_web_view);
        assertEquals(PrivacyActivity.USER_AGREEMENT_URL, shadowOf(page).getLastLoadedUrl());
        // the page ships in the app's assets
        try (InputStream in = activity.getAssets().open("user.html")) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("User agreement"));
        }

        activity.findViewById(AppResources.ViewIds.privacy_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void privacyPolicyOpensTheRemotePageAtItsSetting() {
        PrivacyActivity.PRIVACY_URL = "http://127.0.0.1:1/privacy.html";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrivacyActivity.class)
                .putExtra("USER_PRIVACY", "Privacy");
        PrivacyActivity activity = Robolectric.buildActivity(PrivacyActivity.class, intent).setup().get();

        WebView page = activity.findViewById(AppResources.ViewIds.privacy_web_view);
        assertEquals("http://127.0.0.1:1/privacy.html", shadowOf(page).getLastLoadedUrl());
    }
}
