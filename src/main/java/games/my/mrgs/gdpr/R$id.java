/*
 * Holds integer view identifiers as named constants, so Java code can refer to views declared in
 * layouts by name instead of by raw number. Every field is a public static final int set from a
 * literal, which makes it a compile-time constant that javac copies into each class that reads it;
 * a changed value therefore only reaches those callers once they are recompiled. The values rise
 * strictly in declaration order, so no two names here share a number. The class has no methods and
 * no mutable state, and its fields never change.
 */
package games.my.mrgs.gdpr;

/**
 * Declared final and holding only static fields, it is read through the class name, as in
 * R$id.web_view, without creating an instance.
 */
public final class R$id {
   /**
    * The loader_ pair sit side by side at 2131362628 and 2131362629. A view id like these is the
    * kind of int that View.findViewById(int) takes, and that call returns null when no view in the
    * searched tree carries the id, so callers must handle a null result.
    */
   public static final int loader_text = 2131362628;
   public static final int loader_view = 2131362629;
   /**
    * The constants prefixed mbridge_ start here and run up to 2131362849. Their numbers are not
    * contiguous, so code must use the names and never compute one id from another by adding an
    * offset.
    */
   public static final int mbridge_alertview_close_button = 2131362666;
   public static final int mbridge_alertview_contentview = 2131362667;
   public static final int mbridge_alertview_continue_button = 2131362668;
   public static final int mbridge_alertview_titleview = 2131362669;
   public static final int mbridge_animation_click_view = 2131362670;
   public static final int mbridge_bottom_finger_bg = 2131362671;
   public static final int mbridge_bottom_icon_iv = 2131362672;
   public static final int mbridge_bottom_item_rl = 2131362673;
   public static final int mbridge_bottom_iv = 2131362674;
   public static final int mbridge_bottom_play_bg = 2131362675;
   public static final int mbridge_bottom_ration = 2131362676;
   public static final int mbridge_bottom_title_tv = 2131362677;
   public static final int mbridge_bt_container = 2131362678;
   public static final int mbridge_bt_container_root = 2131362679;
   public static final int mbridge_center_view = 2131362680;
   public static final int mbridge_choice_frl = 2131362681;
   public static final int mbridge_choice_one_countdown_tv = 2131362682;
   public static final int mbridge_cta_layout = 2131362683;
   public static final int mbridge_ec_layout_center = 2131362684;
   public static final int mbridge_ec_layout_top = 2131362685;
   /**
    * Values skip here from 2131362685 to 2131362699, and none of the numbers in between is named
    * in this class, which is another reason never to derive an id by arithmetic from its
    * neighbour.
    */
   public static final int mbridge_interstitial_iv_close = 2131362699;
   public static final int mbridge_interstitial_pb = 2131362700;
   public static final int mbridge_interstitial_wv = 2131362701;
   public static final int mbridge_iv_adbanner = 2131362702;
   public static final int mbridge_iv_adbanner_bg = 2131362703;
   public static final int mbridge_iv_appicon = 2131362704;
   public static final int mbridge_iv_close = 2131362705;
   public static final int mbridge_iv_flag = 2131362706;
   public static final int mbridge_iv_icon = 2131362707;
   public static final int mbridge_iv_iconbg = 2131362708;
   public static final int mbridge_iv_link = 2131362709;
   public static final int mbridge_iv_logo = 2131362710;
   public static final int mbridge_iv_vastclose = 2131362716;
   public static final int mbridge_iv_vastok = 2131362717;
   public static final int mbridge_layout_bottomLayout = 2131362718;
   public static final int mbridge_lv_desc_tv = 2131362721;
   public static final int mbridge_lv_icon_iv = 2131362722;
   public static final int mbridge_lv_item_rl = 2131362723;
   public static final int mbridge_lv_iv = 2131362724;
   public static final int mbridge_lv_iv_bg = 2131362725;
   public static final int mbridge_lv_iv_burl = 2131362726;
   public static final int mbridge_lv_iv_cover = 2131362727;
   public static final int mbridge_lv_sv_starlevel = 2131362728;
   public static final int mbridge_lv_title_tv = 2131362729;
   public static final int mbridge_lv_tv_install = 2131362730;
   public static final int mbridge_more_offer_ll_item = 2131362731;
   public static final int mbridge_moreoffer_hls = 2131362732;
   public static final int mbridge_native_ec_controller = 2131362734;
   public static final int mbridge_native_ec_layer_layout = 2131362735;
   public static final int mbridge_native_ec_layout = 2131362736;
   public static final int mbridge_native_ec_rl = 2131362737;
   public static final int mbridge_native_endcard_feed_btn = 2131362738;
   public static final int mbridge_native_order_camp_controller = 2131362739;
   public static final int mbridge_native_order_camp_feed_btn = 2131362740;
   public static final int mbridge_order_view_h_lv = 2131362745;
   public static final int mbridge_order_view_iv_close = 2131362746;
   public static final int mbridge_order_view_lv = 2131362747;
   public static final int mbridge_order_viewed_tv = 2131362748;
   public static final int mbridge_playercommon_ll_loading = 2131362749;
   public static final int mbridge_playercommon_ll_sur_container = 2131362750;
   public static final int mbridge_playercommon_rl_root = 2131362751;
   /**
    * mbridge_progressBar and mbridge_progressBar1 are two distinct ids, 2131362753 and 2131362754,
    * so a lookup with one never matches a view tagged with the other.
    */
   public static final int mbridge_progressBar = 2131362753;
   public static final int mbridge_progressBar1 = 2131362754;
   public static final int mbridge_reward_bottom_layout = 2131362755;
   public static final int mbridge_reward_bottom_widget = 2131362756;
   public static final int mbridge_reward_choice_one_like_iv = 2131362757;
   public static final int mbridge_reward_click_tv = 2131362758;
   public static final int mbridge_reward_cta_layout = 2131362759;
   public static final int mbridge_reward_desc_tv = 2131362760;
   public static final int mbridge_reward_end_card_item_iv = 2131362761;
   public static final int mbridge_reward_end_card_item_title_tv = 2131362762;
   public static final int mbridge_reward_end_card_like_tv = 2131362763;
   public static final int mbridge_reward_end_card_more_offer_rl = 2131362764;
   public static final int mbridge_reward_end_card_offer_title_rl = 2131362765;
   public static final int mbridge_reward_header_layout = 2131362766;
   public static final int mbridge_reward_icon_riv = 2131362767;
   public static final int mbridge_reward_logo_iv = 2131362768;
   public static final int mbridge_reward_popview = 2131362769;
   public static final int mbridge_reward_root_container = 2131362770;
   public static final int mbridge_reward_scale_webview_layout = 2131362771;
   public static final int mbridge_reward_segment_progressbar = 2131362772;
   public static final int mbridge_reward_stars_mllv = 2131362773;
   public static final int mbridge_reward_title_tv = 2131362774;
   public static final int mbridge_rl_content = 2131362775;
   /**
    * Because each field is a constant expression, it may appear as a case label in a switch on a
    * view's id. Two labels with the same value would fail to compile, and the strictly rising
    * values here rule that out for ids taken from this class.
    */
   public static final int mbridge_rl_playing_close = 2131362777;
   public static final int mbridge_sound_switch = 2131362778;
   public static final int mbridge_sv_starlevel = 2131362798;
   public static final int mbridge_tag_icon = 2131362799;
   public static final int mbridge_tag_title = 2131362800;
   public static final int mbridge_temp_container = 2131362801;
   public static final int mbridge_textView = 2131362802;
   public static final int mbridge_text_layout = 2131362803;
   public static final int mbridge_title_layout = 2131362805;
   public static final int mbridge_top_control = 2131362806;
   public static final int mbridge_top_finger_bg = 2131362807;
   public static final int mbridge_top_icon_iv = 2131362808;
   public static final int mbridge_top_item_rl = 2131362809;
   public static final int mbridge_top_iv = 2131362810;
   public static final int mbridge_top_play_bg = 2131362811;
   public static final int mbridge_top_ration = 2131362812;
   public static final int mbridge_top_title_tv = 2131362813;
   public static final int mbridge_tv_appdesc = 2131362814;
   public static final int mbridge_tv_apptitle = 2131362815;
   public static final int mbridge_tv_count = 2131362816;
   public static final int mbridge_tv_cta = 2131362817;
   public static final int mbridge_tv_desc = 2131362818;
   public static final int mbridge_tv_flag = 2131362819;
   public static final int mbridge_tv_install = 2131362820;
   public static final int mbridge_tv_number = 2131362821;
   public static final int mbridge_tv_number_layout = 2131362822;
   public static final int mbridge_tv_reward_status = 2131362823;
   public static final int mbridge_tv_title = 2131362824;
   public static final int mbridge_tv_vasttag = 2131362825;
   public static final int mbridge_tv_vasttitle = 2131362826;
   public static final int mbridge_vec_btn = 2131362827;
   public static final int mbridge_vec_iv_close = 2131362828;
   public static final int mbridge_vec_iv_icon = 2131362829;
   public static final int mbridge_vec_tv_desc = 2131362830;
   public static final int mbridge_vec_tv_title = 2131362831;
   public static final int mbridge_vfpv = 2131362832;
   public static final int mbridge_vfpv_fl = 2131362833;
   /**
    * The cancel and confirm alertview ids, 2131362834 and 2131362835, are adjacent but distinct. A
    * handler that compares a clicked view's getId() against them can tell the two buttons apart by
    * value alone.
    */
   public static final int mbridge_video_common_alertview_cancel_button = 2131362834;
   public static final int mbridge_video_common_alertview_confirm_button = 2131362835;
   public static final int mbridge_video_common_alertview_contentview = 2131362836;
   public static final int mbridge_video_common_alertview_contentview_scrollview = 2131362837;
   public static final int mbridge_video_common_alertview_private_action_button = 2131362838;
   public static final int mbridge_video_common_alertview_titleview = 2131362839;
   public static final int mbridge_video_progress_bar = 2131362840;
   public static final int mbridge_video_templete_container = 2131362841;
   public static final int mbridge_video_templete_progressbar = 2131362842;
   public static final int mbridge_video_templete_videoview = 2131362843;
   public static final int mbridge_video_templete_webview_parent = 2131362844;
   public static final int mbridge_videoview_bg = 2131362845;
   public static final int mbridge_viewgroup_ctaroot = 2131362847;
   public static final int mbridge_windwv_close = 2131362848;
   public static final int mbridge_windwv_content_rl = 2131362849;
   /**
    * toolbar and web_view close the class at 2131363249 and 2131363357, far above the mbridge_
    * block. This keeps the whole class in rising order by value.
    */
   public static final int toolbar = 2131363249;
   public static final int web_view = 2131363357;
}
