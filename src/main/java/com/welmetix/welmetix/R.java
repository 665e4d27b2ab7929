package com.welmetix.welmetix;

public final class R {

    private R() {}

    public static final class anim {
        public static final int bottom_to_top = 2130771980;
        public static final int bounce = 2130771981;
        public static final int fade_in = 2130771998;
        public static final int left_to_right = 2130772000;
        public static final int right_to_left = 2130772016;
        public static final int rollin = 2130772017;
        public static final int rotate_in = 2130772018;
        public static final int rotate_in_down_left = 2130772019;
        public static final int rotate_in_down_right = 2130772020;
        public static final int rotate_in_up_left = 2130772021;
        public static final int rotate_in_up_right = 2130772022;
        public static final int shake = 2130772023;
        public static final int slide_out_bottom = 2130772024;
        public static final int slide_out_left = 2130772025;
        public static final int slide_out_right = 2130772026;
        public static final int slide_out_up = 2130772027;
        public static final int top_to_bottom = 2130772028;
        public static final int wobble = 2130772029;
        public static final int zoom_in = 2130772030;
        public static final int zoom_rotate = 2130772031;

        private anim() {}
    }

    public static final class color {
        public static final int custom_push_background = 2131034177;
        public static final int gray = 2131034224;
        public static final int nvCBHeaderBg = 2131034855;
        public static final int nvCBHeaderDefTitleTextColor = 2131034856;
        public static final int nvCBStatusBarColor = 2131034857;
        public static final int nvCenterTimeColor = 2131034858;
        public static final int nvRatingSelectColor = 2131034859;
        public static final int nvRatingUnSelectColor = 2131034860;
        public static final int nv_CBHeaderCloseBtnColor = 2131034866;
        public static final int nv_actionbarButtonColor = 2131034867;
        public static final int nv_actionbarTitleTextColor = 2131034868;
        public static final int nv_center_cardview_borderColor = 2131034869;
        public static final int nv_center_contentBgColor = 2131034870;
        public static final int nv_center_coupon_codeColor = 2131034871;
        public static final int nv_center_cta_BtnDividerColor = 2131034872;
        public static final int nv_center_cta_first = 2131034873;
        public static final int nv_center_cta_firstBgColor = 2131034874;
        public static final int nv_center_cta_second = 2131034875;
        public static final int nv_center_cta_secondBgColor = 2131034876;
        public static final int nv_center_iconBgColor = 2131034877;
        public static final int nv_center_lineAboveCTAColor = 2131034878;
        public static final int nv_center_pushSummaryColor = 2131034879;
        public static final int nv_center_push_messageColor = 2131034880;
        public static final int nv_center_push_titleColor = 2131034881;
        public static final int nv_center_removeIconBg = 2131034882;
        public static final int nv_center_tab_badge_bg = 2131034883;
        public static final int nv_center_tab_badge_textColor = 2131034884;
        public static final int nv_center_tab_view_bg = 2131034885;
        public static final int nv_emptyImageTintColor = 2131034886;
        public static final int nv_headerBgColor = 2131034887;
        public static final int nv_headerBorderColor = 2131034888;
        public static final int nv_headerTextColor = 2131034889;
        public static final int nv_noNotificatioMsgColor = 2131034890;
        public static final int nv_statusBarColor = 2131034891;
        public static final int nvStickyBgColorNotification = 2131034861;
        public static final int nvStickyCloseBtnColorFilter = 2131034862;
        public static final int nvStickyIconTextColor = 2131034863;
        public static final int nvStickyIconsColorFiler = 2131034864;
        public static final int nvStickyLogoColorFilter = 2131034865;
        public static final int push_small_icon_background = 2131034900;

        private color() {}
    }

