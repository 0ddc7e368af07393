package co.kr.quarafen.app;

public final class R {
    private R() {}

    public static final class id {
        public static int nav_home = 0x7f0901b7;
        public static int nav_catalog = 0x7f0901b5;
        public static int nav_cart = 0x7f0901b4;
        public static int nav_account = 0x7f0901b3;

        private id() {}
    }

    public static final class drawable {
        public static int ic_nav_home = 0x7f0700ca;
        public static int ic_nav_bell = 0x7f0700c8;
        public static int ic_nav_catalog = 0x7f0700c9;
        public static int ic_nav_search = 0x7f0700cc;
        public static int ic_nav_bag = 0x7f0700c7;
        public static int ic_nav_person = 0x7f0700cb;
        public static int app_icon = 0x7f070089;
        public static int home_wordmark = 0x7f0700b0;
        public static int ic_launcher_foreground = 0x7f0700bd;
        public static int ic_launcher_monochrome = 0x7f0700be;
        public static int push_icon = 0x7f07011b;

        private drawable() {}
    }

    public static final class color {
        public static int quarafen_icon_background = 0x7f050412;

        private color() {}
    }

    public static final class raw {
        public static int quarafen_privacy = 0x7f110001;

        private raw() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f13000b;
        public static int PurchaseSheetTheme = 0x7f130156;
        public static int QuarafenAppThemeBase = 0x7f130373;
        public static int QuarafenPurchaseSheetBase = 0x7f130374;
        public static int QuarafenTabText = 0x7f130375;

        private style() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0f0000;
        public static int ic_launcher_round = 0x7f0f0001;

        private mipmap() {}
    }
}
