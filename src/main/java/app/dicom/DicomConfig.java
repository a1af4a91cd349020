/*
 * Keeps the app's DICOM settings in static fields, mirrors them to PreferenceStore, and uses them
 * for network work and file export. loadSettings fills every field from preferences, and each
 * setter writes both the preference and its field. Until one of these runs, the getters return the
 * empty (or false) defaults. verifyConnection and sendFile talk to a remote node synchronously on
 * the caller's thread. queryWorklist runs a modality worklist C-FIND on its own thread and reports
 * through a QueryCallback. saveBitmapAsDicom writes one bitmap as a DICOM file with an ultrasound
 * region sequence and then triggers a media scan.
 */
package app.dicom;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import app.model.PatientRecord;
import com.calnozo.wirelessusg4.AppConfig;
import com.calnozo.wirelessusg4.AppResources;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.ElementDictionary;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.Connection;
import org.dcm4che3.net.IncompatibleConnectionException;
import org.dcm4che3.net.Priority;
import org.dcm4che3.net.Status;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;
import org.dcm4che3.tool.findscu.FindSCU;
import org.dcm4che3.util.UIDUtils;

import ultrasound.PreferenceStore;
import tools.BitmapDicomWriter;
import tools.FindClient;
import tools.QueryCallback;
import tools.VerifyClient;

public class DicomConfig {
    /**
     * Preference keys for the worklist server. mwlTheAeTitleKey holds the value kept in
     * queryAeTitle (getWorklistAeTitle), while mwlAeTitleKey holds mwlAeTitle; the two are stored
     * and read separately.
     */
    public static final String mwlTheAeTitleKey = "MWL_THE_AE_TITLE";
    public static final String mwlAeTitleKey = "MWL_AE_TITLE";
    public static final String mwlIpKey = "MWL_IP";
    public static final String mwlPortKey = "MWL_PORT";
    /**
     * The dcm1 keys back the local-side accessors (getLocalAeTitle, getLocalHost, getLocalPort,
     * getLocalStation) plus the hospital and physician values.
     */
    public static final String dcm1TheAeTitleKey = "DCM1_THE_AE_TITLE";
    public static final String dcm1HospitalKey = "DCM1_HOSPITAL";
    public static final String dcm1IpKey = "DCM1_IP";
    public static final String dcm1PhysicianKey = "DCM1_PHYSICIAN";
    public static final String dcm1PortKey = "DCM1_PORT";
    public static final String dcm1StationKey = "DCM1_STATION";
    /**
     * dcm2TheAeTitleKey backs getStoreAeTitle, while dcm2AeTitleKey backs getDcm2AeTitle. They are
     * two separate stored values. dcm2DeleteKey backs isMarkSent.
     */
    public static final String dcm2TheAeTitleKey = "DCM2_THE_AE_TITLE";
    public static final String dcm2AeTitleKey = "DCM2_AE_TITLE";
    public static final String dcm2IpKey = "DCM2_IP";
    public static final String dcm2PortKey = "DCM2_PORT";
    public static final String dcm2DeleteKey = "DCM2_DELETE";

    /**
     * Worklist filter keys. Unlike the key constants above, these and the study filter keys below
     * are not final.
     */
    public static String startDateKey = "START_DATE";
    public static String endDateKey = "END_DATE";
    public static String patientIdKey = "DCM_PATIENT_ID";
    public static String patientNameKey = "DCM_PATIENT_NAME";
    public static String physicianKey = "PHYSICIAN";
    public static String modalityKey = "DCM_MODALITY";
    public static String accessionKey = "DCM_ACCESSION";

    /**
     * Study filter keys. getStudyFilter* and getStorePhysician read the matching store* fields.
     */
    public static String storeStudyDateKey = "STORE_STUDY_DATE";
    public static String storePatientIdKey = "STORE_PATIENT_ID";
    public static String storePatientNameKey = "STORE_PATIENT_NAME";
    public static String storePhysicianKey = "STORE_PHYSICIAN";
    public static String storeAccessionKey = "STORE_ACCESSION";