    public static final class dimen {
        public static final int header_height = 2131099797;
        public static final int header_small_icon_width = 2131099798;
        public static final int timer_padding_coll_bottom = 2131100450;
        public static final int timer_padding_end = 2131100451;
        public static final int timer_padding_exp_bottom = 2131100452;
        public static final int timer_padding_start = 2131100453;
        public static final int timer_padding_top = 2131100454;
        public static final int timer_push_cta2_left_margin = 2131100455;
        public static final int timer_push_cta_bottom_margin = 2131100456;
        public static final int timer_push_cta_text_size = 2131100457;
        public static final int timer_push_cta_top_margin = 2131100458;
        public static final int timer_push_rich_image_height = 2131100459;
        public static final int timer_push_rich_img_bottom_padding = 2131100460;
        public static final int timer_push_rich_img_top_margin = 2131100461;
        public static final int timer_push_title_top_margin = 2131100462;

        private dimen() {}
    }

    public static final class drawable {

        public static final int close_push_alert = 2131165315;
        public static final int cross_nv_new = 2131165337;
        public static final int empty = 2131165343;
        public static final int nv_delbtn = 2131165444;
        public static final int nv_next_btn = 2131165445;
        public static final int nv_play_icon = 2131165446;
        public static final int nv_previous_btn = 2131165447;
        public static final int nvdefaulticon = 2131165448;
        public static final int playgificon = 2131165449;
        public static final int pt_dot_sep = 2131165450;
        public static final int sm_push = 2131165451;
        public static final int sm_push_logo = 2131165452;
        public static final int small = 2131165453;

        private drawable() {}
    }

    public static final class id {
        public static final int appIcon = 2131230797;
        public static final int appName = 2131230798;
        public static final int app_name = 2131230799;
        public static final int autoBtnLayout = 2131230804;
        public static final int big_image = 2131230812;
        public static final int big_image_full = 2131230813;
        public static final int bottomLayout = 2131230816;
        public static final int btnId1 = 2131230823;
        public static final int btnId2 = 2131230824;
        public static final int btnId3 = 2131230825;
        public static final int btnId4 = 2131230826;
        public static final int btnLayout = 2131230827;
        public static final int chikletIconIV = 2131230840;
        public static final int chronometer = 2131230841;
        public static final int closeBtn = 2131230847;
        public static final int content_view_big = 2131230854;
        public static final int content_view_small = 2131230855;
        public static final int cta1 = 2131230861;
        public static final int cta2 = 2131230862;
        public static final int featureLayout = 2131230909;
        public static final int gifBackground = 2131230927;
        public static final int gifMsg = 2131230928;
        public static final int gifSummary = 2131230929;
        public static final int gifTitle = 2131230930;
        public static final int header = 2131230936;
        public static final int headerLayout = 2131230937;
        public static final int headerTile = 2131230938;
        public static final int iconFourI = 2131230946;
        public static final int iconOneI = 2131230947;
        public static final int iconThreeI = 2131230948;
        public static final int iconTwoI = 2131230949;
        public static final int icon_container = 2131230950;
        public static final int imageBackground = 2131230957;
        public static final int image_app = 2131230958;
        public static final int infoLayout = 2131230961;
        public static final int infoLayout2 = 2131230962;

        public static final int ir_frame_container = 2131230965;
        public static final int layout = 2131230972;
        public static final int layoutFive = 2131230973;
        public static final int layoutFour = 2131230974;
        public static final int layoutMain = 2131230975;
        public static final int layoutOne = 2131230976;
        public static final int layoutThree = 2131230977;
        public static final int layoutTwo = 2131230978;
        public static final int line2 = 2131230984;
        public static final int logoIcon = 2131230989;

        public static final int logoLayout = 2131230990;
        public static final int mainLayout = 2131230992;
        public static final int mainPushLayout = 2131230993;

        public static final int mainRL2 = 2131230994;

        public static final int metadata = 2131231021;
        public static final int msg = 2131231031;
        public static final int msg2 = 2131231032;
        public static final int msgS = 2131231033;

