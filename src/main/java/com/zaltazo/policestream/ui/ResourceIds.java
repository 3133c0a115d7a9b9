/*
 * Maps names to fixed int resource ids, grouped into nine nested static classes that act only as
 * namespaces. Nothing here runs: each member is a public static final int with a literal value, so
 * each is a compile-time constant. Callers reach a value by group and name, such as
 * ResourceIds.StringIds.app_name, and the group name is what separates names that repeat across
 * groups. Within each group the values rise in step with the field names sorted in ASCII order.
 * Every group except ViewIds runs without gaps.
 */
package com.zaltazo.policestream.ui;

/**
 * Declares no fields or methods of its own; every value lives in a nested class, so each reference
 * reads as ResourceIds.Group.name. The nine groups use ranges that do not overlap, from
 * MenuIconIds at 2130837504 up to PreferenceIds at 2131820544, so no two constants in the file are
 * equal. Ids from different groups can therefore share one switch statement as case labels without
 * a duplicate-label compile error.
 */
public final class ResourceIds {
    /**
     * Holds a single id, 2131820544, the highest value anywhere in this file.
     */
    public static final class PreferenceIds {
        /**
         * A compile-time constant, so javac copies 2131820544 into each class that reads prefs
         * when that class is compiled. Changing the literal here reaches those classes only after
         * they are recompiled as well. The same holds for every constant in this file.
         */
        public static final int prefs = 2131820544;
    }

    /**
     * Holds a single id, 2131558400. Like every field here it is a bare int with no type tied to
     * its group.
     */
    public static final class RawIds {
        /**
         * The only member of RawIds. Its value lies between MenuIds at 2131427328 and StringIds
         * starting at 2131623936, which keeps it apart from every other constant.
         */
        public static final int noise = 2131558400;
    }

    /**
     * Holds a single id, 2131427328. It is independent of the two icon ids in MenuIconIds, which
     * sit in a much lower range.
     */
    public static final class MenuIds {
        public static final int main_menu = 2131427328;
    }

    /**
     * Two ids that differ by exactly one, the lowest values in the file.
     */
    public static final class MenuIconIds {
        /**
         * bookmark_off_menu sorts before bookmark_on_menu, so it holds the lower of the adjacent
         * pair: 2130837504 against 2130837505.
         */
        public static final int bookmark_off_menu = 2130837504;
        public static final int bookmark_on_menu = 2130837505;
    }

