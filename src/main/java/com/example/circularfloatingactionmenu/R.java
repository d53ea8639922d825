package com.example.circularfloatingactionmenu;

public final class R {
    public static final class dimen {
        public static final int action_button_content_margin = 0x7f09007c;
        public static final int action_button_margin = 0x7f09007d;
        public static final int action_button_size = 0x7f09007e;
        public static final int action_menu_radius = 0x7f09007f;
        public static final int sub_action_button_content_margin = 0x7f090171;
        public static final int sub_action_button_size = 0x7f090172;
    }
    public static final class drawable {
        public static final int button_action = 0x7f020057;
        public static final int button_action_dark = 0x7f020058;
        public static final int button_action_dark_selector = 0x7f020059;
        public static final int button_action_dark_touch = 0x7f02005a;
        public static final int button_action_selector = 0x7f02005b;
        public static final int button_action_touch = 0x7f02005c;
        public static final int button_sub_action = 0x7f02005d;
        public static final int button_sub_action_dark = 0x7f02005e;
        public static final int button_sub_action_dark_selector = 0x7f02005f;
        public static final int button_sub_action_dark_touch = 0x7f020060;
        public static final int button_sub_action_primary_prod = 0x7f020061;
        public static final int button_sub_action_primary_prod_selector = 0x7f020062;
        public static final int button_sub_action_primary_prod_touch = 0x7f020063;
        public static final int button_sub_action_primary_stage = 0x7f020064;
        public static final int button_sub_action_primary_stage_selector = 0x7f020065;
        public static final int button_sub_action_primary_stage_touch = 0x7f020066;
        public static final int button_sub_action_selector = 0x7f020067;
        public static final int button_sub_action_touch = 0x7f020068;
    }
    public static final class string {
        public static final int app_name = 0x7f0800b4;
    }
}
