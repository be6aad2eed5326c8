package com.ixmevik.bosomset;

public final class R {
    private R() {}

    // ── mipmap ────────────────────────────────────────────────────────────────
    public static final class mipmap {
        public static int ic_launcher       = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {}
    }

    // ── drawable ──────────────────────────────────────────────────────────────
    public static final class drawable {
        public static int bg_main_green      = 0x7f07007b;
        public static int bg_bubble_cream    = 0x7f07007a;
        public static int bg_pill_translucent = 0x7f07007c;
        public static int ic_bell            = 0x7f07008b;
        public static int ic_bell_yellow     = 0x7f07008c;
        public static int ic_launcher_vector = 0x7f070096;
        public static int bg_bell_circle     = 0x7f070079;

        private drawable() {}
    }

    // ── layout ────────────────────────────────────────────────────────────────
    public static final class layout {
        public static int widget_omset          = 0x7f0b006d;
        public static int activity_main         = 0x7f0b001c;
        public static int dialog_settings       = 0x7f0b002d;

        private layout() {}
    }

    // ── id ────────────────────────────────────────────────────────────────────
    public static final class id {
        public static int widgetRoot        = 0x7f0801d4;
        public static int widgetOutletTitle = 0x7f0801d3;
        public static int widgetMeta        = 0x7f0801d1;
        public static int widgetOmsetAmount = 0x7f0801d2;
        public static int omsetGaugeView    = 0x7f080127;

        public static int spinnerOutlet     = 0x7f080179;
        public static int etTargetOmset     = 0x7f0800a3;
        public static int etNearThreshold   = 0x7f0800a2;
        public static int switchNotifEnabled = 0x7f08018d;
        public static int btnBellSettings   = 0x7f080058;
        public static int ivTopBell         = 0x7f0800d0;
        public static int btnRefreshNow     = 0x7f08005b;
        public static int btnOpenSettings   = 0x7f08005a;
        public static int btnTestNotif      = 0x7f08005c;

        public static int tvWibClock        = 0x7f0801c3;
        public static int tvWibDate         = 0x7f0801c4;
        public static int tvStatusDetail    = 0x7f0801c1;
        public static int tvSyncInfo        = 0x7f0801c2;
        public static int btnCheckUpdate    = 0x7f080059;
        public static int tvAppVersion      = 0x7f0801c0;
        public static int tvAppBrand        = 0x7f0801bf;

        private id() {}
    }

    // ── xml ───────────────────────────────────────────────────────────────────
    public static final class xml {
        public static int omset_widget_info = 0x7f120001;
        public static int file_paths        = 0x7f120000;

        private xml() {}
    }

    // ── string ────────────────────────────────────────────────────────────────
    public static final class string {
        public static int app_name           = 0x7f0f001c;
        public static int widget_description = 0x7f0f00a7;

        private string() {}
    }

    // ── style ─────────────────────────────────────────────────────────────────
    public static final class style {
        public static int Theme_BosOmset = 0x7f100221;

        private style() {}
    }

    // ── color ─────────────────────────────────────────────────────────────────
    public static final class color {
        public static int bjp_green_bg     = 0x7f050022;
        public static int bjp_green_dark   = 0x7f050023;
        public static int bjp_text_green   = 0x7f050024;
        public static int bjp_yellow       = 0x7f050025;
        public static int bjp_yellow_glow  = 0x7f050026;
        public static int bjp_cream        = 0x7f050021;
        public static int white            = 0x7f05030b;

        private color() {}
    }
}
