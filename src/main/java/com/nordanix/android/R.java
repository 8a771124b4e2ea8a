package com.nordanix.android;

public final class R 
{
	public static final class string
	{
		public static final int IDS_ADS_TAPPING_IS_SAFE = 2131034164;
		public static final int IDS_CHECKSUM = 2131034124;
		public static final int IDS_CHECKSUM_FAILED_CHECKSUM = 2131034126;
		public static final int IDS_CHECKSUM_FAILED_GENERIC = 2131034127;
		public static final int IDS_CHECKSUM_FAILED_SIZE = 2131034125;
		public static final int IDS_DELETE = 2131034144;
		public static final int IDS_DELETE_CONFIRM = 2131034145;
		public static final int IDS_DELETE_FAILED = 2131034147;
		public static final int IDS_DELETE_SUCCESS = 2131034146;
		public static final int IDS_DOWNLOADING = 2131034131;
		public static final int IDS_DOWNLOADING_TOOLTIP_ADDENDUM = 2131034161;
		public static final int IDS_DOWNLOAD_CANCELLED_BY_USER = 2131034132;
		public static final int IDS_DOWNLOAD_FAILED_CONNECTION_DROPPED = 2131034135;
		public static final int IDS_DOWNLOAD_FAILED_CONNECTION_FAILED = 2131034134;
		public static final int IDS_DOWNLOAD_FAILED_COULD_NOT_SAVE = 2131034139;
		public static final int IDS_DOWNLOAD_FAILED_GENERIC = 2131034133;
		public static final int IDS_DOWNLOAD_FAILED_INSUFFICIENT_STORAGE = 2131034136;
		public static final int IDS_DOWNLOAD_FAILED_NO_SD_CARD = 2131034138;
		public static final int IDS_DOWNLOAD_FAILED_UNKNOWN_REASON = 2131034137;
		public static final int IDS_DOWNLOAD_OPTION_PHONE_MEMORY = 2131034129;
		public static final int IDS_DOWNLOAD_OPTION_SD_CARD = 2131034130;
		public static final int IDS_DOWNLOAD_PROMPT = 2131034128;
		public static final int IDS_DOWNLOAD_PROMPT_TOOLTIP = 2131034160;
		public static final int IDS_DOWNLOAD_RESUME_PROMPT = 2131034140;
		public static final int IDS_EXIT = 2131034119;
		public static final int IDS_GNS_BLOG = 2131034153;
		public static final int IDS_GNS_FEEDBACK = 2131034155;
		public static final int IDS_GNS_GLU_GAMES = 2131034154;
		public static final int IDS_GNS_HIGH_SCORES = 2131034152;
		public static final int IDS_GNS_SETTINGS = 2131034151;
		public static final int IDS_GNS_SUBPAGE = 2131034156;
		public static final int IDS_IAP_MULTIPLE_SERVICES = 2131034150;
		public static final int IDS_IAP_NO_SERVICE = 2131034148;
		public static final int IDS_IAP_ONE_SERVICE = 2131034149;
		public static final int IDS_LOADING = 2131034122;
		public static final int IDS_NEVER = 2131034116;
		public static final int IDS_NO = 2131034115;
		public static final int IDS_NOTIFICATION_DOWNLOAD_FAILURE_SHORT = 2131034168;
		public static final int IDS_NOTIFICATION_DOWNLOAD_FAILURE_TICKER = 2131034166;
		public static final int IDS_NOTIFICATION_DOWNLOAD_SUCCESS_SHORT = 2131034167;
		public static final int IDS_NOTIFICATION_DOWNLOAD_SUCCESS_TICKER = 2131034165;
		public static final int IDS_NOTIFICATION_OPTIONAL_DOWNLOAD_FAILURE_SHORT = 2131034172;
		public static final int IDS_NOTIFICATION_OPTIONAL_DOWNLOAD_FAILURE_TICKER = 2131034170;
		public static final int IDS_NOTIFICATION_OPTIONAL_DOWNLOAD_SUCCESS_SHORT = 2131034171;
		public static final int IDS_NOTIFICATION_OPTIONAL_DOWNLOAD_SUCCESS_TICKER = 2131034169;
		public static final int IDS_NOTNOW = 2131034117;
		public static final int IDS_OK = 2131034113;
		public static final int IDS_OPTIONAL_DOWNLOADING = 2131034174;
		public static final int IDS_OPTIONAL_DOWNLOAD_DELETE_NOTE = 2131034176;
		public static final int IDS_OPTIONAL_DOWNLOAD_NEVER_PROMPT = 2131034175;
		public static final int IDS_OPTIONAL_DOWNLOAD_PROMPT = 2131034173;
		public static final int IDS_PLAY = 2131034143;
		public static final int IDS_PLAY_OR_DELETE_PROMPT = 2131034142;
		public static final int IDS_PLEASE_WAIT = 2131034123;
		public static final int IDS_PREPARING = 2131034163;
		public static final int IDS_RESTART = 2131034121;
		public static final int IDS_RESTART_CONFIRM = 2131034141;
		public static final int IDS_RESUME = 2131034120;
		public static final int IDS_RETRY = 2131034118;
		public static final int IDS_SD_EJECTED_PROMPT = 2131034157;
		public static final int IDS_SD_EJECTED_QUIT = 2131034159;
		public static final int IDS_SD_EJECTED_RETRY = 2131034158;
		public static final int IDS_TOOLTIP_TITLE = 2131034162;
		public static final int IDS_YES = 2131034114;
		public static final int app_name = 2131034112;
	}
	
	public static final class raw
	{
		public static final int properties = 2130968576;
	}
	
	public static final class layout
	{
		public static final int gameview = 2130903040;
		public static final int resourceview = 2130903041;
	}
	
	public static final class id
	{
		public static final int adviewLarge = 2131099655;
		public static final int adviewSmall = 2131099654;
		public static final int gameAdviewLarge = 2131099650;
		public static final int gameAdviewSmall = 2131099648;
		public static final int gameview = 2131099649;
		public static final int movieview = 2131099651;
		public static final int resview = 2131099653;
		public static final int webview = 2131099652;
	}
	
	public static final class drawable
	{
		public static final int buttonc = 2130837504;
		public static final int buttondarkc = 2130837505;
		public static final int buttondarkl = 2130837506;
		public static final int buttondarkr = 2130837507;
		public static final int buttonl = 2130837508;
		public static final int buttonr = 2130837509;
		public static final int buttonselc = 2130837510;
		public static final int buttonsell = 2130837511;
		public static final int buttonselr = 2130837512;
		public static final int glu_logo_muted = 2130837513;
		public static final int gns_about = 2130837514;
		public static final int gns_backbutton = 2130837515;
		public static final int gns_blog = 2130837516;
		public static final int gns_button_bg = 2130837517;
		public static final int gns_feedback = 2130837518;
		public static final int gns_games = 2130837519;
		public static final int gns_highscore = 2130837520;
		public static final int gns_settings = 2130837521;
		public static final int gns_settings_bg = 2130837522;
		public static final int google_checkout = 2130837523;
		public static final int icon = 2130837524;
		public static final int paypal_down = 2130837525;
		public static final int paypal_up = 2130837526;
		public static final int progress = 2130837527;
		public static final int titlebar = 2130837528;
	}
	
	public static final class attr
	{
	}
}
