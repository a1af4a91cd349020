// Replacement for androidx.appcompat.app.AppCompatActivity (an AAR no registry here serves):
// the activity base the app's screens extend, on the platform Activity.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
