package com.valnolia.calendar;

public final class R {
	private R() {
	}

	public static final class mipmap {

		public static int ic_launcher = 2131492864;
		public static int ic_launcher_background = 2131492865;
		public static int ic_launcher_foreground = 2131492866;
		public static int ic_launcher_round = 2131492867;
	}

	public static final class raw {

		public static int soft_bell = 2131558406;
		public static int calm_chime = 2131558401;
		public static int minimal_beep = 2131558404;
		public static int reminder_sound = 2131558405;
		public static int air_drop = 2131558400;
		public static int digital_knock = 2131558402;
	}

	public static final class drawable {
		public static int splash = 2131165318;
		public static int ic_launcher_background = 2131165301;
		public static int ic_launcher_foreground = 2131165302;
	}

	public static final class layout {
		public static int activity_alarm_banner = 2131427356;
		public static int alarm_activity = 2131427358;
		public static int activity_main = 2131427357;
	}

	public static final class xml {
		public static int config = 2131820544;
		public static int file_paths = 2131820545;
		public static int network_security_config = 2131820547;
	}

	public static final class id {
		public static int tvAlarmTitle = 2131230922;
		public static int tvAlarmBody = 2131230921;
		public static int btnSnooze = 2131230797;
		public static int btnStop = 2131230798;
		public static int alarm_title = 2131230783;
		public static int alarm_time = 2131230782;
		public static int alarm_icon = 2131230781;
		public static int btn_stop = 2131230800;
		public static int btn_snooze = 2131230799;

	}

	public static final class color {

		public static int ic_launcher_background = 2131034187;
	}

	public static final class string {
		public static int title_activity_main = 2131624007;
		public static int package_name = 2131624003;
		public static int custom_url_scheme = 2131623991;
		public static int gcm_defaultSenderId = 2131623996;
		public static int google_api_key = 2131623997;
		public static int google_app_id = 2131623998;
		public static int google_crash_reporting_api_key = 2131623999;
		public static int google_storage_bucket = 2131624000;
		public static int project_id = 2131624004;
		public static int app_name = 2131623964;
	}

	public static final class style {
		public static int AppTheme = 2131689477;
		public static int AppTheme_NoActionBar = 2131689478;
		public static int AppTheme_NoActionBarLaunch = 2131689479;
		public static int Theme_AlarmBanner = 2131689730;
	}
}
