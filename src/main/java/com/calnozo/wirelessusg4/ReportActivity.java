/*
 * Shows a bundled HTML report page in a WebView and lets the page's script call back into the app.
 * onCreate asks for storage permission, picks the Chinese or the default page from the device
 * language, enables JavaScript and registers JsBridge under the name "hello". It then publishes
 * the activity and the WebView to ReportBridge. Links inside the bundled assets stay in the
 * WebView, other links go to an external viewer, and onDestroy clears the static references only
 * while they still point at this instance.
 */
package com.calnozo.wirelessusg4;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;


import java.util.Locale;

public class ReportActivity extends AppCompatActivity {
    public static final int REQUEST_STORAGE_PERMISSION = 1;
    public static String[] STORAGE_PERMISSIONS = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"};
    public static Context reportActivityContext;
    public String logTag = "ReportActivity";
    public WebView reportWebView;
    public static final String REPORT_URL_CN = "file:///android_asset/report_cn.html";
    public static final String REPORT_URL = "file:///android_asset/report.html";
    public ImageButton backButton;

    public class JsBridge {
        @JavascriptInterface
        public void loadJSForMTWithJson(final String value) {
            app.model.JsBridge.dispatch(value);
        }
    }

    private static boolean isAssetUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        return "file".equalsIgnoreCase(uri.getScheme())
                && path != null
                && path.startsWith("/android_asset/")
                && !path.contains("..");
    }

    public static void requestStoragePermission(Activity activity) {
        try {
            // Only WRITE_EXTERNAL_STORAGE is checked, and 0 is PackageManager.PERMISSION_GRANTED.
            // When that permission is missing, both permissions are requested with code 1.
            if (ContextCompat.checkSelfPermission(activity
                    , "android.permission.WRITE_EXTERNAL_STORAGE") != 0
            ) {
                ActivityCompat.requestPermissions(activity, STORAGE_PERMISSIONS,
                        REQUEST_STORAGE_PERMISSION
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutIds.activity_report);

        requestStoragePermission(this);

        reportActivityContext = this;
        reportWebView = (WebView) findViewById(AppResources.ViewIds.report_web_view);

        // Any language code starting with "zh" gets the Chinese page.
        if (Locale.getDefault().getLanguage().startsWith("zh")) {
            reportWebView.loadUrl(REPORT_URL_CN);
        } else {
            reportWebView.loadUrl(REPORT_URL);
        }
        reportWebView.getSettings().setJavaScriptEnabled(true);
        reportWebView.getSettings().setDomStorageEnabled(true);
        reportWebView.setDrawingCacheEnabled(true);
        reportWebView.addJavascriptInterface(new JsBridge(), "hello");

        reportWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(logTag, " url:" + url);
                if (isAssetUrl(url)) {
                    view.loadUrl(url);
                } else {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                // Returning true in both branches tells the WebView that the URL has been handled
                // here.
                return true;
            }
        });
        // ReportBridge holds the activity and WebView statically, so other code can reach the
        // current report screen until onDestroy clears them.
        ReportBridge.setAppContext(reportActivityContext);
        ReportBridge.setWebView(reportWebView);

        backButton = (ImageButton) findViewById(AppResources.ViewIds.report_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With page history, back steps back in the page. Without history,
        // or for other keys, the default handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && reportWebView.canGoBack()) {
            reportWebView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        // The static references let go of this activity and its WebView, unless a newer report
        // screen already holds them.
        if (reportActivityContext == this) {
            reportActivityContext = null;
            ReportBridge.setAppContext(null);
            ReportBridge.setWebView(null);
        }
        super.onDestroy();
    }
}
