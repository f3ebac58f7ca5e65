package com.quadatra.updates;

/**
 * R — Android 资源索引类。
 * 将资源（图标、字符串等）以整型常量的形式列出。
 */
public final class R {

    private R() {}

    /** 字符串资源索引 */
    public static final class string {
        private string() {}
        public static int gcm_defaultSenderId = 2131624005;
        public static int google_api_key = 2131624006;
        public static int google_app_id = 2131624007;
        public static int google_crash_reporting_api_key = 2131624008;
        public static int default_web_client_id = 2131623999;
        public static int project_id = 2131624011;
    }

    /** 图片资源索引：通知图标 */
    public static final class drawable {
        private drawable() {}
        public static int ic_haven_notification = 2131165300;
    }
}