    /**
     * Seventy-seven ids running without a gap from 2131623936 to 2131624012, one per name in ASCII
     * order. All fields are plain int, so the compiler accepts a StringIds value wherever another
     * group's id is expected. Only the group qualifier at the call site keeps kinds from being
     * mixed.
     */
    public static final class StringIds {
        public static final int abc_action_bar_home_description = 2131623936;
        public static final int abc_action_bar_up_description = 2131623937;
        public static final int abc_action_menu_overflow_description = 2131623938;
        public static final int abc_action_mode_done = 2131623939;
        public static final int abc_activity_chooser_view_see_all = 2131623940;
        public static final int abc_activitychooserview_choose_application = 2131623941;
        public static final int abc_capital_off = 2131623942;
        public static final int abc_capital_on = 2131623943;
        public static final int abc_font_family_body_1_material = 2131623944;
        public static final int abc_font_family_body_2_material = 2131623945;
        public static final int abc_font_family_button_material = 2131623946;
        public static final int abc_font_family_caption_material = 2131623947;
        public static final int abc_font_family_display_1_material = 2131623948;
        public static final int abc_font_family_display_2_material = 2131623949;
        public static final int abc_font_family_display_3_material = 2131623950;
        public static final int abc_font_family_display_4_material = 2131623951;
        public static final int abc_font_family_headline_material = 2131623952;
        public static final int abc_font_family_menu_material = 2131623953;
        public static final int abc_font_family_subhead_material = 2131623954;
        public static final int abc_font_family_title_material = 2131623955;
        public static final int abc_search_hint = 2131623956;
        public static final int abc_searchview_description_clear = 2131623957;
        public static final int abc_searchview_description_query = 2131623958;
        public static final int abc_searchview_description_search = 2131623959;
        public static final int abc_searchview_description_submit = 2131623960;
        public static final int abc_searchview_description_voice = 2131623961;
        public static final int abc_shareactionprovider_share_with = 2131623962;
        public static final int abc_shareactionprovider_share_with_application = 2131623963;
        public static final int abc_toolbar_collapse_description = 2131623964;
        /**
         * app_name sorts right after the last abc_ name, so its value is 2131623965, thirty past
         * the first entry at 2131623936.
         */
        public static final int app_name = 2131623965;
        public static final int common_google_play_services_enable_button = 2131623966;
        public static final int common_google_play_services_enable_text = 2131623967;
        public static final int common_google_play_services_enable_title = 2131623968;
        public static final int common_google_play_services_install_button = 2131623969;
        public static final int common_google_play_services_install_text = 2131623970;
        public static final int common_google_play_services_install_title = 2131623971;
        public static final int common_google_play_services_notification_ticker = 2131623972;
        public static final int common_google_play_services_unknown_issue = 2131623973;
        public static final int common_google_play_services_unsupported_text = 2131623974;
        public static final int common_google_play_services_update_button = 2131623975;
        public static final int common_google_play_services_update_text = 2131623976;
        public static final int common_google_play_services_update_title = 2131623977;
        public static final int common_google_play_services_updating_text = 2131623978;
        public static final int common_google_play_services_wear_update_text = 2131623979;
        public static final int common_open_on_phone = 2131623980;
        public static final int common_signin_button_text = 2131623981;
        public static final int common_signin_button_text_long = 2131623982;
        public static final int copyright = 2131623983;
        public static final int dialog_exception_title = 2131623984;
        public static final int dialog_legal_message = 2131623985;
        public static final int dialog_legal_title = 2131623986;
        public static final int dialog_noconnection_message = 2131623987;
        public static final int dialog_noconnection_title = 2131623988;
        public static final int dialog_ok_btn_message = 2131623989;
        public static final int dialog_welcome_message = 2131623990;
        public static final int dialog_welcome_title = 2131623991;
        public static final int empty_favourites = 2131623992;
        public static final int foreground_notification_name = 2131623993;
        /**
         * info also exists in ViewIds with a different value: 2131623994 here and 2131230781
         * there. If both nested classes are statically imported, a bare info becomes an ambiguous
         * reference and will not compile, so keep it qualified.
         */
        public static final int info = 2131623994;
        /**
         * license repeats in ViewIds as well, where it is 2131230784 instead of 2131623995. The
         * two are not interchangeable.
         */
        public static final int license = 2131623995;
        public static final int license_title = 2131623996;
        /**
         * message repeats in ViewIds too, where it is 2131230793 rather than 2131623997. The same
         * qualification rule applies.
         */
        public static final int message = 2131623997;
        public static final int no_fav_msg = 2131623998;
        public static final int not_enough_space_msg = 2131623999;
        /**
         * s1 through s7 take the seven consecutive values 2131624000 to 2131624006, in the order
         * of their numeric suffix.
         */
        public static final int s1 = 2131624000;
        public static final int s2 = 2131624001;
        public static final int s3 = 2131624002;
        public static final int s4 = 2131624003;
        public static final int s5 = 2131624004;
        public static final int s6 = 2131624005;
        public static final int s7 = 2131624006;
        public static final int search_menu_title = 2131624007;
        public static final int status_bar_notification_info_overflow = 2131624008;
        public static final int tab_item_countries = 2131624009;
        public static final int tab_item_favorites = 2131624010;
        public static final int tab_item_map = 2131624011;
        /**
         * The last and highest string id. 2131624012 minus 2131623936 is 76, which matches 77
         * entries with no gap.
         */
        public static final int tab_item_top = 2131624012;
    }