    /**
     * In-memory copies of the stored settings. Each starts empty and is overwritten by
     * loadSettings or by its setter. queryAeTitle, queryHost and queryPort hold the worklist
     * server's title, address and port.
     */
    public static String queryAeTitle = "";
    public static String mwlAeTitle = "";
    public static String queryHost = "";
    public static String queryPort = "";
    public static String dcm1AeTitle = "";
    public static String dcm1Hospital = "";
    public static String dcm1Ip = "";
    public static String dcm1Physician = "";
    public static String dcm1Port = "";
    public static String dcm1Station = "";
    public static String dcm2TheAeTitle = "";
    public static String dcm2AeTitle = "";
    public static String dcm2Ip = "";
    public static String dcm2Port = "";
    public static boolean dcm2Delete = false;
    /**
     * Worklist filter values. queryWorklist reads endDate and physician straight from these fields
     * rather than from its parameters, so they must be set beforehand to take effect.
     */
    public static String startDate = "";
    public static String endDate = "";
    public static String patientId = "";
    public static String patientName = "";
    public static String physician = "";
    public static String modality = "";
    public static String accession = "";

    public static String storeStudyDate = "";
    public static String storePatientId = "";
    public static String storePatientName = "";
    public static String storePhysician = "";
    public static String storeAccession = "";

    public static String getDcm1Hospital() {
        return dcm1Hospital;
    }

    /**
     * Persists first, then updates the field. Some worklist filter setters below do the same two
     * steps in the opposite order, and both orders leave the same end state.
     */
    public static void setDcm1Hospital(String value) {
        // These setters pass null as the Context. loadSettings is the only shown method that gives
        // PreferenceStore.getInstance a real Context.
        PreferenceStore.getInstance(null).putString(dcm1HospitalKey, value);
        dcm1Hospital = value;
    }
    public static String getLocalHost() {
        return dcm1Ip;
    }

    public static void setLocalHost(String value) {
        PreferenceStore.getInstance(null).putString(dcm1IpKey, value);
        dcm1Ip = value;
    }
    public static String getDcm1Physician() {
        return dcm1Physician;
    }

    public static void setDcm1Physician(String value) {
        PreferenceStore.getInstance(null).putString(dcm1PhysicianKey, value);
        dcm1Physician = value;
    }
    /**
     * Returns dcm1AeTitle, which is stored under dcm1TheAeTitleKey.
     */
    public static String getLocalAeTitle() {
        return dcm1AeTitle;
    }

    public static void setLocalAeTitle(String value) {
        PreferenceStore.getInstance(null).putString(dcm1TheAeTitleKey, value);
        dcm1AeTitle = value;
    }

    public static String getDcm2AeTitle() {
        return dcm2AeTitle;
    }

    public static void setDcm2AeTitle(String value) {
        PreferenceStore.getInstance(null).putString(dcm2AeTitleKey, value);
        dcm2AeTitle = value;
    }
    public static String getStoreHost() {
        return dcm2Ip;
    }

    public static void setStoreHost(String value) {
        PreferenceStore.getInstance(null).putString(dcm2IpKey, value);
        dcm2Ip = value;
    }
    public static String getStorePort() {
        return dcm2Port;
    }

    public static void setStorePort(String value) {
        PreferenceStore.getInstance(null).putString(dcm2PortKey, value);
        dcm2Port = value;
    }
    /**
     * Returns dcm2TheAeTitle, not dcm2AeTitle; getDcm2AeTitle returns the other one.
     */
    public static String getStoreAeTitle() {
        return dcm2TheAeTitle;
    }

    public static void setStoreAeTitle(String value) {
        PreferenceStore.getInstance(null).putString(dcm2TheAeTitleKey, value);
        dcm2TheAeTitle = value;
    }
    public static String getEndDate() {
        return endDate;
    }

