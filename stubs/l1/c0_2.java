// Stands in for the shrunk androidx.core GravityCompat: gravity resolved for a layout direction.
package l1;

import android.view.Gravity;

public class c0_2 {
    public static int d(int gravity, int layoutDirection) {
        return Gravity.getAbsoluteGravity(gravity, layoutDirection);
    }
}