    /**
     * Forty-five ids running without a gap from 2131361792 to 2131361836, ordered by name.
     */
    public static final class LayoutIds {
        public static final int abc_action_bar_title_item = 2131361792;
        public static final int abc_action_bar_up_container = 2131361793;
        public static final int abc_action_menu_item_layout = 2131361794;
        public static final int abc_action_menu_layout = 2131361795;
        public static final int abc_action_mode_bar = 2131361796;
        public static final int abc_action_mode_close_item_material = 2131361797;
        public static final int abc_activity_chooser_view = 2131361798;
        public static final int abc_activity_chooser_view_list_item = 2131361799;
        public static final int abc_alert_dialog_button_bar_material = 2131361800;
        public static final int abc_alert_dialog_material = 2131361801;
        public static final int abc_alert_dialog_title_material = 2131361802;
        public static final int abc_dialog_title_material = 2131361803;
        public static final int abc_expanded_menu_layout = 2131361804;
        public static final int abc_list_menu_item_checkbox = 2131361805;
        public static final int abc_list_menu_item_icon = 2131361806;
        public static final int abc_list_menu_item_layout = 2131361807;
        public static final int abc_list_menu_item_radio = 2131361808;
        public static final int abc_popup_menu_header_item_layout = 2131361809;
        public static final int abc_popup_menu_item_layout = 2131361810;
        public static final int abc_screen_content_include = 2131361811;
        public static final int abc_screen_simple = 2131361812;
        public static final int abc_screen_simple_overlay_action_mode = 2131361813;
        public static final int abc_screen_toolbar = 2131361814;
        public static final int abc_search_dropdown_item_icons_2line = 2131361815;
        public static final int abc_search_view = 2131361816;
        public static final int abc_select_dialog_material = 2131361817;
        public static final int allfeeds = 2131361818;
        public static final int fav_row = 2131361819;
        public static final int feeds_row = 2131361820;
        public static final int license_dialog = 2131361821;
        /**
         * list_item also names a ViewIds constant, 2131230790, while here it is 2131361822.
         * Passing one where the other is meant compiles without complaint because both are int.
         */
        public static final int list_item = 2131361822;
        public static final int main = 2131361823;
        public static final int notification_action = 2131361824;
        public static final int notification_action_tombstone = 2131361825;
        public static final int notification_template_custom_big = 2131361826;
        public static final int notification_template_icon_group = 2131361827;
        public static final int notification_template_part_chronometer = 2131361828;
        public static final int notification_template_part_time = 2131361829;
        public static final int seek_bar = 2131361830;
        public static final int select_dialog_item_material = 2131361831;
        public static final int select_dialog_multichoice_material = 2131361832;
        public static final int select_dialog_singlechoice_material = 2131361833;
        public static final int support_simple_spinner_dropdown_item = 2131361834;
        public static final int tooltip = 2131361835;
        /**
         * The last layout id. 2131361836 minus 2131361792 is 44, which fits 45 contiguous entries.
         */
        public static final int top_feeds = 2131361836;
    }

    /**
     * Seven contiguous ids, 2131296256 to 2131296262. The constants hold ids only; whatever value
     * each entry carries is not stored in this file.
     */
    public static final class DimenIds {
        public static final int abc_config_activityDefaultDur = 2131296256;
        public static final int abc_config_activityShortDur = 2131296257;
        public static final int cancel_button_image_alpha = 2131296258;
        public static final int config_tooltipAnimTime = 2131296259;
        /**
         * Like the rest of this group, an id and not a number to compare against. Its own value,
         * 2131296260, is just its position in the sorted group.
         */
        public static final int google_play_services_version = 2131296260;
        public static final int status_bar_notification_info_maxnum = 2131296261;
        public static final int text_switcher_size = 2131296262;
    }

