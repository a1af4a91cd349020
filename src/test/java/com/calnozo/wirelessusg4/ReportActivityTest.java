package com.calnozo.wirelessusg4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import app.dicom.BitmapUtil;
import app.model.PatientRecord;

/**
 * The report page as the scanning screen's report button opens it. Robolectric's WebView runs no
 * script, so the test makes the page's calls to the bridge ("hello") and reads what the app sends
 * the page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportActivityTest {
    ActivityController<MainActivity> app;

    @After
    public void tearDown() {
        if (app != null) StartedApp.stop(app);
    }

    @Test
    public void reportPageGetsTheScreenWithThePatientAndItsSaveWritesAnImage() throws Exception {
        app = StartedApp.start();
        MainActivity screen = app.get();
        PatientRecord patient = new PatientRecord();
        patient.setName("ANNA");
        MainActivity.currentPatient = patient;
        screen.showPatient(patient);

        screen.findViewById(AppResources.ViewIds.reportButton).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), intent.getComponent().getClassName());
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
        WebView page = report.findViewById(AppResources.ViewIds.report_web_view);
        assertEquals(ReportActivity.REPORT_URL, shadowOf(page).getLastLoadedUrl());
        // the page asks for the image and takes it under the names the bridge uses
        try (InputStream in = report.getAssets().open("report.js")) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html.contains("hello.loadJSForMTWithJson"));
            assertTrue(html.contains("function loadMTForJSWithJson"));
        }

        // the page loads: the app sends it the picture of the image area, patient lines included
        View patientLine = screen.hintText;
        assertTrue(isInside(patientLine, MainActivity.captureRoot));
        report.new JsBridge().loadJSForMTWithJson("{\"Function\":\"loadImage\",\"Param\":\"\"}");
        shadowOf(Looper.getMainLooper()).idle();
        String call = shadowOf(page).getLastLoadedUrl();
        String prefix = "javascript:loadMTForJSWithJson('{\"Function\":\"loadRawImage\",\"Param\":\"";
        assertTrue(call, call.startsWith(prefix) && call.endsWith("\"}')"));
        byte[] jpeg = Base64.decode(call.substring(prefix.length(), call.length() - 4), Base64.DEFAULT);
        Bitmap sent = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(MainActivity.captureRoot.getWidth(), sent.getWidth());
        assertEquals(MainActivity.captureRoot.getHeight(), sent.getHeight());

        // the page saves: its picture is written as the patient's report
        Bitmap drawn = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        drawn.eraseColor(Color.WHITE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        drawn.compress(Bitmap.CompressFormat.JPEG, 95, out);
        String dataUrl = "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        File saved = new File(BitmapUtil.getFolder(report), "ANNA_report.jpg");
        saved.delete();
        report.new JsBridge().loadJSForMTWithJson("{\"Function\":\"saveReport\",\"Param\":\"" + dataUrl + "\"}");
        assertTrue(saved.isFile());
        assertEquals(60, BitmapFactory.decodeFile(saved.getPath()).getWidth());
        assertTrue(report.isFinishing());
        assertEquals(report.getString(R.string.report_saved), ShadowToast.getTextOfLatestToast());
    }

    private static boolean isInside(View view, View root) {
        for (Object v = view; v instanceof View; v = ((View) v).getParent()) {
            if (v == root) return true;
        }
        return false;
    }
}
