/*
 * Wraps one Android SharedPreferences file behind a shared static instance, with typed getters and
 * setters where each put commits at once.
 */
package ultrasound;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {
  public static PreferenceStore instance;
  public Context context;
  public SharedPreferences prefs;

  public PreferenceStore(Context ctx) {
    if (this.context == null) {
      this.context = ctx;
      // Mode 0 is Context.MODE_PRIVATE.
      prefs = this.context.getSharedPreferences(
          "com.mimero.smartuskit.preferences", 0);
    }
  }

  synchronized public static PreferenceStore getInstance(Context ctx) {
    // A null context never creates the instance, so callers get null until a call supplies a
    // context.
    if ((instance == null) && (ctx != null)) {
      instance = new PreferenceStore(ctx);
    }
    return instance;
  }

  public void reset() {
    // Clearing the static field makes the next getInstance build a new store; this object's prefs
    // stay usable.
    instance = null;
    context = null;
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    // SharedPreferences throws ClassCastException if the key holds another type.
    return prefs.getBoolean(key, defaultValue);
  }

  public float getFloat(String key, float defaultValue) {
    return prefs.getFloat(key, defaultValue);
  }

  public int getInt(String key, int defaultValue) {
    return prefs.getInt(key, defaultValue);
  }

  public String getString(String key, String defaultValue) {
    return prefs.getString(key, defaultValue);
  }

  public void putBoolean(String key, boolean value) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean(key, value);
    // commit writes synchronously; its success result is ignored.
    editor.commit();
  }

  public void putFloat(String key, float value) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putFloat(key, value);
    editor.commit();
  }

  public void putInt(String key, int value) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt(key, value);
    editor.commit();
  }

  public void putString(String key, String value) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(key, value);
    editor.commit();
  }
}
