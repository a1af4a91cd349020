/*
 * Bridges a report WebView and native code, passing images between them as base64 strings. A
 * captured view goes out to JavaScript as a JPEG, and an edited image comes back to be saved as a
 * patient report. State lives in static fields, so setAppContext and setWebView must be called
 * before loadRawImage or saveReport. The context must be an Activity, because both methods cast
 * it.
 */
package com.calnozo.wirelessusg4;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.Toast;

import app.dicom.BitmapUtil;
import app.model.JsBridge;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ReportBridge {

	public static ReportBridge instance = null;
	// JS端需要用到 WebView
	public static WebView webView = null;
	public static Context appContext;
	
	public static WebView getWebView() {
        return ReportBridge.webView;
    }
	
	/**
	 * Takes everything after the first "base64," marker, which drops a data-URL prefix. If the
	 * marker is absent, indexOf gives -1 and the first 6 characters are cut instead. The result is
	 * whatever BitmapFactory decodes from the bytes.
	 */
	public static Bitmap decodeBase64Bitmap(String base64Img) {

		int index = base64Img.indexOf("base64,");
		String base64 = base64Img.substring(index + "base64,".length());
		
		byte[] encodeByte = Base64.decode(base64, Base64.DEFAULT);
		Bitmap bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
		return bitmap;
	}
	
	/**
	 * Returns null for a null bitmap or when an IOException is caught. Otherwise it returns the
	 * JPEG bytes as a single-line base64 string.
	 */
	public static String encodeBitmapToBase64(Bitmap bitmap) {

		String encode = null;
		ByteArrayOutputStream stream = null;
		if (bitmap != null) {

			try {

				stream = new ByteArrayOutputStream();
				// 把bitmap100%高品質壓縮 到 output對象裡
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
				stream.flush();
				stream.close();

				byte[] byteArray = stream.toByteArray();
				// 將輸出流中的byte編碼成base64字符串
				encode = Base64.encodeToString(byteArray, Base64.NO_WRAP);

			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (stream != null) {
					try {
						stream.flush();
						stream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

		}
		return encode;
	}
	
	public static void setAppContext(Context context) {
		appContext = context;
	}

	public static void setWebView(WebView webView) {
		ReportBridge.webView = webView;
	}
	
    public static ReportBridge getInstance() {
    	if (instance == null) {
    		instance = new ReportBridge();
    	}
        return instance;
    }
	    
	public void loadRawImage() {
		
		final Bitmap source = BitmapUtil.toBitmap(MainActivity.captureRoot);
		String base64Bitmap = encodeBitmapToBase64(source);
		String[] args = new String[]{ base64Bitmap };
		JsBridge.logCall("loadRawImage", args);
		final String json = JsBridge.buildJsonString("loadRawImage", args);
		((Activity) appContext).runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	// The javascript: URL runs the call inside the page with the JSON in single
	        	// quotes. WebView calls must happen on the UI thread, hence runOnUiThread.
	        	getWebView().loadUrl("javascript:loadMTForJSWithJson('" + json + "')");
	        }
	     });
	}
	
	 public void saveReport(String base64Bitmap) {

		Bitmap bitmap = decodeBase64Bitmap(base64Bitmap);
		BitmapUtil.saveBitmap(appContext, bitmap, MainActivity.currentPatient.getName() + "_report" + ".jpg");
		
		((Activity) appContext).finish();
		// appContext was finished on the line above, so the toast takes the application's context.
		Toast.makeText(MyApplication.getAppContextAlt(), R.string.report_saved, Toast.LENGTH_LONG).show();
	 }
}
