package ru.alleno.apgps;

public final class R {

	public static final class attr {
        public static final int buttonSize = 0x7f010090;
        public static final int circleCrop = 0x7f01007b;
        public static final int colorScheme = 0x7f010091;
        public static final int imageAspectRatio = 0x7f01007a;
        public static final int imageAspectRatioAdjust = 0x7f010079;
        public static final int scopeUris = 0x7f010092;
    }
    public static final class drawable {
		public static final int common_full_open_on_phone = 0x7f02004a;
    	public static final int common_google_signin_btn_icon_dark = 0x7f02004b;
    	public static final int common_google_signin_btn_icon_dark_focused = 0x7f02004c;
    	public static final int common_google_signin_btn_icon_dark_normal = 0x7f02004d;
    	public static final int common_google_signin_btn_icon_dark_normal_background = 0x7f02004e;
    	public static final int common_google_signin_btn_icon_disabled = 0x7f02004f;
    	public static final int common_google_signin_btn_icon_light = 0x7f020050;
    	public static final int common_google_signin_btn_icon_light_focused = 0x7f020051;
    	public static final int common_google_signin_btn_icon_light_normal = 0x7f020052;
    	public static final int common_google_signin_btn_icon_light_normal_background = 0x7f020053;
    	public static final int common_google_signin_btn_text_dark = 0x7f020054;
    	public static final int common_google_signin_btn_text_dark_focused = 0x7f020055;
    	public static final int common_google_signin_btn_text_dark_normal = 0x7f020056;
    	public static final int common_google_signin_btn_text_dark_normal_background = 0x7f020057;
    	public static final int common_google_signin_btn_text_disabled = 0x7f020058;
    	public static final int common_google_signin_btn_text_light = 0x7f020059;
    	public static final int common_google_signin_btn_text_light_focused = 0x7f02005a;
    	public static final int common_google_signin_btn_text_light_normal = 0x7f02005b;
    	public static final int common_google_signin_btn_text_light_normal_background = 0x7f02005c;
    	public static final int googleg_disabled_color_18 = 0x7f02006b;
    	public static final int googleg_standard_color_18 = 0x7f02006c;
    	public static final int common_google_signin_btn_icon_dark_disabled = 2130837506;
    	public static final int common_google_signin_btn_icon_dark_pressed = 2130837509;
    	public static final int common_google_signin_btn_icon_light_disabled = 2130837511;
    	public static final int common_google_signin_btn_icon_light_pressed = 2130837514;
    	public static final int common_google_signin_btn_text_dark_disabled = 2130837516;
    	public static final int common_google_signin_btn_text_dark_pressed = 2130837519;
    	public static final int common_google_signin_btn_text_light_disabled = 2130837521;
    	public static final int common_google_signin_btn_text_light_pressed = 2130837524;

    	public static final int service_gps_tracking_preparing_anim_0 = 0x7f02008b;
    	public static final int service_gps_tracking_preparing_anim_1 = 0x7f02008c;

    	public static final int service_gps_tracking = 0x7f020085;
    	public static final int service_gps_tracking_large = 0x7f020087;
    	public static final int service_gps_tracking_paused = 0x7f02008a;
    	public static final int service_gps_tracking_error = 0x7f020086;
    	public static final int service_gps_tracking_large_error = 0x7f020088;
    	public static final int service_gps_tracking_loading = 0x7f020089;
    }

	public static final class string {
        public static final int app_name = 0x7f060045;
		public static final int common_google_play_services_enable_button = 0x7f060013;
        public static final int common_google_play_services_enable_text = 0x7f060014;
        public static final int common_google_play_services_enable_title = 0x7f060015;
        public static final int common_google_play_services_install_button = 0x7f060016;
        public static final int common_google_play_services_install_text = 0x7f060017;
        public static final int common_google_play_services_install_title = 0x7f060018;
        public static final int common_google_play_services_notification_channel_name = 0x7f060019;
        public static final int common_google_play_services_notification_ticker = 0x7f06001a;
        public static final int common_google_play_services_unknown_issue = 0x7f06001b;
        public static final int common_google_play_services_unsupported_text = 0x7f06001c;
        public static final int common_google_play_services_update_button = 0x7f06001d;
        public static final int common_google_play_services_update_text = 0x7f06001e;
        public static final int common_google_play_services_update_title = 0x7f06001f;
        public static final int common_google_play_services_updating_text = 0x7f060020;
        public static final int common_google_play_services_wear_update_text = 0x7f060021;
        public static final int common_open_on_phone = 0x7f060022;
        public static final int common_signin_button_text = 0x7f060023;
        public static final int common_signin_button_text_long = 0x7f060024;

        public static final int notification_label_text = 0x7f06008c;
        public static final int notification_ticker_error_text = 0x7f06008e;
        public static final int notification_ticker_preparing_text = 0x7f06008f;
        public static final int notification_ticker_sleeping_text = 0x7f060090;
        public static final int notification_ticker_text = 0x7f060091;
        public static final int notification_title_text = 0x7f060092;
        public static final int notification_text = 0x7f06008d;

    }

	public static final class styleable {

        /**
         * The set of attributes for {@link com.google.android.gms.common.SignInButton}.
         */
        public static final int[] SignInButton = {
                R.attr.buttonSize, R.attr.colorScheme, R.attr.scopeUris};

        public static final int[] LoadingImageView = {
                R.attr.imageAspectRatioAdjust, R.attr.imageAspectRatio, R.attr.circleCrop};
        public static final int LoadingImageView_circleCrop = 2;

        public static final int SignInButton_buttonSize = 0;

        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }

    public static final class color {
		public static final int common_google_signin_btn_text_dark = 0x7f0b005d;
        public static final int common_google_signin_btn_text_dark_default = 0x7f0b0017;
        public static final int common_google_signin_btn_text_dark_disabled = 0x7f0b0018;
        public static final int common_google_signin_btn_text_dark_focused = 0x7f0b0019;
        public static final int common_google_signin_btn_text_dark_pressed = 0x7f0b001a;
        public static final int common_google_signin_btn_text_light = 0x7f0b005e;
        public static final int common_google_signin_btn_text_light_default = 0x7f0b001b;
        public static final int common_google_signin_btn_text_light_disabled = 0x7f0b001c;
        public static final int common_google_signin_btn_text_light_focused = 0x7f0b001d;
        public static final int common_google_signin_btn_text_light_pressed = 0x7f0b001e;
        public static final int common_google_signin_btn_tint = 0x7f0b005f;

        public static final int notification_color = 0x7f0b003b;
    }


    public static final class integer {
		public static final int google_play_services_version = 0x7f0a0004;
    }

	public static final class id {
		public static final int none = 0x7f0c0021;
		public static final int standard = 0x7f0c0022;
		public static final int wide = 0x7f0c0046;
		public static final int icon_only = 0x7f0c0045;
		public static final int auto = 0x7f0c002e;
		public static final int light = 0x7f0c0048;
		public static final int dark = 0x7f0c0047;
		public static final int adjust_width = 0x7f0c003f;
		public static final int adjust_height = 0x7f0c003e;
    }
}
