// Stands in for the shrunk Material R class: the dimensions of the side-container back animation,
// kept in this app's resources.
package f3;

import com.calnozo.wirelessusg4.R;

public class a_2 {
    public static final class f_2 {
        public static int u2 = R.dimen.m3_back_progress_side_container_max_scale_x_distance_grow;
        public static int v2 = R.dimen.m3_back_progress_side_container_max_scale_x_distance_shrink;
        public static int w2 = R.dimen.m3_back_progress_side_container_max_scale_y_distance;
    }
}
