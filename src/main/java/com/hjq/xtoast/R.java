package com.hjq.xtoast;

public final class R {
    private R() {}

    public static final class color {
        public static final int colorAccent = 0x7f050233;
        public static final int colorPrimary = 0x7f050236;
        public static final int colorPrimaryDark = 0x7f050238;

        private color() {}
    }

    public static final class drawable {
        public static final int dialog_toast_bg = 0x7f070087;

        private drawable() {}
    }

    public static final class layout {
        public static final int activity_main = 0x7f0b002a;
        public static final int toast_hint = 0x7f0b007b;
        public static final int toast_phone = 0x7f0b007c;

        private layout() {}
    }

    public static final class mipmap {
        public static final int ic_dialog_tip_error = 0x7f0d001c;
        public static final int ic_dialog_tip_finish = 0x7f0d001d;
        public static final int ic_dialog_tip_warning = 0x7f0d001e;
        public static final int ic_float_bg = 0x7f0d0021;
        public static final int ic_launcher = 0x7f0d002c;
        public static final int ic_launcher_round = 0x7f0d002d;

        private mipmap() {}
    }

    public static final class string {
        public static final int app_name = 0x7f0f001f;

        private string() {}
    }
}
