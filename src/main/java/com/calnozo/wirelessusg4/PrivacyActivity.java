/*
 * Shows either the bundled user agreement or the remote privacy page in a WebView, chosen by the
 * "USER_PRIVACY" intent extra. An extra starting with "User" selects the local asset page, and
 * every other value loads PRIVACY_URL. Links are followed inside the same WebView, and the back
 * view closes the screen.
 */
package com.calnozo.wirelessusg4;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

public class PrivacyActivity extends AppCompatActivity {
    public static final String USER_AGREEMENT_URL = "file:///android_asset/user.html";
    /** The remote privacy page: a setting, system property "privacy.url"; tests point it at this machine. */
    public static String PRIVACY_URL = System.getProperty("privacy.url", "https://www.vendor.example/privacy.html");

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutIds.activity_privacy);

        WebView userAgreementWebView = (WebView) findViewById(AppResources.ViewIds.privacy_web_view);
        userAgreementWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        String privacy = getIntent().getStringExtra("USER_PRIVACY");
        // The extra is required, since startsWith is called on it directly. A value such as
        // "UserAgreement" loads the asset page.
        if (privacy.startsWith("User")) {
            userAgreementWebView.loadUrl(USER_AGREEMENT_URL);
        } else {
            userAgreementWebView.loadUrl(PRIVACY_URL);
        }
        userAgreementWebView.getSettings().setJavaScriptEnabled(true);
        userAgreementWebView.getSettings().setDomStorageEnabled(true);
        userAgreementWebView.setDrawingCacheEnabled(true);

        // This client replaces the one set above. From here on each link loads in this WebView,
        // and returning true stops the default handling.
        userAgreementWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        findViewById(AppResources.ViewIds.privacy_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
