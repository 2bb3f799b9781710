package com.example.slot_prot;

public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static final int closeconfirm_title_list=0x7f020000;
        public static final int confirmbutton_label_list=0x7f020001;
        public static final int dataerror_text_list=0x7f020002;
        public static final int dataerror_title_list=0x7f020003;
        public static final int exitconfirm_text_list=0x7f02000e;
        public static final int exitconfirm_title_list=0x7f02000f;
        public static final int gameover_text_list=0x7f020010;
        public static final int gameover_title_list=0x7f020011;
        public static final int help_title_list=0x7f020012;
        public static final int initerror_text_list=0x7f020013;
        public static final int initerror_title_list=0x7f020014;
        public static final int nobutton_label_list=0x7f020016;
        public static final int nomedalover_text_list=0x7f020017;
        public static final int nomedalover_title_list=0x7f020018;
        public static final int quitbutton_label_list=0x7f020019;
        public static final int setting_error_text_list=0x7f02001a;
        public static final int setting_error_title_list=0x7f02001b;
        public static final int yesbutton_label_list=0x7f02001c;
    }
    public static final class dimen {
        private dimen() {}

        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
    }
    public static final class drawable {
        private drawable() {}

        public static final int body=0x7f0700b5;
        public static final int coin=0x7f0702e4;
        public static final int coinin_back_off=0x7f0702e5;
        public static final int coinin_back_on=0x7f0702e6;
        public static final int coinin_fore=0x7f0702e7;
        public static final int drum=0x7f07032b;
        public static final int exit=0x7f070424;
        public static final int fever_b=0x7f070437;
        public static final int fever_r=0x7f070438;
        public static final int fever_w=0x7f070439;
        public static final int help=0x7f0704c5;
        public static final int ic_launcher=0x7f0704d2;
        public static final int icon_0=0x7f0704dd;
        public static final int icon_1=0x7f0704de;
        public static final int icon_2=0x7f0704df;
        public static final int icon_3=0x7f0704e0;
        public static final int icon_4=0x7f0704e1;
        public static final int icon_5=0x7f0704e2;
        public static final int icon_6=0x7f0704e3;
        public static final int icon_7=0x7f0704e4;
        public static final int lever_down=0x7f070600;
        public static final int lever_up=0x7f070601;
        public static final int n_0=0x7f070703;
        public static final int n_1=0x7f070704;
        public static final int n_2=0x7f070705;
        public static final int n_3=0x7f070706;
        public static final int n_4=0x7f070707;
        public static final int n_5=0x7f070708;
        public static final int n_6=0x7f070709;
        public static final int n_7=0x7f07070a;
        public static final int n_8=0x7f07070b;
        public static final int n_9=0x7f07070c;
        public static final int panel_0=0x7f070779;
        public static final int panel_1=0x7f07077a;
        public static final int panel_2=0x7f07077b;
        public static final int panel_3=0x7f07077c;
        public static final int stop_button_off=0x7f0707cf;
        public static final int stop_button_on=0x7f0707d0;
        public static final int stop_button_push=0x7f0707d1;
    }
    public static final class raw {
        private raw() {}

        public static final int atari=0x7f0d0000;
        public static final int bgm=0x7f0d0002;
        public static final int button_a=0x7f0d001b;
        public static final int button_b=0x7f0d001c;
        public static final int button_c=0x7f0d001d;
        public static final int coin_in=0x7f0d0026;
        public static final int coin_return=0x7f0d0027;
        public static final int fever_a=0x7f0d002e;
        public static final int fever_b=0x7f0d002f;
        public static final int jump01=0x7f0d0040;
        public static final int lever=0x7f0d0041;
        public static final int reel=0x7f0d0053;
        public static final int score_up=0x7f0d0055;
        public static final int select09=0x7f0d00d5;
    }
    public static final class string {
        private string() {}

        public static final int app_name=0x7f0e002e;
    }
}
