// Stands in for org.dcm4che3.data.UID of the dcm4che3 library: the UIDs this app uses
// (values per DICOM PS3.6 annex A).
package org.dcm4che3.data;

public class UID {
    public static final String Verification = "1.2.840.10008.1.1";
    public static final String ImplicitVRLittleEndian = "1.2.840.10008.1.2";
    public static final String ExplicitVRLittleEndian = "1.2.840.10008.1.2.1";
    public static final String JPEGBaseline8Bit = "1.2.840.10008.1.2.4.50";
    public static final String DICOMApplicationContext = "1.2.840.10008.3.1.1.1";
    public static final String UltrasoundMultiFrameImageStorage = "1.2.840.10008.5.1.4.1.1.3.1";
    public static final String UltrasoundImageStorage = "1.2.840.10008.5.1.4.1.1.6.1";
    public static final String ModalityWorklistInformationModelFind = "1.2.840.10008.5.1.4.31";
}
