package tools;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import app.model.PatientRecord;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.ElementDictionary;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomOutputStream;
import org.dcm4che3.net.pdu.AAssociateRQAC;
import org.dcm4che3.util.UIDUtils;

/**
 * Writes bitmaps as one ultrasound image file: each bitmap is one JPEG baseline frame of the
 * encapsulated pixel data, so one bitmap gives a US image and several a US multi-frame image.
 * Patient, UIDs and other attributes set beforehand go into the same file.
 */
public class BitmapDicomWriter {
    public static final int DEFAULT_QUALITY = 90;

    private final Attributes attrs = new Attributes();

    /** Name, ID (the patient code) and sex: "M" for male, else "F". */
    public void setPatient(PatientRecord patient) {
        setString(Tag.PatientName, patient.getName());
        setString(Tag.PatientID, patient.getCode());
        setString(Tag.PatientSex, patient.getGender() == PatientRecord.GENDER_MALE ? "M" : "F");
    }

    public void setString(int tag, String value) {
        attrs.setString(tag, ElementDictionary.vrOf(tag, null), value);
    }

    public void setSequence(int tag, Attributes item) {
        attrs.newSequence(tag, 1).add(item);
    }

    /** All bitmaps must have the size of the first. */
    public void write(List<Bitmap> images, File file, int quality) throws IOException {
        Bitmap first = images.get(0);
        String cuid = images.size() > 1 ? UID.UltrasoundMultiFrameImageStorage : UID.UltrasoundImageStorage;
        if (!attrs.contains(Tag.SOPInstanceUID)) {
            setString(Tag.SOPInstanceUID, UIDUtils.createUID());
        }
        Date now = new Date();
        String date = new SimpleDateFormat("yyyyMMdd").format(now);
        String time = new SimpleDateFormat("HHmmss").format(now);
        setString(Tag.SpecificCharacterSet, "ISO_IR 192");
        setString(Tag.ImageType, "ORIGINAL\\PRIMARY");
        setString(Tag.SOPClassUID, cuid);
        setString(Tag.StudyDate, date);
        setString(Tag.StudyTime, time);
        setString(Tag.ContentDate, date);
        setString(Tag.ContentTime, time);
        setString(Tag.Modality, "US");
        setString(Tag.SeriesNumber, "1");
        setString(Tag.InstanceNumber, "1");
        attrs.setInt(Tag.SamplesPerPixel, VR.US, 3);
        setString(Tag.PhotometricInterpretation, "YBR_FULL_422");
        attrs.setInt(Tag.PlanarConfiguration, VR.US, 0);
        if (images.size() > 1) {
            setString(Tag.NumberOfFrames, String.valueOf(images.size()));
        }
        attrs.setInt(Tag.Rows, VR.US, first.getHeight());
        attrs.setInt(Tag.Columns, VR.US, first.getWidth());
        attrs.setInt(Tag.BitsAllocated, VR.US, 8);
        attrs.setInt(Tag.BitsStored, VR.US, 8);
        attrs.setInt(Tag.HighBit, VR.US, 7);
        attrs.setInt(Tag.PixelRepresentation, VR.US, 0);
        setString(Tag.LossyImageCompression, "01");
        Fragments frames = attrs.newFragments(Tag.PixelData, VR.OB, images.size() + 1);
        // the first item is the basic offset table, left empty
        frames.add(new byte[0]);
        for (Bitmap image : images) {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.JPEG, quality, jpeg);
            frames.add(jpeg.toByteArray());
        }

        Attributes fmi = new Attributes();
        fmi.setBytes(Tag.FileMetaInformationVersion, VR.OB, new byte[] { 0, 1 });
        fmi.setString(Tag.MediaStorageSOPClassUID, VR.UI, cuid);
        fmi.setString(Tag.MediaStorageSOPInstanceUID, VR.UI, attrs.getString(Tag.SOPInstanceUID));
        fmi.setString(Tag.TransferSyntaxUID, VR.UI, UID.JPEGBaseline8Bit);
        fmi.setString(Tag.ImplementationClassUID, VR.UI, AAssociateRQAC.IMPL_CLASS_UID);
        fmi.setString(Tag.ImplementationVersionName, VR.SH, AAssociateRQAC.IMPL_VERSION_NAME);
        try (DicomOutputStream out = new DicomOutputStream(file)) {
            out.writeDataset(fmi, attrs);
        }
    }
}
