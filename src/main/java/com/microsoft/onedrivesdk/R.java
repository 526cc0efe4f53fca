package com.microsoft.onedrivesdk;

public final class R {
    public static final class style {
        public static final int AppBaseTheme = 0x7f09000c;
        public static final int AppTheme = 0x7f0900ac;
    }

    public static final class string {
        public static final int app_name = 0x7f070016;
        public static final int app_loading = 0x7f0701d5;
        public static final int broker_processing = 0x7f0701d9;
        public static final int http_auth_dialog_title = 0x7f0701e8;
        public static final int http_auth_dialog_username = 0x7f0701e9;
        public static final int http_auth_dialog_password = 0x7f0701e7;
        public static final int http_auth_dialog_login = 0x7f0701e6;
        public static final int http_auth_dialog_cancel = 0x7f0701e5;
    }

    public static final class layout {
        public static final int activity_authentication = 0x7f03001c;
        public static final int dialog_authentication = 0x7f030040;
        public static final int http_auth_dialog = 0x7f030057;
    }

    public static final class id {
        public static final int webView1 = 0x7f0e00b1;
        public static final int editUserName = 0x7f0e0123;
        public static final int editPassword = 0x7f0e0124;
        public static final int LinearLayout1 = 0x7f0e0122;
        public static final int com_microsoft_aad_adal_webView1 = 0x7f0e00ed;
        public static final int com_microsoft_aad_adal_editDummyText = 0x7f0e00ee;
        public static final int com_microsoft_aad_adal_progressBar = 0x7f0e00ef;
    }

    public static final class dimen {
        public static final int activity_vertical_margin = 0x7f08005f;
        public static final int activity_horizontal_margin = 0x7f08001c;
    }
}
