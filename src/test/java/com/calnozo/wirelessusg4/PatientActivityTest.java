package com.calnozo.wirelessusg4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.RadioButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.Calendar;

/** The patient form as the scanning screen's patient button opens it, and its result shown there. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PatientActivityTest {
    ActivityController<MainActivity> app;

    @After
    public void tearDown() {
        if (app != null) StartedApp.stop(app);
    }

    private ShadowActivity.IntentForResult openForm(MainActivity screen) {
        screen.findViewById(AppResources.ViewIds.patientButton).performClick();
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(PatientActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(MainActivity.REQUEST_PATIENT, started.requestCode);
        return started;
    }

    @Test
    public void patientSavedInTheFormComesBackAndIsShownOnTheScanningScreen() throws Exception {
        app = StartedApp.start();
        MainActivity screen = app.get();
        String shownBefore = screen.hintText.getText().toString();

        // cancel: the screen keeps its patient
        ShadowActivity.IntentForResult started = openForm(screen);
        PatientActivity form = Robolectric.buildActivity(PatientActivity.class, started.intent).setup().get();
        form.nameInput.setText("NOT SAVED");
        form.findViewById(AppResources.ViewIds.patient_cancel).performClick();
        assertTrue(form.isFinishing());
        shadowOf(screen).receiveResult(started.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertEquals(shownBefore, screen.hintText.getText().toString());

        started = openForm(screen);
        form = Robolectric.buildActivity(PatientActivity.class, started.intent).setup().get();
        form.patientIdInput.setText("P1001");
        form.nameInput.setText("ANNA");
        ((RadioButton) form.findViewById(AppResources.ViewIds.patient_male)).setChecked(true);
        form.birthDatePicker.updateDate(1980, 4, 17);
        form.findViewById(AppResources.ViewIds.patient_save).performClick();
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        assertEquals("ANNA", MainActivity.currentPatient.getName());
        assertEquals(screen.getString(AppResources.StringIds.NAME_LABEL) + "ANNA", screen.hintText.getText().toString());
        assertEquals(screen.getString(AppResources.StringIds.ID_LABEL) + "P1001", screen.idText.getText().toString());
        assertEquals(screen.getString(AppResources.StringIds.GENDER_LABEL) + screen.getString(AppResources.StringIds.MALE),
                screen.deviceNameText.getText().toString());
        int age = Calendar.getInstance().get(Calendar.YEAR) - 1980;
        assertEquals(screen.getString(AppResources.StringIds.AGE_LABEL) + age, screen.gainLabel2.getText().toString());
    }
}
