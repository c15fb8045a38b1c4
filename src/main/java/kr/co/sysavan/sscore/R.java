package kr.co.sysavan.sscore;

public final class R {
    private R() {
    }

    public static final class style {
        public static int SSCore_AppTheme_NoActionBar_FullScreen = 2131886439;
        public static int SSCore_Theme_NoActionBar_FullScreen = 2131886440;
        public static int SSCore_Theme_Transparent_NoActionBar = 2131886441;

        private style() {
        }
    }

    public static final class string {
        public static int sscore_word_cancel = 2131820876;
        public static int sscore_word_confirm = 2131820877;
        public static int sscore_word_exit = 2131820878;
        public static int sscore_word_notice = 2131820879;
        public static int sscore_word_retry = 2131820880;
        public static int sscore_word_update = 2131820881;

        private string() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules_exclude_all = 2132017153;
        public static int network_security_config = 2132017159;
        public static int network_security_config_legacy = 2132017160;

        private xml() {
        }
    }
}