    /**
     * 138 contiguous ids from 2131165185 to 2131165322, ordered by name. This group starts one
     * above a value ending in 184, while the other groups start on values ending in 256, 328, 400,
     * 504, 544, 726, 792 and 936.
     */
    public static final class DrawableIds {
        public static final int abc_ab_share_pack_mtrl_alpha = 2131165185;
        public static final int abc_action_bar_item_background_material = 2131165186;
        public static final int abc_btn_borderless_material = 2131165187;
        public static final int abc_btn_check_material = 2131165188;
        public static final int abc_btn_check_to_on_mtrl_000 = 2131165189;
        public static final int abc_btn_check_to_on_mtrl_015 = 2131165190;
        public static final int abc_btn_colored_material = 2131165191;
        public static final int abc_btn_default_mtrl_shape = 2131165192;
        public static final int abc_btn_radio_material = 2131165193;
        public static final int abc_btn_radio_to_on_mtrl_000 = 2131165194;
        public static final int abc_btn_radio_to_on_mtrl_015 = 2131165195;
        public static final int abc_btn_switch_to_on_mtrl_00001 = 2131165196;
        public static final int abc_btn_switch_to_on_mtrl_00012 = 2131165197;
        public static final int abc_cab_background_internal_bg = 2131165198;
        public static final int abc_cab_background_top_material = 2131165199;
        public static final int abc_cab_background_top_mtrl_alpha = 2131165200;
        public static final int abc_control_background_material = 2131165201;
        public static final int abc_dialog_material_background = 2131165202;
        public static final int abc_edit_text_material = 2131165203;
        public static final int abc_ic_ab_back_material = 2131165204;
        public static final int abc_ic_arrow_drop_right_black_24dp = 2131165205;
        public static final int abc_ic_clear_material = 2131165206;
        public static final int abc_ic_commit_search_api_mtrl_alpha = 2131165207;
        public static final int abc_ic_go_search_api_material = 2131165208;
        public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131165209;
        public static final int abc_ic_menu_cut_mtrl_alpha = 2131165210;
        public static final int abc_ic_menu_overflow_material = 2131165211;
        public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131165212;
        public static final int abc_ic_menu_selectall_mtrl_alpha = 2131165213;
        public static final int abc_ic_menu_share_mtrl_alpha = 2131165214;
        public static final int abc_ic_search_api_material = 2131165215;
        public static final int abc_ic_star_black_16dp = 2131165216;
        public static final int abc_ic_star_black_36dp = 2131165217;
        public static final int abc_ic_star_black_48dp = 2131165218;
        public static final int abc_ic_star_half_black_16dp = 2131165219;
        public static final int abc_ic_star_half_black_36dp = 2131165220;
        public static final int abc_ic_star_half_black_48dp = 2131165221;
        public static final int abc_ic_voice_search_api_material = 2131165222;
        public static final int abc_item_background_holo_dark = 2131165223;
        public static final int abc_item_background_holo_light = 2131165224;
        public static final int abc_list_divider_mtrl_alpha = 2131165225;
        public static final int abc_list_focused_holo = 2131165226;
        public static final int abc_list_longpressed_holo = 2131165227;
        public static final int abc_list_pressed_holo_dark = 2131165228;
        public static final int abc_list_pressed_holo_light = 2131165229;
        public static final int abc_list_selector_background_transition_holo_dark = 2131165230;
        public static final int abc_list_selector_background_transition_holo_light = 2131165231;
        public static final int abc_list_selector_disabled_holo_dark = 2131165232;
        public static final int abc_list_selector_disabled_holo_light = 2131165233;
        public static final int abc_list_selector_holo_dark = 2131165234;
        public static final int abc_list_selector_holo_light = 2131165235;
        public static final int abc_menu_hardkey_panel_mtrl_mult = 2131165236;
        public static final int abc_popup_background_mtrl_mult = 2131165237;
        public static final int abc_ratingbar_indicator_material = 2131165238;
        public static final int abc_ratingbar_material = 2131165239;
        public static final int abc_ratingbar_small_material = 2131165240;
        public static final int abc_scrubber_control_off_mtrl_alpha = 2131165241;
        public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131165242;
        public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131165243;
        public static final int abc_scrubber_primary_mtrl_alpha = 2131165244;
        public static final int abc_scrubber_track_mtrl_alpha = 2131165245;
        public static final int abc_seekbar_thumb_material = 2131165246;
        public static final int abc_seekbar_tick_mark_material = 2131165247;
        public static final int abc_seekbar_track_material = 2131165248;
        public static final int abc_spinner_mtrl_am_alpha = 2131165249;
        public static final int abc_spinner_textfield_background_material = 2131165250;
        public static final int abc_switch_thumb_material = 2131165251;
        public static final int abc_switch_track_mtrl_alpha = 2131165252;
        public static final int abc_tab_indicator_material = 2131165253;
        public static final int abc_tab_indicator_mtrl_alpha = 2131165254;
        public static final int abc_text_cursor_material = 2131165255;
        public static final int abc_text_select_handle_left_mtrl_dark = 2131165256;
        public static final int abc_text_select_handle_left_mtrl_light = 2131165257;
        public static final int abc_text_select_handle_middle_mtrl_dark = 2131165258;
        public static final int abc_text_select_handle_middle_mtrl_light = 2131165259;
        public static final int abc_text_select_handle_right_mtrl_dark = 2131165260;
        public static final int abc_text_select_handle_right_mtrl_light = 2131165261;
        public static final int abc_textfield_activated_mtrl_alpha = 2131165262;
        public static final int abc_textfield_default_mtrl_alpha = 2131165263;
        public static final int abc_textfield_search_activated_mtrl_alpha = 2131165264;
        public static final int abc_textfield_search_default_mtrl_alpha = 2131165265;
        public static final int abc_textfield_search_material = 2131165266;
        public static final int abc_vector_test = 2131165267;
        public static final int common_full_open_on_phone = 2131165268;
        public static final int common_google_signin_btn_icon_dark = 2131165269;
        public static final int common_google_signin_btn_icon_dark_focused = 2131165270;
        public static final int common_google_signin_btn_icon_dark_normal = 2131165271;
        public static final int common_google_signin_btn_icon_dark_normal_background = 2131165272;
        public static final int common_google_signin_btn_icon_disabled = 2131165273;
        public static final int common_google_signin_btn_icon_light = 2131165274;
        public static final int common_google_signin_btn_icon_light_focused = 2131165275;
        public static final int common_google_signin_btn_icon_light_normal = 2131165276;
        public static final int common_google_signin_btn_icon_light_normal_background = 2131165277;
        public static final int common_google_signin_btn_text_dark = 2131165278;
        public static final int common_google_signin_btn_text_dark_focused = 2131165279;
        public static final int common_google_signin_btn_text_dark_normal = 2131165280;
        public static final int common_google_signin_btn_text_dark_normal_background = 2131165281;
        public static final int common_google_signin_btn_text_disabled = 2131165282;
        public static final int common_google_signin_btn_text_light = 2131165283;
        public static final int common_google_signin_btn_text_light_focused = 2131165284;
        public static final int common_google_signin_btn_text_light_normal = 2131165285;
        public static final int common_google_signin_btn_text_light_normal_background = 2131165286;
        public static final int googleg_disabled_color_18 = 2131165287;
        public static final int googleg_standard_color_18 = 2131165288;
        /**
         * The ic_action_ entries sit together in sorted order, play through volume_on, at
         * 2131165289 to 2131165293.
         */
        public static final int ic_action_play = 2131165289;
        public static final int ic_action_refresh = 2131165290;
        public static final int ic_action_settings = 2131165291;
        public static final int ic_action_stop = 2131165292;
        public static final int ic_action_volume_on = 2131165293;
        public static final int ic_launcher = 2131165294;
        public static final int ic_launcher_background = 2131165295;
        public static final int ic_launcher_foreground = 2131165296;
        public static final int notification_action_background = 2131165297;
        public static final int notification_bg = 2131165298;
        public static final int notification_bg_low = 2131165299;
        public static final int notification_bg_low_normal = 2131165300;
        public static final int notification_bg_low_pressed = 2131165301;
        public static final int notification_bg_normal = 2131165302;
        public static final int notification_bg_normal_pressed = 2131165303;
        public static final int notification_icon_background = 2131165304;
        public static final int notification_template_icon_bg = 2131165305;
        public static final int notification_template_icon_low_bg = 2131165306;
        public static final int notification_tile_bg = 2131165307;
        /**
         * notify_off and notify_on form an adjacent pair like the bookmark icons: 2131165308 and
         * 2131165309, with off first because it sorts first.
         */
        public static final int notify_off = 2131165308;
        public static final int notify_on = 2131165309;
        public static final int notify_panel_notification_icon_bg = 2131165310;
        public static final int offline = 2131165311;
        public static final int online = 2131165312;
        public static final int play = 2131165313;
        public static final int police = 2131165314;
        public static final int row_grey = 2131165315;
        public static final int stop = 2131165316;
        public static final int tooltip_frame_dark = 2131165317;
        public static final int tooltip_frame_light = 2131165318;
        public static final int widget_bg = 2131165319;
        public static final int widget_bg_normal = 2131165320;
        public static final int widget_bg_pressed = 2131165321;
        /**
         * The last and highest drawable id. 2131165322 minus 2131165185 is 137, which matches 138
         * entries with no gap.
         */
        public static final int widget_bg_selected = 2131165322;
    }