    /**
     * Changing the end date also changes later worklist queries, because queryWorklist appends
     * this field to the start date.
     */
    public static void setEndDate(String value) {
        endDate = value;
        PreferenceStore.getInstance(null).putString(endDateKey, value);
    }
    /**
     * The worklist patient ID filter is kept in the patientId field.
     */
    public static String getWorklistFilterId() {
        return patientId;
    }

    public static void setWorklistFilterId(String value) {
        patientId = value;
        PreferenceStore.getInstance(null).putString(patientIdKey, value);
    }
    public static String getWorklistFilterName() {
        return patientName;
    }

    public static void setWorklistFilterName(String value) {
        patientName = value;
        PreferenceStore.getInstance(null).putString(patientNameKey, value);
    }
    /**
     * The worklist date filter is startDate; getEndDate supplies the other end of the range.
     */
    public static String getWorklistFilterDate() {
        return startDate;
    }

    public static void setWorklistFilterDate(String value) {
        startDate = value;
        PreferenceStore.getInstance(null).putString(startDateKey, value);
    }
    /**
     * Backed by dcm2Delete, stored under dcm2DeleteKey.
     */
    public static boolean isMarkSent() {
        return dcm2Delete;
    }

    public static void setMarkSent(boolean value) {
        PreferenceStore.getInstance(null).putBoolean(dcm2DeleteKey, value);
        dcm2Delete = value;
    }
    public static String getMwlAeTitle() {
        return mwlAeTitle;
    }

    public static void setMwlAeTitle(String value) {
        PreferenceStore.getInstance(null).putString(mwlAeTitleKey, value);
        mwlAeTitle = value;
    }
    public static String getWorklistHost() {
        return queryHost;
    }

    public static void setWorklistHost(String value) {
        PreferenceStore.getInstance(null).putString(mwlIpKey, value);
        queryHost = value;
    }
    public static String getWorklistPort() {
        return queryPort;
    }

    public static void setWorklistPort(String value) {
        PreferenceStore.getInstance(null).putString(mwlPortKey, value);
        queryPort = value;
    }
    public static String getWorklistAeTitle() {
        return queryAeTitle;
    }

    public static void setWorklistAeTitle(String value) {
        PreferenceStore.getInstance(null).putString(mwlTheAeTitleKey, value);
        queryAeTitle = value;
    }
    public static String getPhysician() {
        return physician;
    }

    /**
     * queryWorklist reads this field as the scheduled performing physician key of the worklist
     * query.
     */
    public static void setPhysician(String value) {
        physician = value;
        PreferenceStore.getInstance(null).putString(physicianKey, value);
    }
    public static String getLocalPort() {
        return dcm1Port;
    }

    public static void setLocalPort(String value) {
        PreferenceStore.getInstance(null).putString(dcm1PortKey, value);
        dcm1Port = value;
    }
    public static String getLocalStation() {
        return dcm1Station;
    }

    public static void setLocalStation(String value) {
        PreferenceStore.getInstance(null).putString(dcm1StationKey, value);
        dcm1Station = value;
    }
    public static String getWorklistFilterModality() {
        return modality;
    }

    public static void setWorklistFilterModality(String value) {
        modality = value;
        PreferenceStore.getInstance(null).putString(modalityKey, value);
    }
    public static String getWorklistFilterAccession() {
        return accession;
    }

    public static void setWorklistFilterAccession(String value) {
        accession = value;
        PreferenceStore.getInstance(null).putString(accessionKey, value);
    }
    /**
     * The study filter accessors read and write the store* fields under the store* keys.
     */
    public static String getStudyFilterAccession() {
        return storeAccession;
    }

    public static void setStudyFilterAccession(String value) {
        PreferenceStore.getInstance(null).putString(storeAccessionKey, value);
        storeAccession = value;
    }




    public static String getStudyFilterId() {
        return storePatientId;
    }

    public static void setStudyFilterId(String value) {
        PreferenceStore.getInstance(null).putString(storePatientIdKey, value);
        storePatientId = value;
    }
    public static String getStudyFilterName() {
        return storePatientName;
    }

