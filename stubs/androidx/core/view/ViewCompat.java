// Replacement for androidx.core.view.ViewCompat (an AAR no registry here serves):
// the view's resolved layout direction.
package androidx.core.view;

import android.view.View;

public class ViewCompat {
    public static int getLayoutDirection(View view) {
        return view.getLayoutDirection();
    }
}
