/*
 * Shows a patient record passed in through the launching intent for editing and hands the edited
 * record back as the activity result. onCreate binds the views, narrows the date picker dividers
 * and then fills the inputs from the intent's "Patient" extra. populateFields and the save branch
 * of onClick map the same record properties onto the same inputs, in opposite directions. Gender
 * radio changes are written into the record at once, while the other fields are copied back only
 * on save. The new-patient button swaps in an empty record and refills the form, and the report
 * button opens ReportActivity and closes this screen without setting a result.
 */
package com.calnozo.wirelessusg4;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.calnozo.wirelessusg4.AppResources.LayoutIds;
import com.calnozo.wirelessusg4.AppResources.ViewIds;

import app.model.PatientRecord;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;

public class PatientActivity extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    public EditText patientIdInput;
    public EditText nameInput;
    public EditText hospitalInput;
    public EditText roomInput;
    public TextView cancelButton;
    public TextView saveButton;
    public TextView newPatientButton;
    public TextView reportButton;
    public DatePicker birthDatePicker;
    public DatePicker secondDatePicker;
    public RadioGroup genderGroup;
    public LinearLayout detailsLayout;
    public LinearLayout secondDateLayout;
    public PatientRecord currentPatient;
    public EditText noteInput;
    public EditText diagnosisInput;

    public static int mode;
    public static String defaultTextJ = "-";
    public static String defaultTextH = "-";
    public static String defaultTextI = "-";

    public static String selectedKey;

    // Shrinks the selection divider spacing of every NumberPicker inside the DatePicker via reflection
    public final void adjustDatePickerDividers(DatePicker picker) {
        // Assumes the DatePicker's first child is a LinearLayout whose first child is a
        // LinearLayout holding only NumberPickers; any other view structure throws a
        // ClassCastException here.
        LinearLayout llFirst = (LinearLayout) picker.getChildAt(0);

        LinearLayout llSecond = (LinearLayout) llFirst.getChildAt(0);
        for (int i = 0; i < llSecond.getChildCount(); i++) {
            NumberPicker np = (NumberPicker) llSecond.getChildAt(i);
            // The field is looked up by name for each picker; if NumberPicker has no field of that
            // name, the inner loop sets nothing.
            Field[] picerFields = NumberPicker.class.getDeclaredFields();
            for (Field picerField : picerFields) {
                if (picerField.getName().equals("mSelectionDividersDistance")) {
                    picerField.setAccessible(true);
                    try {
                        // Writes straight into the private field through reflection, so no
                        // NumberPicker setter or layout pass runs.
                        picerField.set(np, 40);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_patient);

        patientIdInput = (EditText) findViewById(ViewIds.patient_id_input);
        nameInput = (EditText) findViewById(ViewIds.patient_name_input);
        birthDatePicker = (DatePicker) findViewById(ViewIds.patient_birth_date);
        adjustDatePickerDividers(birthDatePicker);


        cancelButton = (TextView) findViewById(ViewIds.patient_cancel);
        cancelButton.setOnClickListener(this);

        saveButton = (TextView) findViewById(ViewIds.patient_save);
        saveButton.setOnClickListener(this);

        newPatientButton = (TextView) findViewById(ViewIds.patient_new);
        newPatientButton.setOnClickListener(this);

        reportButton = (TextView) findViewById(ViewIds.patient_report);
        reportButton.setOnClickListener(this);

        genderGroup = (RadioGroup) findViewById(ViewIds.patient_gender);
        genderGroup.setOnCheckedChangeListener(this);
        detailsLayout = (LinearLayout) findViewById(ViewIds.patient_details);

        secondDateLayout = (LinearLayout) findViewById(ViewIds.second_date_layout);
        secondDatePicker = (DatePicker) findViewById(ViewIds.second_date_picker);

        noteInput = (EditText) findViewById(ViewIds.patient_note);
        diagnosisInput = (EditText) findViewById(ViewIds.patient_diagnosis);
        hospitalInput = (EditText) findViewById(ViewIds.patient_hospital);
        roomInput = (EditText) findViewById(ViewIds.patient_room);

        // Must come after every view above is bound, since populateFields writes into all of them.
        loadPatientFromIntent();
    }

    public void loadPatientFromIntent() {
        Intent data = this.getIntent();
        // Precondition: the launching intent carries a serialized PatientRecord under "Patient".
        // populateFields dereferences currentPatient without a null check.
        currentPatient = (PatientRecord) data.getSerializableExtra("Patient");
        populateFields();

    }

    public void populateFields() {
        patientIdInput.setText(currentPatient.getCode());
        nameInput.setText(currentPatient.getName());

        // The birth date picker shows the record's updatedAt date, and save writes the picker back
        // through setUpdatedAt.
        Date d = currentPatient.getUpdatedAt();
        Calendar c = Calendar.getInstance();
        c.setTime(d);

        // Any exception from updateDate, such as a date outside the picker's range, is ignored and
        // leaves the picker on its previous date.
        try {
            birthDatePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        } catch (Exception e) {

        }

        RadioButton maleButton = (RadioButton) findViewById(ViewIds.patient_male);
        RadioButton femaleButton = (RadioButton) findViewById(ViewIds.patient_female);
        // Gender 1 means male; any other value, including 0, checks female. Checking a button in
        // genderGroup also fires onCheckedChanged, which writes the gender back into
        // currentPatient.
        if (currentPatient.getGender() == 1) {
            maleButton.setChecked(true);
            femaleButton.setChecked(false);
        } else {
            maleButton.setChecked(false);
            femaleButton.setChecked(true);
        }
        maleButton.setEnabled(true);
        // When the record's selected flag is set, female is forced and male cannot be chosen, so
        // the listener stores gender 0.
        if (currentPatient.selected) {
            maleButton.setChecked(false);
            femaleButton.setChecked(true);
            maleButton.setEnabled(false);
        }
        // The second date is shown and filled from createdAt only when enabled is set. Save still
        // writes the second picker into createdAt in every case.
        if (currentPatient.enabled) {
            secondDateLayout.setVisibility(View.VISIBLE);
            c.setTime(currentPatient.createdAt);
            secondDatePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        } else {
            secondDateLayout.setVisibility(View.GONE);
        }
        // Inputs pair with record properties as note–address, diagnosis–phone, hospital–idCard and
        // room–email. The save branch uses the same pairs, so change both places together.
        noteInput.setText(currentPatient.getAddress());
        diagnosisInput.setText(currentPatient.getPhone());
        hospitalInput.setText(currentPatient.getIdCard());
        roomInput.setText(currentPatient.getEmail());
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Only the female button maps to 0; any other checked id, including -1 when the group is
        // cleared, maps to 1.
        if (checkedId == ViewIds.patient_female)
            currentPatient.setGender(0);
        else
            currentPatient.setGender(1);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds.patient_cancel) {
            finish();
        } else if (id == ViewIds.patient_save) {
            // The launching intent is reused as the result, so its other extras go back too, and
            // "Patient" is replaced by the edited record.
            Intent data = this.getIntent();
            currentPatient.setName(nameInput.getText().toString());
            currentPatient.setCode(patientIdInput.getText().toString());
            // Calendar.getInstance keeps the current time of day, so only year, month and day come
            // from the picker. Both use 0-based months, so March is 2.
            Calendar c = Calendar.getInstance();
            c.set(birthDatePicker.getYear(), birthDatePicker.getMonth(), birthDatePicker.getDayOfMonth());
            currentPatient.setUpdatedAt(c.getTime());

            c.set(secondDatePicker.getYear(), secondDatePicker.getMonth(), secondDatePicker.getDayOfMonth());
            currentPatient.createdAt = c.getTime();

            currentPatient.setAddress(noteInput.getText().toString());
            currentPatient.setPhone(diagnosisInput.getText().toString());
            currentPatient.setIdCard(hospitalInput.getText().toString());
            currentPatient.setEmail(roomInput.getText().toString());

            data.putExtra("Patient", currentPatient);

            this.setResult(RESULT_OK, data);
            finish();
        } else if (id == ViewIds.patient_new) {
            // A fresh PatientRecord replaces the one being edited, and unsaved edits to the old
            // record are dropped.
            currentPatient = new PatientRecord();
            populateFields();
        } else if (id == ViewIds.patient_report) {
            Intent intent_report = new Intent(PatientActivity.this, ReportActivity.class);
            startActivity(intent_report);
            finish();
        }
    }

}
