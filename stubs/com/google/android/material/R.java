// Replacement for Material Components' R class (an AAR no registry here serves): the dimensions of
// the side-container back animation, kept in this app's resources.
package com.google.android.material;

public class R {
    public static final class dimen {
        public static int m3_back_progress_side_container_max_scale_x_distance_grow =
                com.calnozo.wirelessusg4.R.dimen.m3_back_progress_side_container_max_scale_x_distance_grow;
        public static int m3_back_progress_side_container_max_scale_x_distance_shrink =
                com.calnozo.wirelessusg4.R.dimen.m3_back_progress_side_container_max_scale_x_distance_shrink;
        public static int m3_back_progress_side_container_max_scale_y_distance =
                com.calnozo.wirelessusg4.R.dimen.m3_back_progress_side_container_max_scale_y_distance;
    }
}
