package com.velvozo.carmode;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f040001;
        public static int ic_launcher_foreground = 0x7f040002;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f090000;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f0a0000;

        private style() {
        }
    }

    public static final class color {
        public static int brand = 0x7f020000;
        public static int night = 0x7f020001;

        private color() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {
        }
    }
}
