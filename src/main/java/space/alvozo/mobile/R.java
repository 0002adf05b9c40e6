package space.alvozo.mobile;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int colorAccent = 2131034155;
        public static int colorPrimary = 2131034156;
        public static int colorPrimaryDark = 2131034157;
        public static int ic_launcher_background = 2131034168;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131165280;
        public static int ic_launcher_foreground = 2131165281;
        public static int ic_stat_pace = 2131165282;
        public static int pace_alarm_bell = 2131165298;
        public static int pace_launcher_mark = 2131165299;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
    }

    public static final class raw {
        private raw() {}

        public static int pace_alarm_alarm = 2131558400;
        public static int pace_alarm_beep = 2131558401;
        public static int pace_alarm_bell = 2131558402;
        public static int pace_alarm_bowl = 2131558403;
        public static int pace_alarm_chime = 2131558404;
        public static int pace_alarm_digital = 2131558405;
        public static int pace_alarm_lofi = 2131558406;
        public static int pace_alarm_nature = 2131558407;
        public static int pace_alarm_rain = 2131558408;
        public static int pace_alarm_soft = 2131558409;
        public static int pace_alarm_waves = 2131558410;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131623964;
        public static int custom_url_scheme = 2131623972;
        public static int package_name = 2131623974;
        public static int title_activity_main = 2131623977;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;
    }

    public static final class xml {
        private xml() {}

        public static int config = 2131820544;
        public static int file_paths = 2131820545;
    }
}
