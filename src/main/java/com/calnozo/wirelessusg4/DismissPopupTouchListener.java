/*
 * Touch listener that, when the popup returned by MainActivity.getVolumePopup is showing,
 * dismisses it and passes null to setInfoPopup; returning false leaves the touch to be handled
 * normally.
 */
package com.calnozo.wirelessusg4;

import android.view.MotionEvent;
import android.view.View;

public class DismissPopupTouchListener implements View.OnTouchListener {
    public final MainActivity activity;

    public DismissPopupTouchListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (MainActivity.getVolumePopup(activity) != null && MainActivity.getVolumePopup(activity).isShowing()) {
            MainActivity.getVolumePopup(activity).dismiss();
            MainActivity.setInfoPopup(activity,null);
        }
        return false;
    }
}