    public static void setStudyFilterName(String value) {
        PreferenceStore.getInstance(null).putString(storePatientNameKey, value);
        storePatientName = value;
    }
    public static String getStorePhysician() {
        return storePhysician;
    }

    public static void setStorePhysician(String value) {
        PreferenceStore.getInstance(null).putString(storePhysicianKey, value);
        storePhysician = value;
    }
    public static String getStudyFilterDate() {
        return storeStudyDate;
    }

    public static void setStudyFilterDate(String value) {
        PreferenceStore.getInstance(null).putString(storeStudyDateKey, value);
        storeStudyDate = value;
    }

    /**
     * Runs a verification against host:port and returns true only when getWarnings() on the result
     * is zero. It blocks the caller's thread. The four listed checked exceptions are printed and
     * give false; any unchecked exception propagates to the caller.
     */
    public static boolean verifyConnection(Context context,
                                           String host,
                                           int port,
                                           String calledAet,
                                           String callingAet,
                                           String username) {
        boolean result = false;
        // The app's "dcm" folder under the external files directory is handed to VerifyClient as
        // its path argument. sendFile reads from the same folder.
        File pathCert = new File(context.getExternalFilesDir(null), "dcm");
        try {
            VerifyClient verifyScu =
                    new VerifyClient(host, port, calledAet, pathCert);


            // The call's result goes straight to getWarnings(). A non-zero value and a thrown
            // exception both leave result false.
            int status = verifyScu.verify(callingAet, username).getWarnings();
            if (status == 0){
                result = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IncompatibleConnectionException e) {
            e.printStackTrace();
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sends one file of the app's "dcm" folder to the store server with C-STORE, in the transfer
     * syntax it was saved in. Returns true only on a success status; any exception is printed
     * and gives false.
     */
    public static boolean sendFile(Context context,
                                   String host,
                                   int port,
                                   String calledAet,
                                   String callingAet,
                                   String fileName) {
        // fileName is resolved inside the "dcm" folder, so callers pass a bare name rather than a
        // path.
        File file = new File(new File(context.getExternalFilesDir(null), "dcm"), fileName);
        try {
            Attributes fmi;
            Attributes data;
            // The meta header is read first, which leaves the stream at the dataset. The stream
            // closes before any network work starts.
            try (DicomInputStream in = new DicomInputStream(file)) {
                fmi = in.readFileMetaInformation();
                data = in.readDataset();
            }
            // The SOP class, instance and transfer syntax all come from the file meta information,
            // so the dataset is sent in the encoding it was saved in.
            String cuid = fmi.getString(Tag.MediaStorageSOPClassUID);
            String iuid = fmi.getString(Tag.MediaStorageSOPInstanceUID);
            String tsuid = fmi.getString(Tag.TransferSyntaxUID);
            AAssociateRQ rq = new AAssociateRQ();
            rq.setCalledAET(calledAet);
            // Offers a single presentation context, ID 1, with only the file's own transfer
            // syntax. If the server does not accept it, the store fails through the exception path
            // and the method returns false.
            rq.addPresentationContext(new PresentationContext(1, cuid, tsuid));
            // A fresh ApplicationEntity titled callingAet opens the association to host:port over
            // a connection named "storescu".
            Association as = new ApplicationEntity(callingAet).connect(new Connection("storescu", host, port), rq);
            try {
                // Only Status.Success counts as sent. Any warning or failure status also returns
                // false.
                return as.cstore(cuid, iuid, Priority.NORMAL, data, tsuid).getStatus() == Status.Success;
            } finally {
                // release runs whether cstore returns or throws, so the association is closed on
                // both paths.
                as.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }



    /**
     * Must run before the getters give stored values. It reads every static field, with strings
     * defaulting to empty and dcm2Delete to false. It is the one place here that passes a real
     * Context to PreferenceStore.getInstance.
     */
    public static void loadSettings(Context context){
        PreferenceStore preferences = PreferenceStore.getInstance(context);
        // mwlTheAeTitleKey feeds queryAeTitle, the value getWorklistAeTitle returns; the next line
        // feeds mwlAeTitle from a different key.
        queryAeTitle = preferences.getString(mwlTheAeTitleKey, "");
        mwlAeTitle = preferences.getString(mwlAeTitleKey, "");
        queryHost = preferences.getString(mwlIpKey, "");
        queryPort = preferences.getString(mwlPortKey,"");
        dcm1AeTitle = preferences.getString(dcm1TheAeTitleKey,"");
        dcm1Hospital = preferences.getString(dcm1HospitalKey,"");
        dcm1Ip = preferences.getString(dcm1IpKey,"");
        dcm1Physician = preferences.getString(dcm1PhysicianKey,"");
        dcm1Port = preferences.getString(dcm1PortKey,"");
        dcm1Station = preferences.getString(dcm1StationKey,"");
        dcm2TheAeTitle = preferences.getString(dcm2TheAeTitleKey,"");
        dcm2AeTitle = preferences.getString(dcm2AeTitleKey,"");
        dcm2Ip = preferences.getString(dcm2IpKey,"");
        dcm2Port = preferences.getString(dcm2PortKey,"");
        dcm2Delete = preferences.getBoolean(dcm2DeleteKey, false);

        startDate = preferences.getString(startDateKey, "");
        endDate = preferences.getString(endDateKey, "");
        patientId = preferences.getString(patientIdKey, "");
        patientName = preferences.getString(patientNameKey, "");
        physician = preferences.getString(physicianKey, "");
        modality = preferences.getString(modalityKey, "");
        accession = preferences.getString(accessionKey, "");

        storeStudyDate = preferences.getString(storeStudyDateKey, "");
        storePatientId = preferences.getString(storePatientIdKey, "");
        storePatientName = preferences.getString(storePatientNameKey, "");
        storePhysician = preferences.getString(storePhysicianKey, "");
        storeAccession = preferences.getString(storeAccessionKey, "");

    }



    /**
     * Returns at once, because the C-FIND runs on a new thread. Results and errors arrive only
     * through callback, which may be null. Patient ID, name, start date, modality and accession
     * come from the parameters. The end date and the performing physician come from the static
     * endDate and physician fields.
     */
    public static void queryWorklist(final Context context,
                                     final String host,
                                     final int port,
                                     final String calledAet,
                                     final String callingAet,
                                     final String patientId,
                                     final String patientName,
                                     final String studyDate,
                                     final String modality,
                                     final String accession,
                                     final QueryCallback callback){
        Thread thread = new Thread()
        {
            public void run() {
                super.run();
                FindClient findScu = new FindClient(host, port, calledAet);
                // Result files go under a folder named by a string resource inside the app's
                // external files directory.
                String DIR = context.getResources().getString(AppResources.StringIds.worklistDirectory);
                File dir = new File(context.getExternalFilesDir(null), DIR);
                String csvPath = dir.getAbsolutePath();
                findScu.setOutputDir(new File(csvPath));
                findScu.setCallback(callback);
                try {
                    // The name is wrapped in wildcards for substring matching: "ABC" is sent as
                    // "*ABC*", and an empty name becomes "**".
                    findScu.addKey(Tag.PatientName, "*" + patientName + "*");
                    // Keys with empty values ask the server to return those attributes without
                    // filtering on them. Patient ID and accession are sent as given, so an empty
                    // value there matches anything too.
                    findScu.addKey(Tag.PatientSex, "");
                    findScu.addKey(Tag.PatientAge, "");
                    findScu.addKey(Tag.PatientID, patientId);
                    findScu.addKey(Tag.PatientBirthDate, "");
                    findScu.addKey(Tag.Modality, "");
                    findScu.addKey(Tag.StudyInstanceUID, "");
                    findScu.addKey(Tag.AccessionNumber, accession);
                    findScu.addKey(Tag.RequestedProcedureID, "");
                    findScu.addKey(Tag.RequestingPhysician, "");
                    findScu.addKey(Tag.ReferringPhysicianName, "");
                    findScu.addKey(Tag.MedicalAlerts, "");
                    findScu.addKey(Tag.Allergies, "");

                    // Scheduled procedure step keys go into one item of
                    // ScheduledProcedureStepSequence. Matching on modality, start date and
                    // performing physician is done through that item.
                    Attributes sps = new Attributes();
                    sps.setString(Tag.Modality,
                            ElementDictionary.vrOf(Tag.Modality, null),
                            modality);
                    sps.setString(Tag.ScheduledProcedureStepID,
                            ElementDictionary.vrOf(Tag.ScheduledProcedureStepID, null),
                            "");
                    sps.setString(Tag.ScheduledProcedureStepDescription,
                            ElementDictionary.vrOf(Tag.ScheduledProcedureStepDescription, ""),
                            "");
                    String date = studyDate;
                    // with an end date the start date becomes a range
                    if (!endDate.isEmpty()){
                        // With studyDate S and endDate E, the key becomes "S-E". With an empty
                        // studyDate it becomes "-E", an open-start range. With an empty endDate
                        // the start date is sent alone.
                        date = date + "-" + endDate;
                    }
                    // The date is set with VR.DA explicitly. An empty value returns the date
                    // without filtering on it.
                    sps.setString(Tag.ScheduledProcedureStepStartDate, VR.DA, date);
                    sps.setString(Tag.ScheduledProcedureStepStartTime, VR.TM, "");
                    sps.setString(Tag.ScheduledPerformingPhysicianName,
                            ElementDictionary.vrOf(Tag.ScheduledPerformingPhysicianName, null),
                            physician);
                    sps.setString(Tag.ScheduledStationName,
                            ElementDictionary.vrOf(Tag.ScheduledStationName, null),
                            "");
                    sps.setString(Tag.RequestedContrastAgent,
                            ElementDictionary.vrOf(Tag.RequestedContrastAgent, null),
                            "");
                    sps.setString(Tag.ScheduledStationAETitle,
                            ElementDictionary.vrOf(Tag.ScheduledStationAETitle, null),
                            "");
                    sps.setString(Tag.ScheduledProcedureStepLocation,
                            ElementDictionary.vrOf(Tag.ScheduledProcedureStepLocation, null),
                            "");
                    sps.setString(Tag.PreMedication,
                            ElementDictionary.vrOf(Tag.PreMedication, null),
                            "");
                    sps.setString(Tag.CommentsOnTheScheduledProcedureStep,
                            ElementDictionary.vrOf(Tag.CommentsOnTheScheduledProcedureStep, null),
                            "");

                    // The sequence and the MWL information model must be set before query, which
                    // then runs on this worker thread using callingAet as this side's title.
                    findScu.addSequence(Tag.ScheduledProcedureStepSequence, sps);
                    findScu.setInformationModel(FindSCU.InformationModel.MWL);
                    findScu.query(callingAet);
                } catch (IOException e) {
                    // Each failure goes to callback only if one was given, and is then printed.
                    // The catches differ only in type, and the final Exception catch sends
                    // unchecked failures to the callback as well.
                    if (null != callback){
                        callback.onError(e);
                    }
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    if (null != callback){
                        callback.onError(e);
                    }
                    e.printStackTrace();
                } catch (IncompatibleConnectionException e) {
                    if (null != callback){
                        callback.onError(e);
                    }
                    e.printStackTrace();
                } catch (GeneralSecurityException e) {
                    if (null != callback){
                        callback.onError(e);
                    }
                    e.printStackTrace();
                } catch (Exception e){
                    if (null != callback){
                        callback.onError(e);
                    }
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    /**
     * Writes one bitmap to path as a DICOM file on the caller's thread, then asks the media
     * scanner to index it. New study, series and instance UIDs are made on each call, so every
     * saved image forms its own study and series.
     */
    public static void saveBitmapAsDicom(final Context context, Bitmap bitmap, final String path, final PatientRecord patientRecord, float spacing){
        List<Bitmap> images = new ArrayList<Bitmap>();
        images.add(bitmap);
        File dcmFile = new File(path);

        BitmapDicomWriter ibc = new BitmapDicomWriter();
        ibc.setPatient(patientRecord);
        ibc.setString(Tag.StudyInstanceUID, UIDUtils.createUID());
        ibc.setString(Tag.SeriesInstanceUID, UIDUtils.createUID());
        ibc.setString(Tag.SOPInstanceUID, UIDUtils.createUID());

        // The institution comes from the stored hospital setting. Manufacturer and software
        // version are fixed strings, and model and serial number come from AppConfig.
        ibc.setString(Tag.InstitutionName, getDcm1Hospital());
        ibc.setString(Tag.Manufacturer, "Acme Medical");
        ibc.setString(Tag.ManufacturerModelName, AppConfig.getModelName());
        ibc.setString(Tag.DeviceSerialNumber, AppConfig.getSerialNumber());
        ibc.setString(Tag.SoftwareVersions, "MY USG " + PermissionUtil.getVersionName(context));


        // A single ultrasound region item covers the whole image, from (0,0) to (width,height) of
        // the bitmap.
        Attributes ultrasound = new Attributes();
        ultrasound.setInt(Tag.RegionSpatialFormat, VR.US, 1);
        ultrasound.setInt(Tag.RegionDataType, VR.US, 1);
        ultrasound.setInt(Tag.RegionFlags, VR.UL, 2);
        ultrasound.setInt(Tag.RegionLocationMinX0, VR.UL, 0);
        ultrasound.setInt(Tag.RegionLocationMinY0, VR.UL, 0);
        int width = bitmap.getWidth();
        ultrasound.setInt(Tag.RegionLocationMaxX1, VR.UL, width);
        int height = bitmap.getHeight();
        ultrasound.setInt(Tag.RegionLocationMaxY1, VR.UL, height);

        // Reference pixel (1,1) maps to physical value 0 on both axes, so positions are measured
        // from the image corner.
        ultrasound.setInt(Tag.ReferencePixelX0, VR.SL, 1);
        ultrasound.setInt(Tag.ReferencePixelY0, VR.SL, 1);
        // unit code 3: centimetres
        ultrasound.setInt(Tag.PhysicalUnitsXDirection, VR.US, 3);
        ultrasound.setInt(Tag.PhysicalUnitsYDirection, VR.US, 3);
        ultrasound.setFloat(Tag.ReferencePixelPhysicalValueX, VR.FD, 0.0f );
        ultrasound.setFloat(Tag.ReferencePixelPhysicalValueY, VR.FD, 0.0f );
        // The spacing is divided by ten before being written as the per-pixel size on both axes. A
        // spacing of 0.5 becomes 0.05 centimetres per pixel.
        float spacingOfImage = spacing/10;
        ultrasound.setFloat(Tag.PhysicalDeltaX, VR.FD, spacingOfImage);
        ultrasound.setFloat(Tag.PhysicalDeltaY, VR.FD, spacingOfImage);
        // The transducer frequency for the current probe type and level is multiplied by 1000 and
        // truncated to an int: 3.5 becomes 3500.
        int frequency = (int)(AppConfig.getTransducerFrequency(AppConfig.getProbeType()
                , AppConfig.getFrequencyLevel()) * 1000);
        ultrasound.setInt(Tag.TransducerFrequency, VR.UL, frequency);

        ibc.setSequence(Tag.SequenceOfUltrasoundRegions, ultrasound);

        try {
            // A write failure is only printed. The media scanner broadcast below is still sent for
            // the path.
            int quality = BitmapDicomWriter.DEFAULT_QUALITY;
            ibc.write(images, dcmFile, quality);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent intent=new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.parse("file://" + dcmFile.getAbsolutePath()));
        context.sendBroadcast(intent);
    }
}
