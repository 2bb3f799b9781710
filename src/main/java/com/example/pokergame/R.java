package com.example.pokergame;

public final class R {
    private R() {}
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
        private dimen() {}
    }
    public static final class drawable {
        public static final int back_ground=0x7f07008b;
        public static final int c101=0x7f0700fd;
        public static final int c102=0x7f0700fe;
        public static final int c103=0x7f0700ff;
        public static final int c104=0x7f070100;
        public static final int c105=0x7f070101;
        public static final int c106=0x7f070102;
        public static final int c107=0x7f070103;
        public static final int c108=0x7f070104;
        public static final int c109=0x7f070105;
        public static final int c110=0x7f070110;
        public static final int c111=0x7f070111;
        public static final int c112=0x7f070112;
        public static final int c113=0x7f070113;
        public static final int c201=0x7f070178;
        public static final int c202=0x7f070179;
        public static final int c203=0x7f07017a;
        public static final int c204=0x7f07017b;
        public static final int c205=0x7f07017c;
        public static final int c206=0x7f07017d;
        public static final int c207=0x7f07017e;
        public static final int c208=0x7f07017f;
        public static final int c209=0x7f070180;
        public static final int c210=0x7f07018b;
        public static final int c211=0x7f07018c;
        public static final int c212=0x7f07018d;
        public static final int c213=0x7f07018e;
        public static final int c301=0x7f0701b7;
        public static final int c302=0x7f0701b8;
        public static final int c303=0x7f0701b9;
        public static final int c304=0x7f0701ba;
        public static final int c305=0x7f0701bb;
        public static final int c306=0x7f0701bc;
        public static final int c307=0x7f0701bd;
        public static final int c308=0x7f0701be;
        public static final int c309=0x7f0701bf;
        public static final int c310=0x7f0701c0;
        public static final int c311=0x7f0701c1;
        public static final int c312=0x7f0701c2;
        public static final int c313=0x7f0701c3;
        public static final int c401=0x7f0701ce;
        public static final int c402=0x7f0701cf;
        public static final int c403=0x7f0701d0;
        public static final int c404=0x7f0701d1;
        public static final int c405=0x7f0701d2;
        public static final int c406=0x7f0701d3;
        public static final int c407=0x7f0701d4;
        public static final int c408=0x7f0701d5;
        public static final int c409=0x7f0701d6;
        public static final int c410=0x7f0701d7;
        public static final int c411=0x7f0701d8;
        public static final int c412=0x7f0701d9;
        public static final int c413=0x7f0701da;
        public static final int c501=0x7f0701e5;
        public static final int c502=0x7f0701e6;
        public static final int cardback=0x7f07021b;
        public static final int coin=0x7f0702e4;
        public static final int decide_button1=0x7f070317;
        public static final int decide_button_en=0x7f070318;
        public static final int dialog_back=0x7f070327;
        public static final int enemy_face=0x7f07041f;
        public static final int face1_1=0x7f07042b;
        public static final int face1_2=0x7f07042c;
        public static final int face1_3=0x7f07042d;
        public static final int face1_4=0x7f07042e;
        public static final int face2_1=0x7f07042f;
        public static final int face2_2=0x7f070430;
        public static final int face2_3=0x7f070431;
        public static final int face2_4=0x7f070432;
        public static final int face3_1=0x7f070433;
        public static final int face3_2=0x7f070434;
        public static final int face3_3=0x7f070435;
        public static final int face3_4=0x7f070436;
        public static final int fold_button1=0x7f070457;
        public static final int fold_button_en=0x7f070458;
        public static final int gameover_button1=0x7f0704ac;
        public static final int gameover_button_en=0x7f0704ad;
        public static final int ic_launcher=0x7f0704d2;
        public static final int no_button=0x7f070718;
        public static final int no_button_en=0x7f070719;
        public static final int poker_coin=0x7f070784;
        public static final int rule_button1=0x7f07079e;
        public static final int rule_button_en=0x7f07079f;
        public static final int shine_button=0x7f0707ad;
        public static final int shine_card=0x7f0707af;
        public static final int shine_coin=0x7f0707b1;
        public static final int talk_bar=0x7f0707d8;
        public static final int yes_button=0x7f070951;
        public static final int yes_button_en=0x7f070952;
        private drawable() {}
    }
    public static final class id {
        public static final int action_settings=0x7f08000c;
        private id() {}
    }
    public static final class menu {
        public static final int main=0x7f0b0000;
        private menu() {}
    }
    public static final class raw {
        public static final int button=0x7f0d001a;
        public static final int coin=0x7f0d0025;
        public static final int etc_bgm1=0x7f0d002c;
        public static final int get_trump=0x7f0d0032;
        public static final int lose=0x7f0d0042;
        public static final int result=0x7f0d0054;
        public static final int select_card=0x7f0d00d6;
        public static final int set_hand=0x7f0d00d7;
        public static final int set_trump=0x7f0d00d9;
        public static final int win=0x7f0d00f6;
        private raw() {}
    }
    public static final class string {
        public static final int CPUHandText=0x7f0e0000;
        public static final int CPUStrong=0x7f0e0001;
        public static final int CPUTalk=0x7f0e0002;
        public static final int CPUText=0x7f0e0003;
        public static final int action_settings=0x7f0e001a;
        public static final int app_name=0x7f0e002e;
        public static final int backGround=0x7f0e003e;
        public static final int button_text1=0x7f0e0112;
        public static final int button_text2=0x7f0e0113;
        public static final int button_text3=0x7f0e0114;
        public static final int button_text4=0x7f0e0115;
        public static final int callButton=0x7f0e0121;
        public static final int card=0x7f0e0125;
        public static final int coin=0x7f0e0174;
        public static final int deck=0x7f0e01b6;
        public static final int endText=0x7f0e01c7;
        public static final int enemyFace=0x7f0e01c8;
        public static final int equalText=0x7f0e01ce;
        public static final int foldButton=0x7f0e01ee;
        public static final int letBattleText=0x7f0e021b;
        public static final int nextButton=0x7f0e035e;
        public static final int playerChoiceText=0x7f0e0379;
        public static final int playerHandText=0x7f0e037a;
        public static final int plusText=0x7f0e0382;
        public static final int raiseButton=0x7f0e038a;
        public static final int resultText=0x7f0e0393;
        public static final int rule_button_text=0x7f0e039f;
        public static final int text1=0x7f0e03d8;
        public static final int text10=0x7f0e03d9;
        public static final int text11=0x7f0e03da;
        public static final int text2=0x7f0e03db;
        public static final int text3=0x7f0e03dc;
        public static final int text4=0x7f0e03dd;
        public static final int text5=0x7f0e03de;
        public static final int text6=0x7f0e03df;
        public static final int text7=0x7f0e03e0;
        public static final int text8=0x7f0e03e1;
        public static final int text9=0x7f0e03e2;
        public static final int titleButton=0x7f0e041d;
        private string() {}
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0f0000;
        public static final int AppTheme=0x7f0f0001;
        private style() {}
    }
}
