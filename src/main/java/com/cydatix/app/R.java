package com.cydatix.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int app_icon       = 0x7f050000;
        public static int tv_banner      = 0x7f050068;
        public static int list_focus     = 0x7f050058;
        public static int tile_bg        = 0x7f050066;
        public static int tool_bg        = 0x7f050067;
        public static int overlay_bg     = 0x7f050065;
        public static int ic_list        = 0x7f050052;
        public static int ic_mute        = 0x7f050053;
        public static int ic_sound       = 0x7f050056;
        public static int ic_scan        = 0x7f050055;
        public static int ic_web         = 0x7f050057;
        public static int ic_quit        = 0x7f050054;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0b0000;
    }
}
