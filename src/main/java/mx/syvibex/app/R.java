package mx.syvibex.app;

public final class R {

    private R() {
    }

    public static final class color {

        private color() {
        }

        public static int ic_launcher_background = 2130837508;
        public static int splash_background = 2130837511;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int ic_launcher_foreground = 2130968583;
    }

    public static final class font {

        private font() {
        }

        public static int barlowcondensed_bold = 2131034112;
        public static int barlowcondensed_extrabold = 2131034113;
        public static int barlowcondensed_semibold = 2131034114;
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 2131296256;
        public static int ic_launcher_round = 2131296257;
    }

    public static final class string {

        private string() {
        }

        public static int app_name = 2131361793;
    }

    public static final class style {

        private style() {
        }

        public static int Theme_SyviBex = 2131427338;
    }
}
