package com.nordanix.android.glyder2_free;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int buttonc=0x7f020000;
        public static final int buttondarkc=0x7f020001;
        public static final int buttondarkl=0x7f020002;
        public static final int buttondarkr=0x7f020003;
        public static final int buttonl=0x7f020004;
        public static final int buttonr=0x7f020005;
        public static final int buttonselc=0x7f020006;
        public static final int buttonsell=0x7f020007;
        public static final int buttonselr=0x7f020008;
        public static final int glu_logo_muted=0x7f020009;
        public static final int gns_about=0x7f02000a;
        public static final int gns_backbutton=0x7f02000b;
        public static final int gns_blog=0x7f02000c;
        public static final int gns_button_bg=0x7f02000d;
        public static final int gns_feedback=0x7f02000e;
        public static final int gns_games=0x7f02000f;
        public static final int gns_highscore=0x7f020010;
        public static final int gns_settings=0x7f020011;
        public static final int gns_settings_bg=0x7f020012;
        public static final int google_checkout=0x7f020013;
        public static final int icon=0x7f020014;
        public static final int paypal_down=0x7f020015;
        public static final int paypal_up=0x7f020016;
        public static final int progress=0x7f020017;
        public static final int titlebar=0x7f020018;
    }
    public static final class id {
        public static final int gameAdviewSmall=0x7f060000;
        public static final int gameview=0x7f060001;
        public static final int gameAdviewLarge=0x7f060002;
        public static final int movieview=0x7f060003;
        public static final int webview=0x7f060004;
        public static final int resview=0x7f060005;
        public static final int adviewSmall=0x7f060006;
        public static final int adviewLarge=0x7f060007;
    }
    public static final class layout {
        public static final int gameview=0x7f030000;
        public static final int resourceview=0x7f030001;
    }
    public static final class raw {
        public static final int properties=0x7f040000;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int IDS_OK=0x7f050001;
        public static final int IDS_YES=0x7f050002;
        public static final int IDS_NO=0x7f050003;
        public static final int IDS_NEVER=0x7f050004;
        public static final int IDS_NOTNOW=0x7f050005;
        public static final int IDS_RETRY=0x7f050006;
        public static final int IDS_EXIT=0x7f050007;
        public static final int IDS_RESUME=0x7f050008;
        public static final int IDS_RESTART=0x7f050009;
        public static final int IDS_LOADING=0x7f05000a;
        public static final int IDS_PLEASE_WAIT=0x7f05000b;
        public static final int IDS_CHECKSUM=0x7f05000c;
        public static final int IDS_CHECKSUM_FAILED_SIZE=0x7f05000d;
        public static final int IDS_CHECKSUM_FAILED_CHECKSUM=0x7f05000e;
        public static final int IDS_CHECKSUM_FAILED_GENERIC=0x7f05000f;
        public static final int IDS_DOWNLOAD_PROMPT=0x7f050010;
        public static final int IDS_DOWNLOAD_OPTION_PHONE_MEMORY=0x7f050011;
        public static final int IDS_DOWNLOAD_OPTION_SD_CARD=0x7f050012;
        public static final int IDS_DOWNLOADING=0x7f050013;
        public static final int IDS_DOWNLOAD_CANCELLED_BY_USER=0x7f050014;
        public static final int IDS_DOWNLOAD_FAILED_GENERIC=0x7f050015;
        public static final int IDS_DOWNLOAD_FAILED_CONNECTION_FAILED=0x7f050016;
        public static final int IDS_DOWNLOAD_FAILED_CONNECTION_DROPPED=0x7f050017;
        public static final int IDS_DOWNLOAD_FAILED_INSUFFICIENT_STORAGE=0x7f050018;
        public static final int IDS_DOWNLOAD_FAILED_UNKNOWN_REASON=0x7f050019;
        public static final int IDS_DOWNLOAD_FAILED_NO_SD_CARD=0x7f05001a;
        public static final int IDS_DOWNLOAD_FAILED_COULD_NOT_SAVE=0x7f05001b;
        public static final int IDS_DOWNLOAD_RESUME_PROMPT=0x7f05001c;
        public static final int IDS_RESTART_CONFIRM=0x7f05001d;
        public static final int IDS_PLAY_OR_DELETE_PROMPT=0x7f05001e;
        public static final int IDS_PLAY=0x7f05001f;
        public static final int IDS_DELETE=0x7f050020;
        public static final int IDS_DELETE_CONFIRM=0x7f050021;
        public static final int IDS_DELETE_SUCCESS=0x7f050022;
        public static final int IDS_DELETE_FAILED=0x7f050023;
        public static final int IDS_IAP_NO_SERVICE=0x7f050024;
        public static final int IDS_IAP_ONE_SERVICE=0x7f050025;
        public static final int IDS_IAP_MULTIPLE_SERVICES=0x7f050026;
        public static final int IDS_GNS_HIGH_SCORES=0x7f050028;
        public static final int IDS_GNS_SETTINGS=0x7f050027;
        public static final int IDS_GNS_BLOG=0x7f050029;
        public static final int IDS_GNS_GLU_GAMES=0x7f05002a;
        public static final int IDS_GNS_FEEDBACK=0x7f05002b;
        public static final int IDS_GNS_SUBPAGE=0x7f05002c;
        public static final int IDS_SD_EJECTED_PROMPT=0x7f05002d;
        public static final int IDS_SD_EJECTED_RETRY=0x7f05002e;
        public static final int IDS_SD_EJECTED_QUIT=0x7f05002f;
        public static final int IDS_DOWNLOAD_PROMPT_TOOLTIP=0x7f050030;
        public static final int IDS_DOWNLOADING_TOOLTIP_ADDENDUM=0x7f050031;
        public static final int IDS_TOOLTIP_TITLE=0x7f050032;
        public static final int IDS_PREPARING=0x7f050033;
        public static final int IDS_ADS_TAPPING_IS_SAFE=0x7f050034;
        public static final int IDS_NOTIFICATION_DOWNLOAD_SUCCESS_TICKER=0x7f050035;
        public static final int IDS_NOTIFICATION_DOWNLOAD_FAILURE_TICKER=0x7f050036;
        public static final int IDS_NOTIFICATION_DOWNLOAD_SUCCESS_SHORT=0x7f050037;
        public static final int IDS_NOTIFICATION_DOWNLOAD_FAILURE_SHORT=0x7f050038;
        public static final int IDS_NOTIFICATION_OPTIONAL_DOWNLOAD_SUCCESS_TICKER=0x7f050039;
        public static final int IDS_NOTIFICATION_OPTIONAL_DOWNLOAD_FAILURE_TICKER=0x7f05003a;
        public static final int IDS_NOTIFICATION_OPTIONAL_DOWNLOAD_SUCCESS_SHORT=0x7f05003b;
        public static final int IDS_NOTIFICATION_OPTIONAL_DOWNLOAD_FAILURE_SHORT=0x7f05003c;
        public static final int IDS_OPTIONAL_DOWNLOAD_PROMPT=0x7f05003d;
        public static final int IDS_OPTIONAL_DOWNLOADING=0x7f05003e;
        public static final int IDS_OPTIONAL_DOWNLOAD_NEVER_PROMPT=0x7f05003f;
        public static final int IDS_OPTIONAL_DOWNLOAD_DELETE_NOTE=0x7f050040;
    }
}
