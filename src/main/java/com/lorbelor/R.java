package com.lorbelor;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int book_with_googlepay_button_content = 2131230860;
        public static int buy_with_googlepay_button_content = 2131230870;
        public static int checkout_with_googlepay_button_content = 2131230871;
        public static int donate_with_googlepay_button_content = 2131230921;
        public static int googlepay_button_background = 2131231039;
        public static int googlepay_button_background_image = 2131231040;
        public static int googlepay_button_background_shape = 2131231041;
        public static int googlepay_button_content = 2131231042;
        public static int googlepay_button_no_shadow_background = 2131231043;
        public static int googlepay_button_no_shadow_background_image = 2131231044;
        public static int googlepay_mark_background = 2131231045;
        public static int googlepay_mark_content = 2131231046;
        public static int order_with_googlepay_button_content = 2131231178;
        public static int pay_with_googlepay_button_content = 2131231182;
        public static int subscribe_with_googlepay_button_content = 2131231585;
    }

    public static final class layout {
        private layout() {}

        public static int book_with_googlepay_button = 2131558430;
        public static int buy_with_googlepay_button = 2131558633;
        public static int checkout_with_googlepay_button = 2131558634;
        public static int donate_with_googlepay_button = 2131558747;
        public static int googlepay_mark_button = 2131559065;
        public static int order_with_googlepay_button = 2131559142;
        public static int pay_with_googlepay_button = 2131559144;
        public static int plain_googlepay_button = 2131559145;
        public static int subscribe_with_googlepay_button = 2131559774;
    }

    public static final class string {
        private string() {}

        public static int add_to_googlepay_button_content_description = 2131951643;
        public static int book_with_googlepay_button_content_description = 2131951666;
        public static int buy_with_googlepay_button_content_description = 2131951677;
        public static int checkout_with_googlepay_button_content_description = 2131951714;
        public static int donate_with_googlepay_button_content_description = 2131951799;
        public static int googlepay_button_content_description = 2131951884;
        public static int order_with_googlepay_button_content_description = 2131952015;
        public static int overlay_content_description = 2131952016;
        public static int pay_with_googlepay_button_content_description = 2131952022;
        public static int subscribe_with_googlepay_button_content_description = 2131952439;
        public static int text_content_description = 2131952446;
    }
}
