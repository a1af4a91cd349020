package app.record;

/**
 * One saved image or video. Its writers and readers name the fields three ways, and RecordDao
 * keeps each value under one column, filling every name on reading:
 * the image save writes code, name, createdAt and imagePath; the video export writes
 * patientCode, patientName, savedAt, filePath and recordId; the record list reads id, name,
 * detail (the patient code), count (the age), type (1 for a video), time and uri.
 */
public class DicomRecord {
    public long id;
    public String name;
    public String detail;
    public int count;
    public int type;
    public String time;
    public byte[] thumbnail;
    public String uri;

    public String code;
    public int gender;
    public int age;
    public String createdAt;
    public String imagePath;
    public String owner;

    public String patientCode;
    public String patientName;
    public String savedAt;
    public String filePath;
    public long recordId;
}