        public static final int myLayout = 2131231058;
        public static final int myLayoutAuto = 2131231059;
        public static final int notification_main = 2131231072;
        public static final int nv_carouseSmallIcon = 2131231075;
        public static final int nv_carouselActionBtn1 = 2131231076;
        public static final int nv_carouselActionBtn2 = 2131231077;
        public static final int nv_carouselActionLayout = 2131231078;
        public static final int nv_carouselAppName = 2131231079;
        public static final int nv_carouselFrameImages = 2131231080;
        public static final int nv_carouselFrameLayout = 2131231081;
        public static final int nv_carouselMainLayout = 2131231082;
        public static final int nv_carouselNext = 2131231083;
        public static final int nv_carouselPrevious = 2131231084;
        public static final int nv_carouselSummary = 2131231085;
        public static final int nv_carouselTime = 2131231086;
        public static final int nv_gifIv = 2131231087;
        public static final int nv_gifLL = 2131231088;
        public static final int nv_msg = 2131231089;
        public static final int nv_msg2 = 2131231090;
        public static final int nv_nextBtn = 2131231091;
        public static final int nv_prevBtn = 2131231092;
        public static final int nv_progressBar = 2131231093;
        public static final int nv_pushImage = 2131231094;
        public static final int nv_pushImage2 = 2131231095;
        public static final int nv_recycler_view = 2131231096;
        public static final int nv_richImagePB = 2131231097;
        public static final int nv_row_abTV1 = 2131231098;
        public static final int nv_row_abTV2 = 2131231099;
        public static final int nv_row_actionBtnDivider = 2131231100;
        public static final int nv_row_actionBtnMainLL = 2131231101;
        public static final int nv_row_btnIV1 = 2131231102;
        public static final int nv_row_btnIV2 = 2131231103;
        public static final int nv_row_btnLL1 = 2131231104;
        public static final int nv_row_btnLL2 = 2131231105;
        public static final int nv_row_cardView = 2131231106;
        public static final int nv_row_cardViewLL = 2131231107;
        public static final int nv_row_couponTV = 2131231108;
        public static final int nv_row_descriptionLL = 2131231109;
        public static final int nv_row_iconIV = 2131231110;
        public static final int nv_row_iconRL = 2131231111;
        public static final int nv_row_line = 2131231112;
        public static final int nv_row_msgTV = 2131231113;
        public static final int nv_row_richIV = 2131231114;
        public static final int nv_row_richRL = 2131231115;
        public static final int nv_row_subMainLL = 2131231116;
        public static final int nv_row_summaryTV = 2131231117;
        public static final int nv_row_timeRL = 2131231118;
        public static final int nv_row_timeTV = 2131231119;
        public static final int nv_row_titleTV = 2131231120;
        public static final int nv_thumbnail = 2131231121;
        public static final int nv_title = 2131231122;
        public static final int nv_title2 = 2131231123;
        public static final int rating_bigImg = 2131231161;
        public static final int rating_frame = 2131231162;
        public static final int rating_icon = 2131231163;
        public static final int rating_message = 2131231164;
        public static final int rating_star1 = 2131231165;
        public static final int rating_star10 = 2131231166;
        public static final int rating_star2 = 2131231167;
        public static final int rating_star3 = 2131231168;

        public static final int rating_star4 = 2131231169;
        public static final int rating_star5 = 2131231170;
        public static final int rating_star6 = 2131231171;
        public static final int rating_star7 = 2131231172;
        public static final int rating_star8 = 2131231173;
        public static final int rating_star9 = 2131231174;
        public static final int rating_submit = 2131231175;
        public static final int rating_title = 2131231176;
        public static final int rating_v1_body = 2131231177;
        public static final int rating_v1_star_body = 2131231178;
        public static final int rating_v1_submit_margin = 2131231179;
        public static final int rel_lyt = 2131231182;
        public static final int rootLayout = 2131231189;
        public static final int row_mainLayout = 2131231192;
        public static final int sep = 2131231216;
        public static final int sep_subtitle = 2131231217;
        public static final int small_icon = 2131231225;
        public static final int smallicon = 2131231226;
        public static final int subtitle = 2131231254;

