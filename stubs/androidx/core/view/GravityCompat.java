// Replacement for androidx.core.view.GravityCompat (an AAR no registry here serves):
// gravity resolved for a layout direction.
package androidx.core.view;

import android.view.Gravity;

public class GravityCompat {
    public static int getAbsoluteGravity(int gravity, int layoutDirection) {
        return Gravity.getAbsoluteGravity(gravity, layoutDirection);
    }
}
