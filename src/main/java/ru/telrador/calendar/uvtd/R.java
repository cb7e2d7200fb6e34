package ru.telrador.calendar.uvtd;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class anim {
        public static final int fade_in=0x7f040000;
        public static final int fade_out=0x7f040001;
        public static final int fade_out_50=0x7f040002;
        public static final int slide_in_right=0x7f040003;
        public static final int slide_out_right=0x7f040004;
    }
    public static final class array {
        public static final int law_base=0x7f070000;
        public static final int law_base_gk_parts=0x7f070002;
        public static final int law_base_nk_parts=0x7f070001;
        public static final int subscriptions=0x7f070003;
    }
    public static final class attr {
        public static final int animationDuration=0x7f010001;
        public static final int customAbsSpinnerStyle=0x7f010006;
        public static final int ecoGalleryStyle=0x7f010004;
        public static final int entries=0x7f010005;
        public static final int gravity=0x7f010000;
        public static final int spacing=0x7f010003;
        public static final int unselectedAlpha=0x7f010002;
    }
    public static final class bool {
        public static final int news_available=0x7f0a0000;
        public static final int npd_available=0x7f0a0001;
    }
    public static final class color {
        public static final int article_list_category_text=0x7f09000c;
        public static final int background=0x7f090000;
        public static final int categories_count_text=0x7f09000d;
        public static final int custom_button_1_text_color=0x7f090007;
        public static final int default_button_text_color=0x7f090006;
        public static final int magazine_dropdown_selected_text=0x7f090009;
        public static final int magazine_dropdown_text=0x7f090008;
        public static final int news_color=0x7f09000b;
        public static final int news_today_color=0x7f09000a;
        public static final int read_article_navbar=0x7f090004;
        public static final int read_article_navbar_text=0x7f090005;
        public static final int tab_not_selected=0x7f090003;
        public static final int tab_selected=0x7f090001;
        public static final int title_color=0x7f090002;
    }
    public static final class dimen {
        public static final int action_bar_height=0x7f060005;
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
        public static final int cover_height_dp=0x7f060008;
        public static final int cover_width_dp=0x7f060007;
        public static final int details_control_width=0x7f060006;
        public static final int leadFont=0x7f060004;
        public static final int rubricFont=0x7f060002;
        public static final int titleFont=0x7f060003;
    }
    public static final class drawable {
        public static final int action_bar_custom_menu_text=0x7f020000;
        public static final int back_button_normal=0x7f020001;
        public static final int blue_prog=0x7f020002;
        public static final int blue_progress=0x7f020003;
        public static final int calendar_icon=0x7f020004;
        public static final int calendar_icon_normal=0x7f020005;
        public static final int calendar_icon_selected=0x7f020006;
        public static final int custom_button_1=0x7f020007;
        public static final int custom_button_1_normal=0x7f020008;
        public static final int custom_button_1_selected=0x7f020009;
        public static final int custom_button_2=0x7f02000a;
        public static final int custom_button_2_normal=0x7f02000b;
        public static final int custom_button_3_normal=0x7f02000c;
        public static final int custom_button_4_normal=0x7f02000d;
        public static final int dark_gradient=0x7f02000e;
        public static final int dashed=0x7f02000f;
        public static final int dialog_fill_request=0x7f020010;
        public static final int dialog_simple_shape=0x7f020011;
        public static final int edit_text_default=0x7f020012;
        public static final int favorites_added=0x7f020013;
        public static final int favorites_removed=0x7f020014;
        public static final int gradient_default=0x7f020015;
        public static final int ic_bell_off=0x7f020016;
        public static final int ic_bell_on=0x7f020017;
        public static final int ic_launcher=0x7f020018;
        public static final int info_icon=0x7f020019;
        public static final int info_icon_normal=0x7f02001a;
        public static final int info_icon_selected=0x7f02001b;
        public static final int logo=0x7f02001c;
        public static final int new_icon=0x7f02001d;
        public static final int new_icon_normal=0x7f02001e;
        public static final int new_icon_selected=0x7f02001f;
        public static final int notification_simple_shape=0x7f020020;
        public static final int page_indicator_dot_normal=0x7f020021;
        public static final int page_indicator_dot_selected=0x7f020022;
        public static final int radio=0x7f020023;
        public static final int radio_button_normal=0x7f020024;
        public static final int radio_button_selected=0x7f020025;
        public static final int read_article_header_background=0x7f020026;
        public static final int read_next_article=0x7f020027;
        public static final int read_prev_article=0x7f020028;
        public static final int share_email_button=0x7f020029;
        public static final int share_facebook_button=0x7f02002a;
        public static final int share_twitter_button=0x7f02002b;
        public static final int share_vk_button=0x7f02002c;
        public static final int tab_text=0x7f02002d;
        public static final int triangle_down_black=0x7f02002e;
        public static final int triangle_down_gray=0x7f02002f;
        public static final int triangle_left=0x7f020030;
        public static final int triangle_right=0x7f020031;
    }
    public static final class id {
        public static final int article_swipe=0x7f0c000a;
        public static final int back_button=0x7f0c0001;
        public static final int back_button_separator=0x7f0c0002;
        public static final int bottom=0x7f0c002f;
        public static final int cancel=0x7f0c0022;
        public static final int caption=0x7f0c001e;
        public static final int connection_notification=0x7f0c0032;
        public static final int controls_article_bottom=0x7f0c0049;
        public static final int custom_control_articles=0x7f0c0047;
        public static final int custom_control_news=0x7f0c0045;
        public static final int custom_controls=0x7f0c0000;
        public static final int dialog_line=0x7f0c001f;
        public static final int dialogs=0x7f0c0035;
        public static final int etCity=0x7f0c0019;
        public static final int etDuties=0x7f0c001b;
        public static final int etEmail=0x7f0c0018;
        public static final int etName=0x7f0c0016;
        public static final int etOrganization=0x7f0c001a;
        public static final int etPhone=0x7f0c0017;
        public static final int fl_feed_divider=0x7f0c0046;
        public static final int image_view=0x7f0c0007;
        public static final int image_view_overlay=0x7f0c0006;
        public static final int info_view=0x7f0c002a;
        public static final int ivBell=0x7f0c000c;
        public static final int ivFav=0x7f0c0012;
        public static final int ivLeftScreen=0x7f0c0005;
        public static final int ivLogo=0x7f0c0029;
        public static final int ivTEST=0x7f0c0008;
        public static final int layout_CalendarEvents=0x7f0c0024;
        public static final int layout_calendar_selection=0x7f0c0003;
        public static final int layout_fill_dialog=0x7f0c0026;
        public static final int layout_questionary=0x7f0c0027;
        public static final int leftSpace=0x7f0c0004;
        public static final int lvCalendarEvents=0x7f0c0025;
        public static final int lvCalendarRubrics=0x7f0c0023;
        public static final int lvNews=0x7f0c002b;
        public static final int main=0x7f0c0030;
        public static final int main_layout=0x7f0c002e;
        public static final int menus=0x7f0c0034;
        public static final int message=0x7f0c0020;
        public static final int next_month=0x7f0c003f;
        public static final int notifications=0x7f0c0036;
        public static final int ok=0x7f0c0021;
        public static final int pbAwaiting=0x7f0c0028;
        public static final int pbAwaitingNews=0x7f0c002c;
        public static final int prev_month=0x7f0c003e;
        public static final int progess=0x7f0c0033;
        public static final int progress=0x7f0c000b;
        public static final int progressImage=0x7f0c0009;
        public static final int realtabcontent=0x01010000;
        public static final int rubric_name=0x7f0c0011;
        public static final int secondLine=0x7f0c0010;
        public static final int share_em=0x7f0c004e;
        public static final int share_fb=0x7f0c004c;
        public static final int share_tw=0x7f0c004d;
        public static final int share_vk=0x7f0c004b;
        public static final int subscribe=0x7f0c002d;
        public static final int tab_1=0x7f0c0051;
        public static final int tab_2=0x7f0c0053;
        public static final int tab_3=0x7f0c0055;
        public static final int tabs_buttons=0x7f0c0050;
        public static final int top=0x7f0c0031;
        public static final int tr_all=0x7f0c003a;
        public static final int tr_month=0x7f0c0040;
        public static final int tr_my=0x7f0c003c;
        public static final int tr_popular=0x7f0c0038;
        public static final int tr_today=0x7f0c0042;
        public static final int tr_yesterday=0x7f0c0044;
        public static final int tvAll=0x7f0c0039;
        public static final int tvCalendar=0x7f0c0054;
        public static final int tvCancel=0x7f0c001d;
        public static final int tvCapt=0x7f0c0013;
        public static final int tvCaption=0x7f0c004a;
        public static final int tvContent=0x7f0c0048;
        public static final int tvDate=0x7f0c000e;
        public static final int tvDescription=0x7f0c000f;
        public static final int tvFill=0x7f0c0015;
        public static final int tvFillCancel=0x7f0c0014;
        public static final int tvInfo=0x7f0c0056;
        public static final int tvMonth=0x7f0c003d;
        public static final int tvMy=0x7f0c003b;
        public static final int tvNews=0x7f0c0052;
        public static final int tvOK=0x7f0c001c;
        public static final int tvPopular=0x7f0c0037;
        public static final int tvShare=0x7f0c004f;
        public static final int tvTitle=0x7f0c000d;
        public static final int tvToday=0x7f0c0041;
        public static final int tvYesterday=0x7f0c0043;
    }
    public static final class integer {
        public static final int start_year=0x7f080000;
    }
    public static final class layout {
        public static final int action_bar_bottom=0x7f030000;
        public static final int action_bar_menu=0x7f030001;
        public static final int action_bar_top=0x7f030002;
        public static final int activity_main=0x7f030003;
        public static final int article_body_swipe=0x7f030004;
        public static final int calendar_event_item=0x7f030005;
        public static final int calendar_rubric_header=0x7f030006;
        public static final int calendar_rubric_row=0x7f030007;
        public static final int dialog_fill_request=0x7f030008;
        public static final int dialog_questionary=0x7f030009;
        public static final int dialog_simple=0x7f03000a;
        public static final int fragment_calendar=0x7f03000b;
        public static final int info_fragment=0x7f03000c;
        public static final int layout_news=0x7f03000d;
        public static final int list_fragment_controls=0x7f03000e;
        public static final int main=0x7f03000f;
        public static final int menu_action_bar_calendar_selection=0x7f030010;
        public static final int menu_calendar_events=0x7f030011;
        public static final int new_fragment_controls=0x7f030012;
        public static final int news_content=0x7f030013;
        public static final int news_item=0x7f030014;
        public static final int notification_favorites_added=0x7f030015;
        public static final int notification_favorites_removed=0x7f030016;
        public static final int read_article_share=0x7f030017;
        public static final int tabs_controller=0x7f030018;
    }
    public static final class string {
        public static final int apns_url=0x7f05003a;
        public static final int app_name=0x7f05003f;
        public static final int app_name_long=0x7f05003d;
        public static final int app_name_short=0x7f05003e;
        public static final int app_preferences=0x7f050040;
        public static final int article_was_not_loaded=0x7f050019;
        public static final int auth_incorrect_data=0x7f050020;
        public static final int auth_read_magazine_message=0x7f05001f;
        public static final int auth_unknown=0x7f050021;
        public static final int button_buy=0x7f050002;
        public static final int button_buy_short=0x7f050003;
        public static final int button_close=0x7f050001;
        public static final int button_login=0x7f050006;
        public static final int button_login_upper=0x7f050007;
        public static final int button_logout=0x7f050008;
        public static final int button_subscribe=0x7f050004;
        public static final int button_subscribe_lc=0x7f050005;
        public static final int button_update=0x7f050000;
        public static final int caption_all_categories=0x7f05000e;
        public static final int caption_error_dialog=0x7f050009;
        public static final int caption_info_dialog=0x7f05000c;
        public static final int caption_message_dialog=0x7f05000b;
        public static final int caption_new_categories=0x7f05000f;
        public static final int caption_popular_categories=0x7f05000d;
        public static final int caption_search_no_results=0x7f050010;
        public static final int caption_search_results=0x7f050011;
        public static final int caption_share=0x7f050013;
        public static final int caption_subscription_dialog=0x7f050012;
        public static final int caption_warning_dialog=0x7f05000a;
        public static final int categories_was_not_loaded=0x7f05001c;
        public static final int config_url=0x7f05002f;
        public static final int dialog_delete_archive_magazine=0x7f05002d;
        public static final int dialog_download_law_magazine=0x7f05002e;
        public static final int download_error=0x7f05001e;
        public static final int favorites_help_text=0x7f050041;
        public static final int favorites_was_not_loaded=0x7f05001b;
        public static final int font_bold=0x7f050015;
        public static final int font_bold_title=0x7f050016;
        public static final int font_italic=0x7f050014;
        public static final int font_roman=0x7f050017;
        public static final int font_roman_dop=0x7f050018;
        public static final int get_demo_magazine_confirmation=0x7f050026;
        public static final int inapp_not_supported=0x7f050022;
        public static final int inapp_prefix=0x7f050035;
        public static final int info_url=0x7f050032;
        public static final int internet_connection_required=0x7f05001d;
        public static final int law_url=0x7f050031;
        public static final int logout_confirmation=0x7f050025;
        public static final int magazine_id=0x7f05003b;
        public static final int magazine_was_not_loaded=0x7f05001a;
        public static final int message_email_body=0x7f05002b;
        public static final int message_email_share=0x7f05002c;
        public static final int message_email_subscribe_12=0x7f05002a;
        public static final int message_email_subscribe_6=0x7f050029;
        public static final int message_mandatory_update_available=0x7f050027;
        public static final int message_update_available=0x7f050028;
        public static final int normal_info_url=0x7f050033;
        public static final int normal_template_id=0x7f050039;
        public static final int npd_id=0x7f05003c;
        public static final int reccomend_url=0x7f050034;
        public static final int rss_url=0x7f050030;
        public static final int subscribe_active=0x7f050023;
        public static final int subscribe_inactive=0x7f050024;
        public static final int subscription_prefix=0x7f050036;
        public static final int subscription_prefix_old=0x7f050037;
        public static final int template_id=0x7f050038;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0b0005;
        /** 
        Application theme.
        All customizations that are NOT specific to a particular API-level can go here.
    
 */
        public static final int AppTheme=0x7f0b0000;
        public static final int AutoCompleteTextViewLight=0x7f0b0001;
        public static final int LightTabWidget=0x7f0b0007;
        public static final int ProgressTheme=0x7f0b0004;
        public static final int RadioButton=0x7f0b0003;
        public static final int TabTheme=0x7f0b0006;
        public static final int Theme_Light_NoTitleBar_MF=0x7f0b0008;
        public static final int Widget_DropDownItemLight=0x7f0b0002;
        /** Стиль диалога обновления приложения
         */
        public static final int update_dialog_style=0x7f0b0009;
    }
    public static final class styleable {
        public static final int[] CustomAbsSpinner={0x7f010005};
        public static final int CustomAbsSpinner_entries=0;
        public static final int[] EcoGallery={0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003};
        public static final int EcoGallery_animationDuration=1;
        public static final int EcoGallery_gravity=0;
        public static final int EcoGallery_spacing=3;
        public static final int EcoGallery_unselectedAlpha=2;
    }
}
