package zenlania.dnn;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int colorAccent = 2131034155;
        public static int colorPrimary = 2131034156;
        public static int colorPrimaryDark = 2131034157;
        public static int ic_launcher_background = 2131034168;
        public static int splash_background = 2131034197;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 2131165280;
        public static int ic_launcher_foreground = 2131165281;
        public static int splash = 2131165296;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
    }

    public static final class raw {
        private raw() {
        }

        public static int silence = 2131558400;
        public static int sleepy_bee = 2131558401;
    }

    public static final class string {
        private string() {
        }

        public static int accessibility_service_description = 2131623963;
        public static int app_name = 2131623965;
        public static int custom_url_scheme = 2131623973;
        public static int package_name = 2131623975;
        public static int title_activity_main = 2131623978;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;
    }

    public static final class xml {
        private xml() {
        }

        public static int accessibility_service_config = 2131820544;
        public static int config = 2131820545;
        public static int file_paths = 2131820546;
    }
}
