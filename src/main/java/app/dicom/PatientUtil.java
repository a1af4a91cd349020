package app.dicom;

import app.model.PatientRecord;

/**
 * The patient the scanning screen shows: bindViews hands it a new record and showPatient records
 * each patient it shows.
 */
public class PatientUtil {
    public static PatientRecord current;

    public static void setCurrent(PatientRecord patient) {
        current = patient;
    }

    public static void recordPatient(PatientRecord patient) {
        current = patient;
    }
}