        public static final int summmeryTile = 2131231255;

        public static final int timepush = 2131231288;
        public static final int timestamp = 2131231289;
        public static final int title = 2131231290;

        public static final int tv = 2131231305;
        public static final int tv1 = 2131231306;
        public static final int tv2 = 2131231307;
        public static final int tv3 = 2131231308;

        public static final int tv4 = 2131231309;
        public static final int videoPreviewPlayButton = 2131231315;
        public static final int videoPreviewPlayButton22 = 2131231316;

        private id() {}
    }

    public static final class integer {
        public static final int isIconTextVisible = 2131296267;
        public static final int nvCBHeaderCloseBtnSize = 2131296325;
        public static final int nvCenterCouponCodeFontSize = 2131296326;
        public static final int nvCenterSummaryFontSize = 2131296327;
        public static final int nvCenterTimeFontSize = 2131296328;
        public static final int nvCenterTitleFontSize = 2131296329;
        public static final int nvCenter_push_Message_fontSize = 2131296330;
        public static final int nvDismissBotPageAfterRedirection = 2131296331;
        public static final int nvShowHeaderCustomNotif = 2131296332;
        public static final int nvStickyIconsTextSize = 2131296333;
        public static final int nv_NC_stopSliderImagesClick = 2131296334;


        public static final int nv_ShouldIncludeEventScopeValueLastDay = 2131296335;

        public static final int nv_actionbarButtonSize = 2131296336;
        public static final int nv_actionbarTitleFontSize = 2131296337;
        public static final int nv_center_cardview_borderWidth = 2131296338;
        public static final int nv_center_cta_BtnIconSize = 2131296339;
        public static final int nv_center_cta_TextFontSize = 2131296340;
        public static final int nv_center_removeIcon_height = 2131296341;
        public static final int nv_center_removeIcon_width = 2131296342;
        public static final int nv_gifAnimationDelay = 2131296343;
        public static final int nv_headerTextFontSize = 2131296344;
        public static final int nv_noNotificationMsgFontSize = 2131296345;
        public static final int nv_prppBtnOneBorderWidth = 2131296346;
        public static final int nv_prppBtnOneHeight = 2131296347;
        public static final int nv_prppBtnOneTextSize = 2131296348;
        public static final int nv_prppBtnOneWidth = 2131296349;
        public static final int nv_prppBtnTwoBorderWidthTemp0 = 2131296350;
        public static final int nv_prppBtnTwoBorderWidthTemp1 = 2131296351;
        public static final int nv_prppBtnTwoHeight = 2131296352;
        public static final int nv_prppBtnTwoTextSize = 2131296353;
        public static final int nv_prppBtnTwoTopMargin = 2131296354;
        public static final int nv_prppBtnTwoWidth = 2131296355;
        public static final int nv_prppDescBottomMargin = 2131296356;
        public static final int nv_prppDescTextSize = 2131296357;
        public static final int nv_prppDescTopMargin = 2131296358;
        public static final int nv_prppMainBottomPadding = 2131296359;
        public static final int nv_prppMainLeftPadding = 2131296360;
        public static final int nv_prppMainRightPadding = 2131296361;
        public static final int nv_prppMainTopPadding = 2131296362;
        public static final int nv_prppTitleTextSize = 2131296363;
        public static final int nv_show_NC_header = 2131296364;

        private integer() {}
    }

    public static final class layout {

        public static final int autoslider = 2131427357;


        public static final int bigcustompush = 2131427358;

        public static final int notification_row_layout = 2131427437;
        public static final int nv_carousel_push_layout = 2131427449;
        public static final int nv_custom_push_header = 2131427450;
        public static final int nv_custom_sp_1 = 2131427451;
        public static final int nv_sticky_push_layout = 2131427452;
        public static final int nv_timer_push_coll = 2131427453;
        public static final int nv_timer_push_exp = 2131427454;
        public static final int rating_push = 2131427455;
        public static final int smallcustomnotification = 2131427459;

