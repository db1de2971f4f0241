package com.ads.sdk;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131886169;
        public static int facebook_app_id = 2131886408;
        public static int facebook_client_token = 2131886409;
        public static int fb_login_protocol_scheme = 2131886413;

        private string() {}
    }
}
