/*
 * Keeps app-wide settings in two kinds of storage: static boolean flags for modes and views, which
 * live only in memory and start false on every process start, and persistent values in a private
 * SharedPreferences file named PREFS_NAME. init2 must run once with a Context before the persisted
 * accessors are used; those that call checkInitialized throw IllegalStateException while prefs is
 * still null. Each persisted getter returns its DEFAULT_ constant, or false, when its key has
 * never been written, and each setter writes through apply().
 */
package app.model;

import android.content.Context;
import android.content.SharedPreferences;

public class AppSettings
{
	/**
	 * Nothing saves these mode flags, and each setter assigns its own flag with no check against
	 * the others, so several modes can be true at the same time.
	 */
	public static boolean releaseMode = false;
	public static boolean debugMode = false;
	public static boolean testMode = false;
	public static boolean offlineMode = false;

	public static boolean isDebugMode()
	{
		return debugMode;
	}


	public static boolean isTestMode()
	{
		return testMode;
	}


	public static boolean isReleaseMode()
	{
		return releaseMode;
	}


	public static boolean isOfflineMode()
	{
		return offlineMode;
	}


	public static void setDebugMode(boolean mode)
	{
		debugMode = mode;
	}


	public static void setTestMode(boolean mode)
	{
		testMode = mode;
	}


	public static void setReleaseMode(boolean mode)
	{
		releaseMode = mode;
	}


	public static void setOfflineMode(boolean mode)
	{
		offlineMode = mode;
	}


	/**
	 * Changing this name makes init2 open a different file, so every value saved under the old
	 * file would read back as its default.
	 */
	public static final String PREFS_NAME = "app_settings";

	// Keys
	public static final String KEY_THEME = "theme";
	/**
	 * These key strings are the stored names; renaming one leaves values already saved under the
	 * old name unreachable, and reads fall back to the default.
	 */
	public static final String KEY_LANGUAGE = "language";
	public static final String KEY_AUTO_SAVE_IMAGE = "auto_save_image";
	public static final String KEY_AUTO_SAVE_VIDEO = "auto_save_video";
	public static final String KEY_SOUND_ENABLED = "sound_enabled";
	public static final String KEY_VIBRATION_ENABLED = "vibration_enabled";
	public static final String KEY_IMAGE_FORMAT = "image_format";
	public static final String KEY_VIDEO_FORMAT = "video_format";
	public static final String KEY_LOGIN_TYPE = "login_type";
	public static final String KEY_MEASURE_LARGE = "measure_large";

	// Default values
	public static final int THEME_LIGHT = 0;
	/**
	 * setTheme stores any int, so a value other than THEME_LIGHT or THEME_DARK is saved and
	 * returned by getTheme unchanged.
	 */
	public static final int THEME_DARK = 1;
	public static final int DEFAULT_THEME = THEME_LIGHT;
	/**
	 * getLanguage returns this when no language is saved, after clearAll, or after
	 * setLanguage(null), because putString with a null value removes the key.
	 */
	public static final String DEFAULT_LANGUAGE = "zh";
	public static final boolean DEFAULT_AUTO_SAVE_IMAGE = true;
	public static final boolean DEFAULT_AUTO_SAVE_VIDEO = true;
	public static final boolean DEFAULT_SOUND_ENABLED = true;
	public static final boolean DEFAULT_VIBRATION_ENABLED = true;
	public static final String DEFAULT_IMAGE_FORMAT = "jpeg";
	public static final String DEFAULT_VIDEO_FORMAT = "mp4";
	public static final int DEFAULT_LOGIN_TYPE = 0;

	/**
	 * Set only by init2 and read by every persisted accessor below.
	 */
	public static SharedPreferences prefs;

	public static void init2(Context context)
	{
		// Only the first call creates the handle; later calls keep it, whatever Context they pass.
		if (prefs == null)
		{
			prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		}
	}

	public static void checkInitialized()
	{
		if (prefs == null)
		{
			throw new IllegalStateException(
					"APPSetting must be initialized with init() before use");
		}
	}

	/**
	 * Clearing removes every key in the file, so all persisted getters then return their defaults;
	 * the static in-memory flags keep their values.
	 */
	public static void clearAll()
	{
		checkInitialized();
		prefs.edit().clear().apply();
	}

	public static void setMeasureLarge(boolean isLarge)
	{
		prefs.edit().putBoolean(KEY_MEASURE_LARGE, isLarge).apply();
	}

	// Theme
	public static int getTheme()
	{
		checkInitialized();
		// getInt throws ClassCastException if this key holds a value of another type, so the key
		// must keep one type across all writers.
		return prefs.getInt(KEY_THEME, DEFAULT_THEME);
	}

	public static void setTheme(int theme)
	{
		checkInitialized();
		// apply() changes the in-memory values at once, so the next getter sees the new theme, and
		// writes the file in the background without reporting a failure.
		prefs.edit().putInt(KEY_THEME, theme).apply();
	}

	// Language
	public static String getLanguage()
	{
		checkInitialized();
		return prefs.getString(KEY_LANGUAGE, DEFAULT_LANGUAGE);
	}