    /**
     * Unlike every other group, these values are not contiguous. There are fifteen skips, and
     * seventeen numbers between 2131230726 and 2131230864 belong to no constant here. The group
     * spans 139 numbers but declares 122 constants. So a name's place in this list does not give
     * its value as base plus offset, and no id here can be computed from a neighbour.
     */
    public static final class ViewIds {
        /**
         * The first and lowest view id, 2131230726. The contiguous run from here ends at
         * activity_chooser_view_content, 2131230744.
         */
        public static final int action_bar = 2131230726;
        public static final int action_bar_activity_content = 2131230727;
        public static final int action_bar_container = 2131230728;
        public static final int action_bar_root = 2131230729;
        public static final int action_bar_spinner = 2131230730;
        public static final int action_bar_subtitle = 2131230731;
        public static final int action_bar_title = 2131230732;
        public static final int action_container = 2131230733;
        public static final int action_context_bar = 2131230734;
        public static final int action_divider = 2131230735;
        public static final int action_image = 2131230736;
        public static final int action_menu_divider = 2131230737;
        public static final int action_menu_presenter = 2131230738;
        public static final int action_mode_bar = 2131230739;
        public static final int action_mode_bar_stub = 2131230740;
        public static final int action_mode_close_button = 2131230741;
        public static final int action_text = 2131230742;
        public static final int actions = 2131230743;
        public static final int activity_chooser_view_content = 2131230744;
        /**
         * The first skip: activity_chooser_view_content is 2131230744, so add jumps to 2131230746
         * and 2131230745 is held by no constant here.
         */
        public static final int add = 2131230746;
        public static final int adjust_height = 2131230747;
        public static final int adjust_width = 2131230748;
        public static final int alertTitle = 2131230749;
        /**
         * Another one-number skip: alertTitle is 2131230749 and async is 2131230751.
         */
        public static final int async = 2131230751;
        public static final int auto = 2131230752;
        public static final int blocking = 2131230754;
        public static final int buttonPanel = 2131230756;
        public static final int checkbox = 2131230757;
        public static final int chronometer = 2131230758;
        public static final int contentPanel = 2131230760;
        public static final int custom = 2131230761;
        public static final int customPanel = 2131230762;
        public static final int dark = 2131230763;
        public static final int decor_content_parent = 2131230764;
        public static final int default_activity_button = 2131230765;
        public static final int edit_query = 2131230767;
        public static final int expand_activities_button = 2131230769;
        public static final int expanded_menu = 2131230770;
        public static final int forever = 2131230771;
        public static final int fragment_holder = 2131230772;
        public static final int home = 2131230773;
        public static final int hybrid = 2131230775;
        public static final int icon = 2131230776;
        public static final int icon_group = 2131230777;
        public static final int icon_only = 2131230778;
        public static final int image = 2131230780;
        /**
         * The view-side info, 2131230781, distinct from StringIds.info at 2131623994.
         */
        public static final int info = 2131230781;
        public static final int italic = 2131230782;
        public static final int left = 2131230783;
        public static final int license = 2131230784;
        public static final int light = 2131230785;
        public static final int line1 = 2131230786;
        public static final int line3 = 2131230787;
        public static final int list = 2131230788;
        public static final int listMode = 2131230789;
        /**
         * The view-side list_item, 2131230790, distinct from LayoutIds.list_item at 2131361822.
         */
        public static final int list_item = 2131230790;
        public static final int list_item_title = 2131230791;
        public static final int loading_spinner = 2131230792;
        /**
         * The view-side message, 2131230793. The next name, multiply, skips to 2131230795.
         */
        public static final int message = 2131230793;
        public static final int multiply = 2131230795;
        public static final int name = 2131230796;
        public static final int none = 2131230798;
        public static final int normal = 2131230799;
        public static final int notification_background = 2131230800;
        public static final int notification_main_column = 2131230801;
        public static final int notification_main_column_container = 2131230802;
        public static final int parentPanel = 2131230803;
        public static final int police_codes = 2131230804;
        public static final int progress_circular = 2131230805;
        public static final int progress_horizontal = 2131230806;
        public static final int quit = 2131230807;
        public static final int radio = 2131230808;
        public static final int refresh = 2131230809;
        public static final int right = 2131230810;
        public static final int right_icon = 2131230811;
        public static final int right_side = 2131230812;
        public static final int satellite = 2131230813;
        public static final int screen = 2131230814;
        public static final int scrollIndicatorDown = 2131230815;
        public static final int scrollIndicatorUp = 2131230816;
        public static final int scrollView = 2131230817;
        public static final int search_badge = 2131230818;
        public static final int search_bar = 2131230819;
        public static final int search_button = 2131230820;
        public static final int search_close_btn = 2131230821;
        public static final int search_edit_frame = 2131230822;
        public static final int search_go_btn = 2131230823;
        public static final int search_mag_icon = 2131230824;
        public static final int search_plate = 2131230825;
        public static final int search_src_text = 2131230826;
        public static final int search_voice_btn = 2131230827;
        public static final int select_dialog_listview = 2131230828;
        public static final int settings = 2131230829;
        public static final int shortcut = 2131230830;
        /**
         * spacer follows the widest skip in the group: shortcut is 2131230830, so 2131230831 to
         * 2131230833 are held by no constant here. spacer lands on 2131230834.
         */
        public static final int spacer = 2131230834;
        public static final int split_action_bar = 2131230835;
        public static final int src_atop = 2131230836;
        public static final int src_in = 2131230837;
        public static final int src_over = 2131230838;
        public static final int standard = 2131230839;
        public static final int status = 2131230840;
        public static final int stop_btn = 2131230841;
        public static final int submenuarrow = 2131230842;
        public static final int submit_area = 2131230843;
        public static final int tabMode = 2131230844;
        public static final int tag_transition_group = 2131230845;
        public static final int terrain = 2131230846;
        public static final int text = 2131230847;
        public static final int text2 = 2131230848;
        public static final int textSpacerNoButtons = 2131230849;
        public static final int textSpacerNoTitle = 2131230850;
        public static final int time = 2131230851;
        public static final int title = 2131230852;
        public static final int titleDividerNoCustom = 2131230853;
        public static final int title_template = 2131230854;
        /**
         * topPanel is 2131230856 after title_template at 2131230854, another single skip.
         */
        public static final int topPanel = 2131230856;
        public static final int uniform = 2131230857;
        public static final int up = 2131230858;
        /**
         * username_edit is 2131230860 after up at 2131230858, one more single skip.
         */
        public static final int username_edit = 2131230860;
        public static final int volume = 2131230861;
        public static final int wide = 2131230862;
        /**
         * The last and highest view id, 2131230864, reached after a final single skip past wide at
         * 2131230862.
         */
        public static final int wrap_content = 2131230864;
    }
}
