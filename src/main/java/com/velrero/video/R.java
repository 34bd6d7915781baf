package com.velrero.video;

public final class R {
    public static final class id {
        public static final int topBar = 0x7f040025;
        public static final int brandRow = 0x7f040000;
        public static final int tvTitle = 0x7f040034;
        public static final int tvHint = 0x7f04002e;
        public static final int btnAbout = 0x7f040001;
        public static final int etUrl = 0x7f040017;
        public static final int btnClose = 0x7f040007;
        public static final int btnPaste = 0x7f04000e;
        public static final int btnParse = 0x7f04000d;
        public static final int btnSecondary = 0x7f040013;
        public static final int coverBox = 0x7f040015;
        public static final int imgCover = 0x7f040019;
        public static final int btnPlayIcon = 0x7f040010;
        public static final int galleryBox = 0x7f040018;
        public static final int tvGalleryLabel = 0x7f04002d;
        public static final int listImages = 0x7f04001c;
        public static final int tvUrlLabel = 0x7f040036;
        public static final int tvUrl = 0x7f040035;
        public static final int tvMeta = 0x7f040030;
        public static final int dotDivider = 0x7f040016;
        public static final int tvAuthor = 0x7f040026;
        public static final int btnHistory = 0x7f04000c;
        public static final int listRecent = 0x7f04001d;
        public static final int tvEmpty = 0x7f04002b;
        public static final int btnDisclaimer = 0x7f04000a;
        public static final int btnBrowser = 0x7f040004;
        public static final int videoBox = 0x7f040038;
        public static final int video = 0x7f040037;
        public static final int pb = 0x7f04001f;
        public static final int tvError = 0x7f04002c;
        public static final int btnBack = 0x7f040003;
        public static final int controls = 0x7f040014;
        public static final int seek = 0x7f040024;
        public static final int tvCur = 0x7f040029;
        public static final int tvDur = 0x7f04002a;
        public static final int btnPlay = 0x7f04000f;
        public static final int btnSave = 0x7f040012;
        public static final int btnFull = 0x7f04000b;
        public static final int tvTime = 0x7f040033;
        public static final int btnCopy = 0x7f040008;
        public static final int imgThumb = 0x7f04001a;
        public static final int tvIndex = 0x7f04002f;
        public static final int overlay = 0x7f04001e;
        public static final int scroll = 0x7f040023;
        public static final int tvCount = 0x7f040028;
        public static final int list = 0x7f04001b;
        public static final int btnClear = 0x7f040006;
        public static final int rowUpdate = 0x7f040022;
        public static final int rowDisclaimer = 0x7f040021;
        public static final int rowClear = 0x7f040020;
        public static final int tvPlatform = 0x7f040032;
        public static final int tvBytes = 0x7f040027;
        public static final int tvPercent = 0x7f040031;
        public static final int btnCancel = 0x7f040005;
        public static final int btnDecline = 0x7f040009;
        public static final int btnAgree = 0x7f040002;
        public static final int btnPrimary = 0x7f040011;
    }

    public static final class layout {
        public static final int activity_main = 0x7f050004;
        public static final int item_recent = 0x7f05000a;
        public static final int activity_player = 0x7f050005;
        public static final int activity_result = 0x7f050006;
        public static final int activity_about = 0x7f050000;
        public static final int activity_disclaimer = 0x7f050001;
        public static final int activity_history = 0x7f050002;
        public static final int activity_image_viewer = 0x7f050003;
        public static final int activity_splash = 0x7f050007;
        public static final int item_history = 0x7f050009;
        public static final int dialog_save = 0x7f050008;
    }

    public static final class drawable {
        public static final int bg_primary = 0x7f020008;
        public static final int bg_primary_dark = 0x7f020009;
        public static final int bg_card = 0x7f020001;
        public static final int bg_outline = 0x7f020007;
        public static final int bg_input = 0x7f020006;
        public static final int bg_url_box = 0x7f02000d;
        public static final int bg_chip = 0x7f020002;
        public static final int bg_chip_accent = 0x7f020003;
        public static final int bg_thumb = 0x7f02000b;
        public static final int bg_round_white = 0x7f02000a;
        public static final int bg_dialog = 0x7f020004;
        public static final int bg_icon_button = 0x7f020005;
        public static final int bg_top_scrim = 0x7f02000c;
        public static final int bg_bottom_scrim = 0x7f020000;
        public static final int divider_h = 0x7f02000e;
        public static final int ic_launcher_foreground = 0x7f02001a;
        public static final int ic_paste = 0x7f02001e;
        public static final int ic_open = 0x7f02001d;
        public static final int ic_close = 0x7f020013;
        public static final int ic_download = 0x7f020016;
        public static final int ic_link = 0x7f02001b;
        public static final int ic_trash = 0x7f020021;
        public static final int ic_copy = 0x7f020015;
        public static final int ic_gear = 0x7f020018;
        public static final int ic_clock = 0x7f020012;
        public static final int ic_mark = 0x7f02001c;
        public static final int ic_check = 0x7f020011;
        public static final int ic_image = 0x7f020019;
        public static final int ic_play = 0x7f020020;
        public static final int ic_pause = 0x7f02001f;
        public static final int ic_back = 0x7f02000f;
        public static final int ic_back_white = 0x7f020010;
        public static final int ic_close_white = 0x7f020014;
        public static final int ic_fullscreen = 0x7f020017;
        public static final int seekbar_thumb = 0x7f020023;
        public static final int seekbar_progress = 0x7f020022;
    }

    public static final class color {
        public static final int white = 0x7f01000d;
        public static final int bg = 0x7f010003;
        public static final int surface = 0x7f01000b;
        public static final int line = 0x7f010009;
        public static final int ink = 0x7f010007;
        public static final int ink2 = 0x7f010008;
        public static final int hint = 0x7f010005;
        public static final int accent = 0x7f010000;
        public static final int accent_dark = 0x7f010001;
        public static final int accent_soft = 0x7f010002;
        public static final int warn = 0x7f01000c;
        public static final int ripple = 0x7f01000a;
        public static final int black = 0x7f010004;
        public static final int ic_launcher_background = 0x7f010006;
    }

    public static final class font {
        public static final int nsc_regular = 0x7f030002;
        public static final int nsc_bold = 0x7f030001;
        public static final int app_sans = 0x7f030000;
    }

    public static final class mipmap {
        public static final int ic_fg = 0x7f060000;
        public static final int ic_launcher = 0x7f060001;
        public static final int ic_launcher_round = 0x7f060002;
    }

    public static final class style {
        public static final int AppTheme = 0x7f080000;
        public static final int SplashTheme = 0x7f080005;
        public static final int PlayerTheme = 0x7f080003;
        public static final int H1 = 0x7f080002;
        public static final int SectionLabel = 0x7f080004;
        public static final int Body = 0x7f080001;
    }

    public static final class string {
        public static final int app_name = 0x7f070000;
        public static final int disclaimer = 0x7f070002;
        public static final int app_version = 0x7f070001;
    }
}
