package cat.xoriguer.radars;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f050043;

        public static int xoriguer_inici_fons = 0x7f050068;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7f070075;

        public static int ic_launcher_foreground = 0x7f070076;

        public static int ic_stat_radar = 0x7f070077;

        public static int splash = 0x7f070087;

        public static int splash_icona = 0x7f070088;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0b001c;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;

        public static int ic_launcher_background = 0x7f0c0001;

        public static int ic_launcher_foreground = 0x7f0c0002;

        public static int ic_launcher_round = 0x7f0c0003;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0d001c;

        public static int capacitor_background_geolocation_notification_channel_name = 0x7f0d0024;

        public static int capacitor_background_geolocation_notification_color = 0x7f0d0025;

        public static int capacitor_background_geolocation_notification_icon = 0x7f0d0026;

        public static int custom_url_scheme = 0x7f0d0039;

        public static int package_name = 0x7f0d003b;

        public static int title_activity_main = 0x7f0d003e;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f0e0005;

        public static int AppTheme_NoActionBar = 0x7f0e0006;

        public static int AppTheme_NoActionBarLaunch = 0x7f0e0007;
    }

    public static final class xml {
        private xml() {}

        public static int config = 0x7f100000;

        public static int file_paths = 0x7f100001;
    }
}