        private layout() {}
    }

    public static final class string {
        public static final int already_registered = 2131755035;
        public static final int app_name = 2131755037;
        public static final int cancel = 2131755052;
        public static final int coupon_code = 2131755076;
        public static final int coupon_code_copied = 2131755077;
        public static final int dialog_fire_missiles = 2131755079;
        public static final int error_config = 2131755081;
        public static final int fire = 2131755090;
        public static final int gcm_deleted = 2131755092;
        public static final int gcm_error = 2131755093;
        public static final int gcm_message = 2131755094;
        public static final int gcm_recoverable_error = 2131755095;
        public static final int gcm_registered = 2131755096;
        public static final int gcm_unregistered = 2131755097;
        public static final int menu_settings = 2131755143;
        public static final int message_copied = 2131755144;
        public static final int no_notifications = 2131755207;
        public static final int notifications_offers = 2131755209;
        public static final int nvCBHeaderCloseBtn = 2131755210;
        public static final int nvNotificationCenterOpenAnimation = 2131755211;
        public static final int nv_NC_ActivityBg = 2131755212;
        public static final int nv_actionbarBackground = 2131755213;
        public static final int nv_actionbarCloseBtnImage = 2131755214;
        public static final int nv_actionbarTitle = 2131755215;
        public static final int nv_actionbarTitleStyle = 2131755216;
        public static final int nv_auto_start_dialog_btnOneName = 2131755217;
        public static final int nv_auto_start_dialog_btnTwoName = 2131755218;
        public static final int nv_auto_start_dialog_desc = 2131755219;
        public static final int nv_auto_start_dialog_title = 2131755220;
        public static final int nv_center_TitleTextStyle = 2131755221;
        public static final int nv_center_push_DateStyle = 2131755222;
        public static final int nv_center_push_MsgStyle = 2131755223;
        public static final int nv_center_push_SummaryStyle = 2131755224;
        public static final int nv_center_push_ctaStyle = 2131755225;
        public static final int nv_center_removeIconName = 2131755226;
        public static final int nv_default_appicon = 2131755227;
        public static final int nv_emptyImage = 2131755228;
        public static final int nv_fontAsset = 2131755229;
        public static final int nv_headerTextStyle = 2131755230;
        public static final int nv_monoImageName = 2131755231;
        public static final int nv_noNotificationTextStyle = 2131755232;
        public static final int nv_prppBtnOneTextStyle = 2131755233;
        public static final int nv_prppBtnTwoTextStyle = 2131755234;
        public static final int nv_prppDescTextStyle = 2131755235;
        public static final int nv_prppTitleTextStyle = 2131755236;
        public static final int nv_push_rating_type = 2131755237;
        public static final int nv_showDialogAfterLastAlertShown = 2131755238;
        public static final int nv_showDialogAfterLastPushReceived = 2131755239;

        public static final int options_clear = 2131755240;
        public static final int options_exit = 2131755241;
        public static final int options_register = 2131755242;
        public static final int options_unregister = 2131755243;
        public static final int server_register_error = 2131755255;
        public static final int server_registered = 2131755256;
        public static final int server_registering = 2131755257;
        public static final int server_unregister_error = 2131755258;
        public static final int server_unregistered = 2131755259;
        public static final int title_activity_main = 2131755263;

        private string() {}
    }

    public static final class style {

        public static final int AlertDialogCustom = 2131820546;


        public static final int AppTheme = 2131820556;

        public static final int CustomPushCTA = 2131820845;
        public static final int CustomPushHeaderAppName = 2131820846;
        public static final int CustomPushHeaderSummary = 2131820847;
        public static final int CustomPushHeaderTimeStamp = 2131820848;
        public static final int CustomPushMessage = 2131820849;
        public static final int CustomPushTitle = 2131820850;
        public static final int Theme_Transparent = 2131821194;

        private style() {}
    }
}