	public static void setLanguage(String language)
	{
		checkInitialized();
		prefs.edit().putString(KEY_LANGUAGE, language).apply();
	}

	// Auto Save Image
	public static boolean isAutoSaveImage()
	{
		checkInitialized();
		return prefs.getBoolean(KEY_AUTO_SAVE_IMAGE, DEFAULT_AUTO_SAVE_IMAGE);
	}

	public static void setAutoSaveImage(boolean enabled)
	{
		checkInitialized();
		prefs.edit().putBoolean(KEY_AUTO_SAVE_IMAGE, enabled).apply();
	}

	// Auto Save Video
	public static boolean isAutoSaveVideo()
	{
		checkInitialized();
		return prefs.getBoolean(KEY_AUTO_SAVE_VIDEO, DEFAULT_AUTO_SAVE_VIDEO);
	}

	public static void setAutoSaveVideo(boolean enabled)
	{
		checkInitialized();
		prefs.edit().putBoolean(KEY_AUTO_SAVE_VIDEO, enabled).apply();
	}

	// Measure Large
	public static boolean isMeasureLarge()
	{
		return prefs.getBoolean(KEY_MEASURE_LARGE, false);
	}

	// Sound Enabled
	public static boolean isSoundEnabled()
	{
		checkInitialized();
		return prefs.getBoolean(KEY_SOUND_ENABLED, DEFAULT_SOUND_ENABLED);
	}

	public static void setSoundEnabled(boolean enabled)
	{
		checkInitialized();
		prefs.edit().putBoolean(KEY_SOUND_ENABLED, enabled).apply();
	}

	// Vibration Enabled
	public static boolean isVibrationEnabled()
	{
		checkInitialized();
		return prefs.getBoolean(KEY_VIBRATION_ENABLED, DEFAULT_VIBRATION_ENABLED);
	}

	public static void setVibrationEnabled(boolean enabled)
	{
		checkInitialized();
		prefs.edit().putBoolean(KEY_VIBRATION_ENABLED, enabled).apply();
	}

	// Image Format
	public static String getImageFormat()
	{
		checkInitialized();
		return prefs.getString(KEY_IMAGE_FORMAT, DEFAULT_IMAGE_FORMAT);
	}

	public static void setImageFormat(String format)
	{
		checkInitialized();
		prefs.edit().putString(KEY_IMAGE_FORMAT, format).apply();
	}

	// Video Format
	public static String getVideoFormat()
	{
		checkInitialized();
		return prefs.getString(KEY_VIDEO_FORMAT, DEFAULT_VIDEO_FORMAT);
	}

	public static void setVideoFormat(String format)
	{
		checkInitialized();
		prefs.edit().putString(KEY_VIDEO_FORMAT, format).apply();
	}

	// Login Type
	public static int getLoginType()
	{
		checkInitialized();
		return prefs.getInt(KEY_LOGIN_TYPE, DEFAULT_LOGIN_TYPE);
	}

	public static void setLoginType(int type)
	{
		checkInitialized();
		prefs.edit().putInt(KEY_LOGIN_TYPE, type).apply();
	}

	// View flags kept in memory like the mode flags: they start false on every process start.
	public static boolean guideEnabled = false;
	public static boolean biopsyEnabled = false;
	public static boolean compareMode = false;
	public static boolean magnifierEnabled = false;

	public static boolean isGuideEnabled()
	{
		return guideEnabled;
	}

	public static void setGuideEnabled(boolean enabled)
	{
		guideEnabled = enabled;
	}

	public static boolean isBiopsyEnabled()
	{
		return biopsyEnabled;
	}

	public static void setBiopsyEnabled(boolean enabled)
	{
		biopsyEnabled = enabled;
	}

	public static boolean isCompareMode()
	{
		return compareMode;
	}

	public static void setCompareMode(boolean mode)
	{
		compareMode = mode;
	}

	public static boolean isMagnifierEnabled()
	{
		return magnifierEnabled;
	}

	/**
	 * Unlike the guide, biopsy, compare and magnifier flags above, overlay and needle are
	 * persisted, and both read as false until first written.
	 */
	public static final String KEY_OVERLAY_ENABLED = "overlay_enabled";
	public static final String KEY_NEEDLE_ENABLED = "needle_enabled";

	// Overlay
	public static boolean isOverlayEnabled()
	{
		checkInitialized();
		return prefs.getBoolean(KEY_OVERLAY_ENABLED, false);
	}

	public static void setOverlayEnabled(boolean enabled)
	{
		checkInitialized();
		prefs.edit().putBoolean(KEY_OVERLAY_ENABLED, enabled).apply();
	}

	// Needle
	public static boolean isNeedleEnabled()
	{
		checkInitialized();
		return prefs.getBoolean(KEY_NEEDLE_ENABLED, false);
	}

	public static void setNeedleEnabled(boolean enabled)
	{
		checkInitialized();
		prefs.edit().putBoolean(KEY_NEEDLE_ENABLED, enabled).apply();
	}
}
