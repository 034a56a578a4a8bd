package jp.syronor.activation;

public final class R {
    public static final class id {
        public static final int menu_settings=0x7f0b0070;
    }
    public static final class menu {
        public static final int activity_tstore_activations=0x7f0d0000;
    }
    public static final class string {
        public static final int hello_world=0x7f060096;
        public static final int ka_access_3g=0x7f06007a;
        public static final int ka_access_timed_out=0x7f06008a;
        public static final int ka_bracket_c=0x7f06008e;
        public static final int ka_bracket_d=0x7f06008f;
        public static final int ka_bracket_o=0x7f06008d;
        public static final int ka_buy_button=0x7f060074;
        public static final int ka_cancel=0x7f060078;
        public static final int ka_checking_license=0x7f060072;
        public static final int ka_contacting_server=0x7f060088;
        public static final int ka_different_device=0x7f060095;
        public static final int ka_empty_error=0x7f060093;
        public static final int ka_error=0x7f06007f;
        public static final int ka_failed=0x7f060081;
        public static final int ka_failed_message=0x7f060082;
        public static final int ka_failed_message2=0x7f060083;
        public static final int ka_failed_message3=0x7f060084;
        public static final int ka_invalid_cookie=0x7f06008b;
        public static final int ka_invalid_device=0x7f060094;
        public static final int ka_syronor_web=0x7f060087;
        public static final int ka_licensing=0x7f060079;
        public static final int ka_mail_button=0x7f060075;
        public static final int ka_mailbody=0x7f060090;
        public static final int ka_mailconfirm=0x7f060092;
        public static final int ka_mailtitle=0x7f060091;
        public static final int ka_not_purchased=0x7f06008c;
        public static final int ka_over_quota=0x7f06007c;
        public static final int ka_proceed=0x7f060077;
        public static final int ka_quit_button=0x7f060076;
        public static final int ka_server_error=0x7f06007b;
        public static final int ka_server_failure=0x7f060089;
        public static final int ka_success=0x7f06007d;
        public static final int ka_success_dialog=0x7f06007e;
        public static final int ka_thanks_purchase=0x7f060085;
        public static final int ka_thanks_title=0x7f060086;
        public static final int ka_tstore_auth_error=0x7f060099;
        public static final int ka_tstore_no_internet_error=0x7f06009b;
        public static final int ka_tstore_no_tstore_error=0x7f06009a;
        public static final int ka_tstore_unknown_error=0x7f06009c;
        public static final int ka_unknown_error=0x7f060080;
        public static final int ka_unlicensed_dialog_body=0x7f060073;
        public static final int ka_version=0x7f06009d;
        public static final int menu_settings=0x7f060097;
        public static final int title_activity_tstore_activations=0x7f060098;
    }
}
