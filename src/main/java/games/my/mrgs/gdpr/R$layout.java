/*
 * Names integer layout identifiers as compile-time int constants, one per layout, for code that
 * inflates or installs a layout by id. The values rise strictly in declaration order from
 * 2131558631 to 2131558851. None of them equals any value in this package's view id or style
 * constants, so by value an id of one kind cannot be mistaken for another.
 */
package games.my.mrgs.gdpr;

public final class R$layout {
   /**
    * An int like this is what LayoutInflater.inflate(int, ViewGroup) or
    * Activity.setContentView(int) accepts. Being constant, it is fixed into every caller when that
    * caller is compiled.
    */
   public static final int dialog_coppa = 2131558631;
   public static final int mbridge_activity = 2131558797;
   public static final int mbridge_alertview_layout = 2131558798;
   public static final int mbridge_bt_container = 2131558799;
   public static final int mbridge_cm_alertview = 2131558800;
   public static final int mbridge_cm_feedback_notice_layout = 2131558801;
   public static final int mbridge_cm_feedbackview = 2131558802;
   public static final int mbridge_cm_loading_layout = 2131558803;
   public static final int mbridge_interstitial_activity = 2131558804;
   public static final int mbridge_more_offer_activity = 2131558805;
   public static final int mbridge_order_layout_item = 2131558810;
   public static final int mbridge_order_layout_list_landscape = 2131558811;
   public static final int mbridge_order_layout_list_portrait = 2131558812;
   public static final int mbridge_playercommon_player_view = 2131558813;
   public static final int mbridge_reward_activity_video_templete = 2131558814;
   public static final int mbridge_reward_activity_video_templete_transparent = 2131558815;
   public static final int mbridge_reward_clickable_cta = 2131558816;
   public static final int mbridge_reward_end_card_layout_landscape = 2131558817;
   /**
    * Names that end in digits, such as the _1302 variants, are separate layouts with their own
    * values: 2131558818 here against 2131558817 for the plain landscape name. Nothing in this
    * class links the two, so choosing between them rests with the caller.
    */
   public static final int mbridge_reward_end_card_layout_landscape_1302 = 2131558818;
   public static final int mbridge_reward_end_card_layout_portrait = 2131558819;
   public static final int mbridge_reward_end_card_layout_portrait_1302 = 2131558820;
   public static final int mbridge_reward_end_card_more_offer_item = 2131558821;
   public static final int mbridge_reward_endcard_h5 = 2131558822;
   public static final int mbridge_reward_endcard_native_half_landscape = 2131558823;
   public static final int mbridge_reward_endcard_native_half_portrait = 2131558824;
   public static final int mbridge_reward_endcard_native_hor = 2131558825;
   public static final int mbridge_reward_endcard_native_land = 2131558826;
   public static final int mbridge_reward_endcard_vast = 2131558827;
   public static final int mbridge_reward_layer_floor = 2131558828;
   public static final int mbridge_reward_layer_floor_302 = 2131558829;
   public static final int mbridge_reward_layer_floor_5002010 = 2131558830;
   public static final int mbridge_reward_layer_floor_802 = 2131558831;
   public static final int mbridge_reward_layer_floor_902 = 2131558832;
   public static final int mbridge_reward_layer_floor_904 = 2131558833;
   public static final int mbridge_reward_layer_floor_bottom = 2131558834;
   public static final int mbridge_reward_layer_floor_half_portrait = 2131558835;
   public static final int mbridge_reward_more_offer_view = 2131558836;
   public static final int mbridge_reward_videoend_cover = 2131558837;
   public static final int mbridge_reward_videoview_item = 2131558838;
   public static final int mbridge_reward_view_tag_item = 2131558839;
   public static final int mbridge_same_choice_one_layout_landscape = 2131558840;
   public static final int mbridge_same_choice_one_layout_portrait = 2131558841;
   /**
    * The last and highest value, 2131558851, follows a gap after 2131558841, so the set cannot be
    * walked by counting upward from the first id.
    */
   public static final int mrgs_activity_gdpr_web_view = 2131558851;
}
