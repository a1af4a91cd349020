package network;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The names of the DICOM files already sent to the store server, kept in a small SQLite
 * database. init must run first; getInstance(null) then returns the same registry.
 */
public class DcmRegistry extends SQLiteOpenHelper {
    private static DcmRegistry instance;

    private DcmRegistry(Context context) {
        super(context, "dcm_registry.db", null, 1);
    }

    public static synchronized void init(Context context) {
        instance = new DcmRegistry(context.getApplicationContext());
    }

    /** A null context returns the current registry, which is null before init. */
    public static synchronized DcmRegistry getInstance(Context context) {
        if (instance == null && context != null) {
            init(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE sent (name TEXT PRIMARY KEY)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<String> getFileNames() {
        List<String> names = new ArrayList<String>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT name FROM sent ORDER BY rowid", null)) {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        }
        return names;
    }

    /** Adding a name already listed changes nothing. */
    public void add(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        getWritableDatabase().insertWithOnConflict("sent", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }
}
