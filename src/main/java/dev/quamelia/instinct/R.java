package dev.quamelia.instinct;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_bg = 2130837519;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_add = 2130968597;
        public static int ic_add_circle = 2130968598;
        public static int ic_back = 2130968599;
        public static int ic_bookmarks = 2130968600;
        public static int ic_chevron = 2130968607;
        public static int ic_close = 2130968608;
        public static int ic_delete = 2130968609;
        public static int ic_desktop = 2130968610;
        public static int ic_down = 2130968611;
        public static int ic_download = 2130968612;
        public static int ic_exit = 2130968613;
        public static int ic_find = 2130968614;
        public static int ic_history = 2130968616;
        public static int ic_home = 2130968617;
        public static int ic_lock = 2130968618;
        public static int ic_more = 2130968619;
        public static int ic_notification = 2130968620;
        public static int ic_private = 2130968621;
        public static int ic_puzzle = 2130968622;
        public static int ic_refresh = 2130968623;
        public static int ic_search = 2130968624;
        public static int ic_settings = 2130968625;
        public static int ic_share = 2130968626;
        public static int ic_star = 2130968627;
        public static int ic_star_border = 2130968628;
        public static int ic_tab_close = 2130968629;
        public static int ic_translate = 2130968630;
        public static int ic_up = 2130968631;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_fg = 2131230721;

        private mipmap() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131361792;
        public static int Dialog = 2131361793;

        private style() {
        }
    }
}
