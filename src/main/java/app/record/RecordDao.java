package app.record;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The records of saved images and videos, in a SQLite database. init must run first;
 * getInstance(null) then returns the same store.
 */
public class RecordDao extends SQLiteOpenHelper {
    private static RecordDao instance;
    private static String owner = "";

    private RecordDao(Context context) {
        super(context, "records.db", null, 1);
    }

    /** Opens the store for this app; its records are owned by the app's package. */
    public static synchronized void init(Context context) {
        instance = new RecordDao(context.getApplicationContext());
        owner = context.getPackageName();
    }

    /** A null context returns the current store, which is null before init. */
    public static synchronized RecordDao getInstance(Context context) {
        if (instance == null && context != null) {
            init(context);
        }
        return instance;
    }

    public static String getOwner() {
        return owner;
    }

    /** An id no stored record has yet, one above the highest. */
    public static long generateId() {
        try (Cursor c = instance.getReadableDatabase().rawQuery("SELECT IFNULL(MAX(id), 0) + 1 FROM records", null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE records (id INTEGER PRIMARY KEY AUTOINCREMENT, code TEXT, name TEXT,"
                + " gender INTEGER, age INTEGER, time TEXT, uri TEXT, owner TEXT, type INTEGER, thumbnail BLOB)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Stores a record written under either the image save's names or the video export's; the
     * video export's (filePath) are stored as type 1. A recordId of 0 lets the store pick the id.
     */
    public void insert(DicomRecord record) {
        boolean video = record.filePath != null;
        ContentValues values = new ContentValues();
        if (record.recordId != 0) {
            values.put("id", record.recordId);
        }
        values.put("code", video ? record.patientCode : record.code);
        values.put("name", video ? record.patientName : record.name);
        values.put("gender", record.gender);
        values.put("age", record.age);
        values.put("time", video ? record.savedAt : record.createdAt);
        values.put("uri", video ? record.filePath : record.imagePath);
        values.put("owner", record.owner != null ? record.owner : owner);
        values.put("type", video ? 1 : record.type);
        values.put("thumbnail", record.thumbnail);
        record.id = getWritableDatabase().insert("records", null, values);
        record.recordId = record.id;
    }

    /** Every record, oldest first, each value under all of its names. */
    public List<DicomRecord> getAll() {
        List<DicomRecord> records = new ArrayList<DicomRecord>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT id, code, name, gender, age, time, uri, owner,"
                + " type, thumbnail FROM records ORDER BY id", null)) {
            while (c.moveToNext()) {
                DicomRecord r = new DicomRecord();
                r.id = r.recordId = c.getLong(0);
                r.code = r.patientCode = r.detail = nonNull(c.getString(1));
                r.name = r.patientName = nonNull(c.getString(2));
                r.gender = c.getInt(3);
                r.age = r.count = c.getInt(4);
                r.time = r.createdAt = r.savedAt = nonNull(c.getString(5));
                r.uri = r.imagePath = r.filePath = nonNull(c.getString(6));
                r.owner = c.getString(7);
                r.type = c.getInt(8);
                r.thumbnail = c.getBlob(9);
                records.add(r);
            }
        }
        return records;
    }

    public void delete(long id) {
        getWritableDatabase().delete("records", "id = ?", new String[] { String.valueOf(id) });
    }

    public void deleteAll() {
        getWritableDatabase().delete("records", null, null);
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
