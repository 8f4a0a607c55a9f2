package com.quasavex.hummingbirdsvc;

public final class R {
    public static final class color {
        public static final int activity_no_device_background = 0x7f010000;
        public static final int button_disable = 0x7f010001;
        public static final int button_disable_dark = 0x7f010002;
        public static final int button_normal = 0x7f010003;
        public static final int button_press = 0x7f010004;
        public static final int button_retry_normal = 0x7f010005;
        public static final int button_retry_press = 0x7f010006;
        public static final int button_text_color = 0x7f010007;
        public static final int circle_color = 0x7f010008;
        public static final int circle_progress_color = 0x7f010009;
        public static final int colorAccent = 0x7f01000a;
        public static final int colorPrimary = 0x7f01000b;
        public static final int colorPrimaryDark = 0x7f01000c;
        public static final int common_background_color = 0x7f01000d;
        public static final int common_item_background_color = 0x7f01000e;
        public static final int default_circular_color = 0x7f01000f;
        public static final int default_circular_progress_color = 0x7f010010;
        public static final int dialog_background_color = 0x7f010011;
        public static final int dialog_background_color_black = 0x7f010012;
        public static final int dialog_ok_color = 0x7f010013;
        public static final int download_item_background = 0x7f010014;
        public static final int guide_background = 0x7f010015;
        public static final int hb_black = 0x7f010016;
        public static final int page_protocol_detail_cannel_background_color = 0x7f010017;
        public static final int page_protocol_detail_cannel_color = 0x7f010018;
        public static final int page_protocol_detail_color = 0x7f010019;
        public static final int page_protocol_title_color = 0x7f01001a;
        public static final int progressbar_background_color = 0x7f01001b;
        public static final int progressbar_progress_download_color = 0x7f01001c;
        public static final int progressbar_progress_install_color = 0x7f01001d;
        public static final int text_black = 0x7f01001e;
        public static final int text_color_no_alpha20 = 0x7f01001f;
        public static final int text_color_no_alpha30 = 0x7f010020;
        public static final int text_color_no_alpha60 = 0x7f010021;
        public static final int text_color_no_alpha90 = 0x7f010022;
        public static final int text_gray = 0x7f010023;
        public static final int text_gray_alpha20 = 0x7f010024;
        public static final int text_gray_alpha30 = 0x7f010025;
        public static final int text_white = 0x7f010026;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f020000;
        public static final int activity_vertical_margin = 0x7f020001;
    }

    public static final class drawable {
        public static final int aos_vrcontroller_launcher = 0x7f030000;
        public static final int ic_launcher = 0x7f030001;
        public static final int icon = 0x7f030002;
        public static final int icon_dialog_right_text_color = 0x7f030003;
    }

    public static final class id {
        public static final int action_settings = 0x7f040000;
        public static final int confirmbtn = 0x7f040001;
        public static final int container = 0x7f040002;
        public static final int tv_message = 0x7f040003;
        public static final int tv_title = 0x7f040004;
    }

    public static final class layout {
        public static final int activity_huming_bird_controller_service = 0x7f050000;
        public static final int common_dailog = 0x7f050001;
        public static final int fragment_huming_bird_controller = 0x7f050002;
        public static final int main = 0x7f050003;
    }

    public static final class menu {
        public static final int huming_bird_controller = 0x7f060000;
    }

    public static final class string {
        public static final int action_settings = 0x7f070000;
        public static final int app_name = 0x7f070001;
        public static final int app_name1 = 0x7f070002;
        public static final int app_name_lg = 0x7f070003;
        public static final int confirm = 0x7f070004;
        public static final int hello_world = 0x7f070005;
        public static final int message = 0x7f070006;
        public static final int title = 0x7f070007;
    }

    public static final class style {
        public static final int AppBaseTheme = 0x7f080000;
        public static final int AppTheme = 0x7f080001;
        public static final int dialog = 0x7f080002;
    }
}
