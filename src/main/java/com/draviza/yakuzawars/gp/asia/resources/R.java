package com.draviza.yakuzawars.gp.asia.resources;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static final int notification_icon = 2131230996;
    }

    public static final class mipmap {
        private mipmap() {}

        public static final int ic_launcher = 2131558431;
        public static final int ic_launcher_background = 2131558432;
        public static final int ic_launcher_foreground = 2131558433;
        public static final int ic_launcher_round = 2131558434;
    }

    public static final class string {
        private string() {}

        public static final int BBGSDK_Distributor = 2131755009;
        public static final int bbg_analytic_ip = 2131755052;
        public static final int bbg_game_area = 2131755053;
        public static final int bbg_game_channel = 2131755054;
        public static final int bbg_game_id = 2131755055;
        public static final int bbg_game_login = 2131755056;
        public static final int bbg_game_productId = 2131755057;
        public static final int bbg_game_region = 2131755058;
        public static final int bbg_naver_clientId = 2131755070;
        public static final int bbg_naver_clientSecret = 2131755071;
        public static final int bbg_package_id = 2131755072;
        public static final int bbg_qr_link = 2131755073;
        public static final int bbg_server_ip = 2131755077;
        public static final int default_web_client_id = 2131755333;
        public static final int facebook_app_id = 2131755345;
        public static final int facebook_client_token = 2131755346;
        public static final int fb_login_protocol_scheme = 2131755350;
        public static final int game_name = 2131755352;
        public static final int gcm_defaultSenderId = 2131755354;
        public static final int google_api_key = 2131755355;
        public static final int google_app_id = 2131755356;
        public static final int google_crash_reporting_api_key = 2131755357;
        public static final int google_storage_bucket = 2131755358;
        public static final int project_id = 2131755458;
    }
}
