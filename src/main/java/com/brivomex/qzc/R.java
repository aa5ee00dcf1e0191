package com.brivomex.qzc;

public final class R {

    public static final class drawable {
        public static int launch_background = 2131165298;
        public static int phone_login = 2131165313;
        private drawable() {
        }
    }

    public static final class id {
        public static int btn_back = 2131230815;
        public static int toolbar = 2131230960;
        public static int tv_switch = 2131230969;
        public static int webView = 2131230980;
        private id() {
        }
    }

    public static final class layout {
        public static int activity_custom_web = 2131427356;
        public static int custom_full_port = 2131427365;
        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        private mipmap() {
        }
    }

    public static final class raw {
        public static int app_config = 2131558400;
        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int custom_slogan = 2131623975;
        public static int custom_title = 2131623976;
        public static int custom_toast = 2131623977;
        public static int switch_msg = 2131623999;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131689477;
        public static int ConfirmDialogTheme = 2131689635;
        public static int LaunchTheme = 2131689637;
        public static int NormalTheme = 2131689638;
        public static int Theme_AuthWeb_NoTitleBar_Fixed = 2131689780;
        public static int authsdk_activity_dialog = 2131689866;
        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131820544;
        private xml() {
        }
    }
}
