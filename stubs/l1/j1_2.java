// Stands in for the shrunk androidx.core ViewCompat: the view's resolved layout direction.
package l1;

import android.view.View;

public class j1_2 {
    public static int Z(View view) {
        return view.getLayoutDirection();
    }
}
