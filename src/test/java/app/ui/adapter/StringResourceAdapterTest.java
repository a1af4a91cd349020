package app.ui.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.calnozo.wirelessusg4.AppResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import ultrasound.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StringResourceAdapterTest {

    @Test
    public void usersLabelRenamedThroughPreferencesIsShown() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceStore.instance = null;
        PreferenceStore prefs = PreferenceStore.getInstance(context);
        prefs.prefs.edit().putString("edit_Users1", "Thyroid").putString("edit_cardiac", "Heart").commit();

        StringResourceAdapter adapter = new StringResourceAdapter(context, Arrays.asList("Users1", "cardiac"), null);
        FrameLayout parent = new FrameLayout(context);
        View row = adapter.getView(0, null, parent);
        assertEquals("Thyroid", ((TextView) row.findViewById(AppResources.ViewIds.textLabel)).getText().toString());
        assertEquals("Thyroid", adapter.getItemLabel(0));
        assertEquals("Thyroid", adapter.resolveLabel("Users1"));

        // Only "Users" keys are renamed; the others keep their resource text.
        View other = adapter.getView(1, null, parent);
        assertEquals("Cardiac", ((TextView) other.findViewById(AppResources.ViewIds.textLabel)).getText().toString());
        assertEquals("", adapter.resolveLabel(""));

        // With no rename stored, the resource text is shown.
        prefs.prefs.edit().remove("edit_Users1").commit();
        assertEquals("User 1", ((TextView) adapter.getView(0, null, parent).findViewById(AppResources.ViewIds.textLabel)).getText().toString());
    }
}
