package jp.peldavio.blackjack;

public final class R {
    private R() {}

    public static final class drawable {
    	private drawable() {}
    	
        public static final int back_ground              = 2131165323 ;
        public static final int black_command_button     = 2131165347 ;
        public static final int c101                     = 2131165437 ;
        public static final int c102                     = 2131165438 ;
        public static final int c103                     = 2131165439 ;
        public static final int c104                     = 2131165440 ;
        public static final int c105                     = 2131165441 ;
        public static final int c106                     = 2131165442 ;
        public static final int c107                     = 2131165443 ;
        public static final int c108                     = 2131165444 ;
        public static final int c109                     = 2131165445 ;
        public static final int c110                     = 2131165456 ;
        public static final int c111                     = 2131165457 ;
        public static final int c112                     = 2131165458 ;
        public static final int c113                     = 2131165459 ;
        public static final int c201                     = 2131165560 ;
        public static final int c202                     = 2131165561 ;
        public static final int c203                     = 2131165562 ;
        public static final int c204                     = 2131165563 ;
        public static final int c205                     = 2131165564 ;
        public static final int c206                     = 2131165565 ;
        public static final int c207                     = 2131165566 ;
        public static final int c208                     = 2131165567 ;
        public static final int c209                     = 2131165568 ;
        public static final int c210                     = 2131165579 ;
        public static final int c211                     = 2131165580 ;
        public static final int c212                     = 2131165581 ;
        public static final int c213                     = 2131165582 ;
        public static final int c301                     = 2131165623 ;
        public static final int c302                     = 2131165624 ;
        public static final int c303                     = 2131165625 ;
        public static final int c304                     = 2131165626 ;
        public static final int c305                     = 2131165627 ;
        public static final int c306                     = 2131165628 ;
        public static final int c307                     = 2131165629 ;
        public static final int c308                     = 2131165630 ;
        public static final int c309                     = 2131165631 ;
        public static final int c310                     = 2131165632 ;
        public static final int c311                     = 2131165633 ;
        public static final int c312                     = 2131165634 ;
        public static final int c313                     = 2131165635 ;
        public static final int c401                     = 2131165646 ;
        public static final int c402                     = 2131165647 ;
        public static final int c403                     = 2131165648 ;
        public static final int c404                     = 2131165649 ;
        public static final int c405                     = 2131165650 ;
        public static final int c406                     = 2131165651 ;
        public static final int c407                     = 2131165652 ;
        public static final int c408                     = 2131165653 ;
        public static final int c409                     = 2131165654 ;
        public static final int c410                     = 2131165655 ;
        public static final int c411                     = 2131165656 ;
        public static final int c412                     = 2131165657 ;
        public static final int c413                     = 2131165658 ;
        public static final int c501                     = 2131165669 ;
        public static final int c502                     = 2131165670 ;
        public static final int cardback                 = 2131165723 ;
        public static final int decide_button1           = 2131165975 ;
        public static final int decide_button_en         = 2131165976 ;
        public static final int dialog_back              = 2131165991 ;
        public static final int double_down_button       = 2131165994 ;
        public static final int even_money_button        = 2131166241 ;
        public static final int fold_button1             = 2131166295 ;
        public static final int fold_button_en           = 2131166296 ;
        public static final int gameover_button1         = 2131166380 ;
        public static final int gameover_button_en       = 2131166381 ;
        public static final int hit_button               = 2131166407 ;
        public static final int ic_launcher              = 2131166418 ;
        public static final int insurance_button         = 2131166480 ;
        public static final int no_button                = 2131167000 ;
        public static final int no_button_en             = 2131167001 ;
        public static final int poker_coin               = 2131167108 ;
        public static final int rule_button1             = 2131167134 ;
        public static final int rule_button_en           = 2131167135 ;
        public static final int shine_button             = 2131167149 ;
        public static final int shine_card               = 2131167151 ;
        public static final int shine_coin               = 2131167153 ;
        public static final int sprit_button             = 2131167181 ;
        public static final int stay_button              = 2131167182 ;
        public static final int yes_button               = 2131167569 ;
        public static final int yes_button_en            = 2131167570 ;
    }

    public static final class layout {
    	private layout() {}
    	
        public static final int activity_black_jack      = 2131361792 ;
    }

    public static final class raw {
    	private raw() {}

    	public static final int button                   = 2131558426 ;
    	public static final int coin                     = 2131558437 ;
    	public static final int etc_bgm1                 = 2131558444 ;
    	public static final int get_trump                = 2131558450 ;
    	public static final int lose                     = 2131558466 ;
    	public static final int result                   = 2131558484 ;
    	public static final int select_card              = 2131558614 ;
    	public static final int set_hand                 = 2131558615 ;
    	public static final int set_trump                = 2131558617 ;
    	public static final int win                      = 2131558646 ;
    }
    
    
    public static final class style {
    	private style() {}
    	
        public static final int AppBaseTheme             = 2131689472 ;
        public static final int AppTheme                 = 2131689473 ;
    }
    
    
    public static final class string {
    	private string() {}

    	public static final int app_name                 = 2131623982 ;
    	public static final int hello_world              = 2131624441 ;
    }
}
