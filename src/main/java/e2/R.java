package e2;

public final class R {
	public static final class attr {
        public static int attr_a = 2130968622;
        public static int attr_b = 2130969082;
        public static int attr_c = 2130969084;
        public static int attr_d = 2130969085;
        public static int attr_e = 2130969086;
        public static int attr_f = 2130969087;
        public static int attr_g = 2130969088;
        public static int attr_h = 2130969089;
        public static int attr_i = 2130969091;
        public static int attr_j = 2130969092;
        public static int attr_k = 2130969093;
        public static int attr_l = 2130969781;
    }
	
    public static final class color {
        public static int color_a = 2131100375;
        public static int color_b = 2131100376;
        public static int color_c = 2131100386;
        public static int color_d = 2131100388;
    }
	
    public static final class dimen {
        public static int dimen_a = 2131165271;
        public static int dimen_b = 2131165272;
        public static int dimen_c = 2131165273;
        public static int dimen_d = 2131165274;
        public static int dimen_e = 2131165275;
        public static int dimen_f = 2131165276;
        public static int dimen_g = 2131165277;
        public static int dimen_h = 2131166343;
        public static int dimen_i = 2131166344;
        public static int dimen_j = 2131166345;
        public static int dimen_k = 2131166346;
        public static int dimen_l = 2131166347;
        public static int dimen_m = 2131166348;
        public static int dimen_n = 2131166349;
        public static int dimen_o = 2131166350;
        public static int dimen_p = 2131166351;
        public static int dimen_q = 2131166352;
        public static int dimen_r = 2131166353;
        public static int dimen_s = 2131166354;
        public static int dimen_t = 2131166355;
        public static int dimen_u = 2131166356;
        public static int dimen_v = 2131166357;
    }
	
    public static final class drawable {
        public static int drawable_a = 2131231039;
        public static int drawable_b = 2131231040;
        public static int drawable_c = 2131231041;
        public static int drawable_d = 2131231042;
        public static int drawable_e = 2131231043;
        public static int drawable_f = 2131231044;
        public static int drawable_g = 2131231045;
        public static int drawable_h = 2131231046;
        public static int drawable_i = 2131231047;
        public static int drawable_j = 2131231048;
        public static int drawable_k = 2131231049;
        public static int drawable_l = 2131231050;
    }
	
    public static final class id {
        public static int id_A = 2131297058;
        public static int id_B = 2131297059;
        public static int id_a = 2131296315;
        public static int id_b = 2131296317;
        public static int id_c = 2131296318;
        public static int id_d = 2131296324;
        public static int id_e = 2131296325;
        public static int id_f = 2131296339;
        public static int id_g = 2131296349;
        public static int id_h = 2131296391;
        public static int id_i = 2131296577;
        public static int id_j = 2131296612;
        public static int id_k = 2131296613;
        public static int id_l = 2131296621;
        public static int id_m = 2131296624;
        public static int id_n = 2131296637;
        public static int id_o = 2131296638;
        public static int id_p = 2131296824;
        public static int id_q = 2131296826;
        public static int id_r = 2131296827;
        public static int id_s = 2131296828;
        public static int id_t = 2131296944;
        public static int id_u = 2131296945;
        public static int id_v = 2131297038;
        public static int id_w = 2131297039;
        public static int id_x = 2131297040;
        public static int id_y = 2131297042;
        public static int id_z = 2131297043;
    }
	
    public static final class integer {
        public static int integer_a = 2131361859;
    }
	
    public static final class layout {
        public static int layout_a = 2131492991;
        public static int layout_b = 2131492992;
        public static int layout_c = 2131492993;
        public static int layout_d = 2131492994;
        public static int layout_e = 2131492995;
        public static int layout_f = 2131492996;
    }
	
    public static final class style {
        public static int style_a = 2131755362;
    }
	
    public static final class string {
        public static int string_a = 2131820998;
        public static int string_b = 2131820999;
        public static int string_c = 2131821000;
        public static int string_d = 2131821001;
        public static int string_e = 2131821002;
        public static int string_f = 2131821360;
        public static int string_g = 2131821361;
    }
	
    public static final class styleable {
        public static int[] styleable_a = { 16843173, 16843551, 16844359, 2130968622, 2130969186 };
        public static int styleable_A = 0;
        public static int styleable_B = 1;
        public static int styleable_C = 2;
        public static int styleable_D = 3;
        public static int styleable_E = 4;
        public static int styleable_F = 5;
        public static int styleable_G = 6;
        public static int styleable_H = 7;
        public static int styleable_I = 8;
        public static int styleable_J = 9;
        public static int styleable_K = 10;
        public static int styleable_L = 11;
        public static int[] styleable_M = { 16843173, 16844052 };
        public static int styleable_N = 0;
        public static int styleable_O = 1;
        public static int styleable_b = 0;
        public static int styleable_c = 1;
        public static int styleable_d = 2;
        public static int styleable_e = 3;
        public static int styleable_f = 4;
        public static int[] styleable_g = { 2130969084, 2130969085, 2130969086, 2130969087, 2130969088, 2130969089, 2130969090 };
        public static int styleable_h = 0;
        public static int styleable_i = 1;
        public static int styleable_j = 2;
        public static int styleable_k = 3;
        public static int styleable_l = 4;
        public static int styleable_m = 5;
        public static int styleable_n = 6;
        public static int[] styleable_o = { 16844082, 16844083, 16844095, 16844143, 16844144, 2130969082, 2130969091, 2130969092, 2130969093, 2130969781 };
        public static int styleable_p = 0;
        public static int styleable_q = 1;
        public static int styleable_r = 2;
        public static int styleable_s = 3;
        public static int styleable_t = 4;
        public static int styleable_u = 5;
        public static int styleable_v = 6;
        public static int styleable_w = 7;
        public static int styleable_x = 8;
        public static int styleable_y = 9;
        public static int[] styleable_z = { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };
    }
}
