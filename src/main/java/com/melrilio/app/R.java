package com.melrilio.app;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090004;
        public static int accessibility_service_description = 0x7f090000;
        public static int block_overlay_default_message = 0x7f090005;
        public static int timer_notification_title = 0x7f090067;
        public static int timer_notification_text = 0x7f090066;
        public static int youtube_limit_reached = 0x7f09006a;
        public static int return_home = 0x7f09005b;
        public static int shorts_blocked_message = 0x7f09005d;
    }

    public static final class style {
        private style() {}
        public static int Theme_MelriLio = 0x7f0a0009;
        public static int Theme_MelriLio_Overlay = 0x7f0a000a;
        public static int Theme_MelriLio_TranslucentDialog = 0x7f0a000b;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f040008;
        public static int ic_launcher_foreground = 0x7f040009;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080001;
        public static int ic_launcher_round = 0x7f080002;
    }

    public static final class xml {
        private xml() {}
        public static int accessibility_service_config = 0x7f0c0000;
        public static int device_admin = 0x7f0c0003;
        public static int backup_rules = 0x7f0c0001;
        public static int data_extraction_rules = 0x7f0c0002;
    }
}
