// Stands in for org.dcm4che3.data.ElementDictionary of the dcm4che3 library: the VR of each tag
// in Tag (per DICOM PS3.6), and a tag looked up by its keyword.
package org.dcm4che3.data;

import java.util.HashMap;
import java.util.Map;

public class ElementDictionary {
    private static final Map<Integer, VR> VRS = new HashMap<Integer, VR>();

    static {
        put(VR.UL, Tag.CommandGroupLength, Tag.FileMetaInformationGroupLength, Tag.RegionFlags,
                Tag.RegionLocationMinX0, Tag.RegionLocationMinY0, Tag.RegionLocationMaxX1,
                Tag.RegionLocationMaxY1, Tag.TransducerFrequency);
        put(VR.UI, Tag.AffectedSOPClassUID, Tag.AffectedSOPInstanceUID, Tag.MediaStorageSOPClassUID,
                Tag.MediaStorageSOPInstanceUID, Tag.TransferSyntaxUID, Tag.ImplementationClassUID,
                Tag.SOPClassUID, Tag.SOPInstanceUID, Tag.StudyInstanceUID, Tag.SeriesInstanceUID);
        put(VR.US, Tag.CommandField, Tag.MessageID, Tag.MessageIDBeingRespondedTo, Tag.Priority,
                Tag.CommandDataSetType, Tag.Status, Tag.RegionSpatialFormat, Tag.RegionDataType,
                Tag.PhysicalUnitsXDirection, Tag.PhysicalUnitsYDirection, Tag.SamplesPerPixel,
                Tag.PlanarConfiguration, Tag.Rows, Tag.Columns, Tag.BitsAllocated, Tag.BitsStored,
                Tag.HighBit, Tag.PixelRepresentation);
        put(VR.LO, Tag.ErrorComment, Tag.Manufacturer, Tag.InstitutionName, Tag.ManufacturerModelName,
                Tag.PatientID, Tag.MedicalAlerts, Tag.Allergies, Tag.DeviceSerialNumber,
                Tag.SoftwareVersions, Tag.RequestedContrastAgent, Tag.ScheduledProcedureStepDescription,
                Tag.PreMedication);
        put(VR.OB, Tag.FileMetaInformationVersion, Tag.PixelData);
        put(VR.SH, Tag.ImplementationVersionName, Tag.AccessionNumber, Tag.StudyID,
                Tag.ScheduledProcedureStepID, Tag.ScheduledStationName, Tag.ScheduledProcedureStepLocation,
                Tag.RequestedProcedureID);
        put(VR.CS, Tag.SpecificCharacterSet, Tag.ImageType, Tag.Modality, Tag.PatientSex,
                Tag.PhotometricInterpretation, Tag.LossyImageCompression);
        put(VR.DA, Tag.StudyDate, Tag.ContentDate, Tag.PatientBirthDate, Tag.ScheduledProcedureStepStartDate);
        put(VR.TM, Tag.StudyTime, Tag.ContentTime, Tag.ScheduledProcedureStepStartTime);
        put(VR.PN, Tag.ReferringPhysicianName, Tag.PatientName, Tag.RequestingPhysician,
                Tag.ScheduledPerformingPhysicianName);
        put(VR.AS, Tag.PatientAge);
        put(VR.SQ, Tag.SequenceOfUltrasoundRegions, Tag.ScheduledProcedureStepSequence);
        put(VR.SL, Tag.ReferencePixelX0, Tag.ReferencePixelY0);
        put(VR.FD, Tag.ReferencePixelPhysicalValueX, Tag.ReferencePixelPhysicalValueY,
                Tag.PhysicalDeltaX, Tag.PhysicalDeltaY);
        put(VR.IS, Tag.SeriesNumber, Tag.InstanceNumber, Tag.NumberOfFrames);
        put(VR.AE, Tag.ScheduledStationAETitle);
        put(VR.LT, Tag.CommentsOnTheScheduledProcedureStep);
    }

    private static void put(VR vr, int... tags) {
        for (int tag : tags) {
            VRS.put(tag, vr);
        }
    }

    /** The VR of a tag; group lengths are UL, and a tag this dictionary lacks is UN. */
    public static VR vrOf(int tag, String privateCreator) {
        VR vr = VRS.get(tag);
        if (vr != null) {
            return vr;
        }
        return (tag & 0xFFFF) == 0 ? VR.UL : VR.UN;
    }

    /** The tag named by a keyword of Tag, such as "PatientName", or -1. */
    public static int tagForKeyword(String keyword, String privateCreator) {
        try {
            return Tag.class.getField(keyword).getInt(null);
        } catch (ReflectiveOperationException e) {
            return -1;
        }
    }
}
