package cat.lameva.iptv;

public final class R {
    private R() {}

    public static final class id {
        public static int tv_controls_safe_area = 0x7f070092;
        public static int tv_player_toolbar = 0x7f070093;
        public static int tv_player_transport = 0x7f070094;

        private id() {}
    }

    public static final class layout {
        public static int tv_player = 0x7f090011;
        public static int tv_player_controls = 0x7f090012;

        private layout() {}
    }

    public static final class string {
        public static int app_name = 0x7f0d0000;

        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0b0000;
        public static int tv_banner = 0x7f0b0001;

        private mipmap() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0e0000;
        public static int TvTransportButton = 0x7f0e0026;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f100000;

        private xml() {}
    }
}
