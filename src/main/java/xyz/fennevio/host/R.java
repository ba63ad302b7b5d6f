package xyz.fennevio.host;

/**
 * Resource ID constants for the host app.
 */
public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int message             = 0x7f0800f6;
        public static int email               = 0x7f08009e;
        public static int password            = 0x7f08013f;
        public static int totp                = 0x7f0801b6;
        public static int deviceName          = 0x7f080088;
        public static int btnRegister         = 0x7f08005a;
        public static int btnSubmit           = 0x7f08005d;
        public static int qr                  = 0x7f08014c;
        public static int qrCaption           = 0x7f08014d;
        public static int btnStart            = 0x7f08005b;
        public static int btnStop             = 0x7f08005c;
        public static int btnAccessibility    = 0x7f080059;
        public static int status              = 0x7f08018c;
        public static int accessibilityStatus = 0x7f08000f;
        public static int otpauth             = 0x7f080136;
        public static int progress            = 0x7f080149;
    }

    public static final class string {
        private string() {}
        public static int app_name                 = 0x7f0e001f;
        public static int btn_register             = 0x7f0e0028;
        public static int btn_signin               = 0x7f0e0029;
        public static int hint_email               = 0x7f0e003f;
        public static int hint_password            = 0x7f0e0040;
        public static int hint_totp                = 0x7f0e0041;
        public static int hint_device_name         = 0x7f0e003e;
        public static int hint_broker              = 0x7f0e003d;
        public static int status_registered        = 0x7f0e00bb;
        public static int status_not_registered    = 0x7f0e00ba;
        public static int register_title           = 0x7f0e00b2;
        public static int qr_caption               = 0x7f0e00b1;
        public static int notif_channel_name       = 0x7f0e00a8;
        public static int notif_title              = 0x7f0e00ab;
        public static int notif_text               = 0x7f0e00aa;
        public static int notif_stop               = 0x7f0e00a9;
        public static int btn_start                = 0x7f0e002a;
        public static int btn_stop                 = 0x7f0e002b;
        public static int btn_accessibility        = 0x7f0e0027;
        public static int accessibility_description = 0x7f0e001b;
        public static int accessibility_on         = 0x7f0e001d;
        public static int accessibility_off        = 0x7f0e001c;
    }

    public static final class style {
        private style() {}
        public static int Theme_Transparent = 0x7f0f0274;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 0x7f070090;
    }

    public static final class xml {
        private xml() {}
        public static int accessibility_service_config = 0x7f110000;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main         = 0x7f0b001c;
        public static int activity_registration = 0x7f0b001d;
    }
}
