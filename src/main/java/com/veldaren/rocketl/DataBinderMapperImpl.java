/*
 * Maps Android layout resource ids and root-view tag strings to the data-binding classes that wrap
 * inflated views. A resource id is first turned into a small local number from 1 to 66 through a
 * sparse lookup table. That number picks one of two dispatch methods, and the view's tag then
 * selects the exact binding class, so one layout can have a binding class for each resource
 * folder. The reverse direction, from a tag string back to a resource id, uses a separate hash
 * map, and a second small table turns binding-variable ids into their names. All tables are static
 * and filled once in static initializers, so every lookup after class loading only reads them.
 */
package com.veldaren.rocketl;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.veldaren.rocketl.databinding.ActivityCustomizationSettingsBindingImpl;
import com.veldaren.rocketl.databinding.ActivityFanCameraBindingImpl;
import com.veldaren.rocketl.databinding.ActivityFullScreenNativeBindingImpl;
import com.veldaren.rocketl.databinding.ActivityLauncherTipsBindingImpl;
import com.veldaren.rocketl.databinding.ActivityReminderDetailBindingImpl;
import com.veldaren.rocketl.databinding.ActivityTestAdFeedBindingImpl;
import com.veldaren.rocketl.databinding.ActivityVerizonVideoPlayerBindingImpl;
import com.veldaren.rocketl.databinding.AdapterColorPaletteBindingImpl;
import com.veldaren.rocketl.databinding.AdapterHeaderLayoutBindingImpl;
import com.veldaren.rocketl.databinding.DialogCheckSecurityAnswerBindingImpl;
import com.veldaren.rocketl.databinding.EmailAttachmentBindingImpl;
import com.veldaren.rocketl.databinding.EmailWheelListBindingImpl;
import com.veldaren.rocketl.databinding.FragmentAddProfilePictureBindingImpl;
import com.veldaren.rocketl.databinding.FragmentAddTextDialogBindingImpl;
import com.veldaren.rocketl.databinding.FragmentBlockedEmailDetailBindingImpl;
import com.veldaren.rocketl.databinding.FragmentBrushDialogBindingImpl;
import com.veldaren.rocketl.databinding.FragmentCurrencyBindingImpl;
import com.veldaren.rocketl.databinding.FragmentDefaultPromptDialogBindingImpl;
import com.veldaren.rocketl.databinding.FragmentDefaultPromptDialogTestBindingImpl;
import com.veldaren.rocketl.databinding.FragmentDialogStickersBindingImpl;
import com.veldaren.rocketl.databinding.FragmentEmailFaqBindingImpl;
import com.veldaren.rocketl.databinding.FragmentEmailIapPremiumBindingImpl;
import com.veldaren.rocketl.databinding.FragmentEmailIntroItemBindingImpl;
import com.veldaren.rocketl.databinding.FragmentEmailIntroStartBindingImpl;
import com.veldaren.rocketl.databinding.FragmentEmailSettingBindingImpl;
import com.veldaren.rocketl.databinding.FragmentEmojiBindingImpl;
import com.veldaren.rocketl.databinding.FragmentFanCamMainBindingImpl;
import com.veldaren.rocketl.databinding.FragmentFanCameraBindingImpl;
import com.veldaren.rocketl.databinding.FragmentFaqBindingImpl;
import com.veldaren.rocketl.databinding.FragmentFaqDetailBindingImpl;
import com.veldaren.rocketl.databinding.FragmentFootballLiveScoresBindingImpl;
import com.veldaren.rocketl.databinding.FragmentIapPurchaseCancelledBindingImpl;
import com.veldaren.rocketl.databinding.FragmentIapPurchaseFailedBindingImpl;
import com.veldaren.rocketl.databinding.FragmentIapWalkthroughPremiumBindingImpl;
import com.veldaren.rocketl.databinding.FragmentLauncherTipItemBindingImpl;
import com.veldaren.rocketl.databinding.FragmentPasswordRecoveryBindingImpl;
import com.veldaren.rocketl.databinding.FragmentPersonalHubInboxBindingImpl;
import com.veldaren.rocketl.databinding.FragmentPersonalHubRemindersBindingImpl;
import com.veldaren.rocketl.databinding.FragmentPhotoEditingBindingImpl;
import com.veldaren.rocketl.databinding.FragmentSetColorPaletteBindingImpl;
import com.veldaren.rocketl.databinding.FragmentStartFreshBindingImpl;
import com.veldaren.rocketl.databinding.ItemAppsHeaderBindingImpl;
import com.veldaren.rocketl.databinding.ItemBannerAdBindingImpl;
import com.veldaren.rocketl.databinding.ItemBlockedSenderBindingImpl;
import com.veldaren.rocketl.databinding.ItemColorViewBindingImpl;
import com.veldaren.rocketl.databinding.ItemEmailErrorBindingImpl;
import com.veldaren.rocketl.databinding.ItemEmailFaqBindingImpl;
import com.veldaren.rocketl.databinding.ItemEmailLoadingBindingImpl;
import com.veldaren.rocketl.databinding.ItemEmailMessageBindingImpl;
import com.veldaren.rocketl.databinding.ItemFavoriteTeamArticleBindingImpl;
import com.veldaren.rocketl.databinding.ItemFeaturedContentViewBindingImpl;
import com.veldaren.rocketl.databinding.ItemFootballWeekBindingImpl;
import com.veldaren.rocketl.databinding.ItemIapCoinOfferBindingImpl;
import com.veldaren.rocketl.databinding.ItemIapSubscriptionBigSquareBindingImpl;
import com.veldaren.rocketl.databinding.ItemIapSubscriptionDiscountBindingImpl;
import com.veldaren.rocketl.databinding.ItemIapWalkthroughSubscriptionBindingImpl;
import com.veldaren.rocketl.databinding.ItemIapWalkthroughSubscriptionSquareBindingImpl;
import com.veldaren.rocketl.databinding.ItemMessageSponsoredCtaBindingImpl;
import com.veldaren.rocketl.databinding.ItemProductivityContentBindingImpl;
import com.veldaren.rocketl.databinding.ItemReminderTaskBindingImpl;
import com.veldaren.rocketl.databinding.ItemSelectedFavoriteTeamsBindingImpl;
import com.veldaren.rocketl.databinding.ItemStickerBindingImpl;
import com.veldaren.rocketl.databinding.LayoutApplockSuccessDialogBindingImpl;
import com.veldaren.rocketl.databinding.LayoutFavoriteTeamCarouselGroupBindingImpl;
import com.veldaren.rocketl.databinding.LayoutFeaturedContentViewSmsBindingImpl;
import com.veldaren.rocketl.databinding.ViewEmojiUnlimitedBannerBindingEsImpl;
import com.veldaren.rocketl.databinding.ViewEmojiUnlimitedBannerBindingImpl;
import com.veldaren.rocketl.databinding.ViewEmojiUnlimitedBannerBindingPtImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Mapper that the data-binding runtime consults for this module's layouts; it holds no instance
 * state, so any number of instances give the same answers. Each LAYOUT_ constant below is a local
 * number used only inside this class, and the numbers run from 1 to 66 with no gaps because the
 * dispatch code divides them into chunks of 50 by arithmetic.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local numbers start at 1 rather than 0 because SparseIntArray.get returns 0 for a missing key,
   * so 0 must stay free to mean "layout not handled here".
   */
  private static final int LAYOUT_ACTIVITYCUSTOMIZATIONSETTINGS = 1;

  private static final int LAYOUT_ACTIVITYFANCAMERA = 2;

  private static final int LAYOUT_ACTIVITYFULLSCREENNATIVE = 3;

  private static final int LAYOUT_ACTIVITYLAUNCHERTIPS = 4;

  private static final int LAYOUT_ACTIVITYREMINDERDETAIL = 5;

  private static final int LAYOUT_ACTIVITYTESTADFEED = 6;

  private static final int LAYOUT_ACTIVITYVERIZONVIDEOPLAYER = 7;

  /**
   * Number 8, like every other constant, appears exactly three times: as a value in
   * INTERNAL_LAYOUT_ID_LOOKUP, as a case label in one dispatch method, and implicitly in the chunk
   * arithmetic, so renumbering one constant means checking all three places.
   */
  private static final int LAYOUT_ADAPTERCOLORPALETTE = 8;

  private static final int LAYOUT_ADAPTERHEADERLAYOUT = 9;

  private static final int LAYOUT_DIALOGCHECKSECURITYANSWER = 10;

  private static final int LAYOUT_EMAILATTACHMENT = 11;

  private static final int LAYOUT_EMAILWHEELLIST = 12;

  private static final int LAYOUT_FRAGMENTADDPROFILEPICTURE = 13;

  private static final int LAYOUT_FRAGMENTADDTEXTDIALOG = 14;

  private static final int LAYOUT_FRAGMENTBLOCKEDEMAILDETAIL = 15;

  private static final int LAYOUT_FRAGMENTBRUSHDIALOG = 16;

  private static final int LAYOUT_FRAGMENTCURRENCY = 17;

  private static final int LAYOUT_FRAGMENTDEFAULTPROMPTDIALOG = 18;

  private static final int LAYOUT_FRAGMENTDEFAULTPROMPTDIALOGTEST = 19;

  private static final int LAYOUT_FRAGMENTDIALOGSTICKERS = 20;

  private static final int LAYOUT_FRAGMENTEMAILFAQ = 21;

  private static final int LAYOUT_FRAGMENTEMAILIAPPREMIUM = 22;

  private static final int LAYOUT_FRAGMENTEMAILINTROITEM = 23;

  private static final int LAYOUT_FRAGMENTEMAILINTROSTART = 24;

  private static final int LAYOUT_FRAGMENTEMAILSETTING = 25;

  private static final int LAYOUT_FRAGMENTEMOJI = 26;

  private static final int LAYOUT_FRAGMENTFANCAMMAIN = 27;

  private static final int LAYOUT_FRAGMENTFANCAMERA = 28;

  private static final int LAYOUT_FRAGMENTFAQ = 29;

  private static final int LAYOUT_FRAGMENTFAQDETAIL = 30;

  private static final int LAYOUT_FRAGMENTFOOTBALLLIVESCORES = 31;

  private static final int LAYOUT_FRAGMENTIAPPURCHASECANCELLED = 32;

  private static final int LAYOUT_FRAGMENTIAPPURCHASEFAILED = 33;

  private static final int LAYOUT_FRAGMENTIAPWALKTHROUGHPREMIUM = 34;

  private static final int LAYOUT_FRAGMENTLAUNCHERTIPITEM = 35;

  private static final int LAYOUT_FRAGMENTPASSWORDRECOVERY = 36;

  private static final int LAYOUT_FRAGMENTPERSONALHUBINBOX = 37;

  private static final int LAYOUT_FRAGMENTPERSONALHUBREMINDERS = 38;

  private static final int LAYOUT_FRAGMENTPHOTOEDITING = 39;

  private static final int LAYOUT_FRAGMENTSETCOLORPALETTE = 40;

  private static final int LAYOUT_FRAGMENTSTARTFRESH = 41;

  private static final int LAYOUT_ITEMAPPSHEADER = 42;

  private static final int LAYOUT_ITEMBANNERAD = 43;

  private static final int LAYOUT_ITEMBLOCKEDSENDER = 44;

  private static final int LAYOUT_ITEMCOLORVIEW = 45;

  private static final int LAYOUT_ITEMEMAILERROR = 46;

  private static final int LAYOUT_ITEMEMAILFAQ = 47;

  private static final int LAYOUT_ITEMEMAILLOADING = 48;

  private static final int LAYOUT_ITEMEMAILMESSAGE = 49;

  /**
   * Number 50 is the last local id served by internalGetViewDataBinding0, because (50 - 1) / 50 =
   * 0.
   */
  private static final int LAYOUT_ITEMFAVORITETEAMARTICLE = 50;

  /**
   * Number 51 is the first local id served by internalGetViewDataBinding1, because (51 - 1) / 50 =
   * 1.
   */
  private static final int LAYOUT_ITEMFEATUREDCONTENTVIEW = 51;

  private static final int LAYOUT_ITEMFOOTBALLWEEK = 52;

  private static final int LAYOUT_ITEMIAPCOINOFFER = 53;

  private static final int LAYOUT_ITEMIAPSUBSCRIPTIONBIGSQUARE = 54;

  private static final int LAYOUT_ITEMIAPSUBSCRIPTIONDISCOUNT = 55;

  private static final int LAYOUT_ITEMIAPWALKTHROUGHSUBSCRIPTION = 56;

  private static final int LAYOUT_ITEMIAPWALKTHROUGHSUBSCRIPTIONSQUARE = 57;

  private static final int LAYOUT_ITEMMESSAGESPONSOREDCTA = 58;

  private static final int LAYOUT_ITEMPRODUCTIVITYCONTENT = 59;

  private static final int LAYOUT_ITEMREMINDERTASK = 60;

  private static final int LAYOUT_ITEMSELECTEDFAVORITETEAMS = 61;

  private static final int LAYOUT_ITEMSTICKER = 62;

  private static final int LAYOUT_LAYOUTAPPLOCKSUCCESSDIALOG = 63;

  private static final int LAYOUT_LAYOUTFAVORITETEAMCAROUSELGROUP = 64;

  private static final int LAYOUT_LAYOUTFEATUREDCONTENTVIEWSMS = 65;

  /**
   * Highest local id, 66, and the only one whose case accepts several tag strings, one per
   * resource folder variant of the same layout.
   */
  private static final int LAYOUT_VIEWEMOJIUNLIMITEDBANNER = 66;

  /**
   * Translates the app's R.layout resource ids into the local numbers above; the capacity of 66
   * matches the number of put calls below, so the array is sized once and does not grow while the
   * static block runs.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(66);

  static {
    // Keys are R.layout values from the app's resource class and values are the local LAYOUT_
    // numbers; a layout missing from this block is never bound by getDataBinder even if a case for
    // it exists in a dispatch method.
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.activity_customization_settings, LAYOUT_ACTIVITYCUSTOMIZATIONSETTINGS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.activity_fan_camera, LAYOUT_ACTIVITYFANCAMERA);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.activity_full_screen_native, LAYOUT_ACTIVITYFULLSCREENNATIVE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.activity_launcher_tips, LAYOUT_ACTIVITYLAUNCHERTIPS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.activity_reminder_detail, LAYOUT_ACTIVITYREMINDERDETAIL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.activity_test_ad_feed, LAYOUT_ACTIVITYTESTADFEED);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.activity_verizon_video_player, LAYOUT_ACTIVITYVERIZONVIDEOPLAYER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.adapter_color_palette, LAYOUT_ADAPTERCOLORPALETTE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.adapter_header_layout, LAYOUT_ADAPTERHEADERLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.dialog_check_security_answer, LAYOUT_DIALOGCHECKSECURITYANSWER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.email_attachment, LAYOUT_EMAILATTACHMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.email_wheel_list, LAYOUT_EMAILWHEELLIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.fragment_add_profile_picture, LAYOUT_FRAGMENTADDPROFILEPICTURE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.fragment_add_text_dialog, LAYOUT_FRAGMENTADDTEXTDIALOG);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.fragment_blocked_email_detail, LAYOUT_FRAGMENTBLOCKEDEMAILDETAIL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.fragment_brush_dialog, LAYOUT_FRAGMENTBRUSHDIALOG);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.fragment_currency, LAYOUT_FRAGMENTCURRENCY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.fragment_default_prompt_dialog, LAYOUT_FRAGMENTDEFAULTPROMPTDIALOG);
    // The test dialog gets its own resource id and local number 19, separate from number 18 on the
    // line above, so the two layouts never share a binding class.
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.fragment_default_prompt_dialog_test, LAYOUT_FRAGMENTDEFAULTPROMPTDIALOGTEST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.fragment_dialog_stickers, LAYOUT_FRAGMENTDIALOGSTICKERS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.fragment_email_faq, LAYOUT_FRAGMENTEMAILFAQ);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.fragment_email_iap_premium, LAYOUT_FRAGMENTEMAILIAPPREMIUM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.fragment_email_intro_item, LAYOUT_FRAGMENTEMAILINTROITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.fragment_email_intro_start, LAYOUT_FRAGMENTEMAILINTROSTART);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.fragment_email_setting, LAYOUT_FRAGMENTEMAILSETTING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.fragment_emoji, LAYOUT_FRAGMENTEMOJI);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.fragment_fan_cam_main, LAYOUT_FRAGMENTFANCAMMAIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.fragment_fan_camera, LAYOUT_FRAGMENTFANCAMERA);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.fragment_faq, LAYOUT_FRAGMENTFAQ);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.fragment_faq_detail, LAYOUT_FRAGMENTFAQDETAIL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.fragment_football_live_scores, LAYOUT_FRAGMENTFOOTBALLLIVESCORES);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.fragment_iap_purchase_cancelled, LAYOUT_FRAGMENTIAPPURCHASECANCELLED);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.fragment_iap_purchase_failed, LAYOUT_FRAGMENTIAPPURCHASEFAILED);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.fragment_iap_walkthrough_premium, LAYOUT_FRAGMENTIAPWALKTHROUGHPREMIUM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.fragment_launcher_tip_item, LAYOUT_FRAGMENTLAUNCHERTIPITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.fragment_password_recovery, LAYOUT_FRAGMENTPASSWORDRECOVERY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.fragment_personal_hub_inbox, LAYOUT_FRAGMENTPERSONALHUBINBOX);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.fragment_personal_hub_reminders, LAYOUT_FRAGMENTPERSONALHUBREMINDERS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.fragment_photo_editing, LAYOUT_FRAGMENTPHOTOEDITING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.fragment_set_color_palette, LAYOUT_FRAGMENTSETCOLORPALETTE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.fragment_start_fresh, LAYOUT_FRAGMENTSTARTFRESH);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.item_apps_header, LAYOUT_ITEMAPPSHEADER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.item_banner_ad, LAYOUT_ITEMBANNERAD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.item_blocked_sender, LAYOUT_ITEMBLOCKEDSENDER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.item_color_view, LAYOUT_ITEMCOLORVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.item_email_error, LAYOUT_ITEMEMAILERROR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.item_email_faq, LAYOUT_ITEMEMAILFAQ);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.item_email_loading, LAYOUT_ITEMEMAILLOADING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.item_email_message, LAYOUT_ITEMEMAILMESSAGE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.item_favorite_team_article, LAYOUT_ITEMFAVORITETEAMARTICLE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.item_featured_content_view, LAYOUT_ITEMFEATUREDCONTENTVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.item_football_week, LAYOUT_ITEMFOOTBALLWEEK);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.item_iap_coin_offer, LAYOUT_ITEMIAPCOINOFFER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.item_iap_subscription_big_square, LAYOUT_ITEMIAPSUBSCRIPTIONBIGSQUARE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.item_iap_subscription_discount, LAYOUT_ITEMIAPSUBSCRIPTIONDISCOUNT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.item_iap_walkthrough_subscription, LAYOUT_ITEMIAPWALKTHROUGHSUBSCRIPTION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.item_iap_walkthrough_subscription_square, LAYOUT_ITEMIAPWALKTHROUGHSUBSCRIPTIONSQUARE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.item_message_sponsored_cta, LAYOUT_ITEMMESSAGESPONSOREDCTA);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.item_productivity_content, LAYOUT_ITEMPRODUCTIVITYCONTENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.item_reminder_task, LAYOUT_ITEMREMINDERTASK);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.item_selected_favorite_teams, LAYOUT_ITEMSELECTEDFAVORITETEAMS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.item_sticker, LAYOUT_ITEMSTICKER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.layout_applock_success_dialog, LAYOUT_LAYOUTAPPLOCKSUCCESSDIALOG);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.layout_favorite_team_carousel_group, LAYOUT_LAYOUTFAVORITETEAMCAROUSELGROUP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.layout_featured_content_view_sms, LAYOUT_LAYOUTFEATUREDCONTENTVIEWSMS);
    // Only one resource id is registered for the emoji banner, even though three folder variants
    // exist; which variant was inflated is decided later from the view's tag, not from this table.
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.myhomescreen.messenger.home.emoji.lite.R.layout.view_emoji_unlimited_banner, LAYOUT_VIEWEMOJIUNLIMITEDBANNER);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // For an unknown resource id this yields 0, which the next check treats as "not handled here".
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // Unknown layouts return null without ever reading the tag, so a view from another module with
    // no tag does not cause an exception here.
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A handled layout whose root view has no tag is treated as an error rather than a miss,
      // because the tag is the only way the dispatch methods can tell which folder variant was
      // inflated.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Layouts are split into chunks of 50 per method; ids start at 1.
      int methodIndex = (localizedLayoutId - 1) / 50;
      // With 66 local ids the index is only ever 0 or 1; a local id above 100 would give index 2,
      // which no case here handles, so such a layout would fall through to the null return below.
      switch(methodIndex) {
        case 0: {
          // Chunk 0 receives local ids 1 to 50; the tag read above is passed along so the dispatch
          // method does not read it a second time.
          return internalGetViewDataBinding0(component, view, localizedLayoutId, tag);
        }
        case 1: {
          // Chunk 1 receives local ids 51 to 66.
          return internalGetViewDataBinding1(component, view, localizedLayoutId, tag);
        }
      }
    }
    // Reached when the layout is unknown or when the chunk index has no case.
    return null;
  }

  /**
   * Handles local ids 1 to 50. Each case compares the tag with the single string expected for that
   * layout's default folder and constructs the matching binding; any other tag throws
   * IllegalArgumentException naming the layout and the received tag.
   */
  private final ViewDataBinding internalGetViewDataBinding0(DataBindingComponent component,
      View view, int localizedLayoutId, Object tag) {
    // The switch is on the local number, not the resource id, so its case labels are small
    // compile-time constants.
    switch(localizedLayoutId) {
      case  LAYOUT_ACTIVITYCUSTOMIZATIONSETTINGS: {
        // Calling equals on the string literal rather than on the tag means a tag of any type can
        // be compared; a tag that is not a String, or a String with another folder prefix or
        // suffix, simply fails the comparison and reaches the throw.
        if ("layout/activity_customization_settings_0".equals(tag)) {
          return new ActivityCustomizationSettingsBindingImpl(component, view);
        }
        // The message includes the received tag, so a mismatch such as
        // "layout-land/activity_customization_settings_0" shows exactly which folder variant was
        // inflated.
        throw new IllegalArgumentException("The tag for activity_customization_settings is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTIVITYFANCAMERA: {
        if ("layout/activity_fan_camera_0".equals(tag)) {
          return new ActivityFanCameraBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_fan_camera is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTIVITYFULLSCREENNATIVE: {
        if ("layout/activity_full_screen_native_0".equals(tag)) {
          return new ActivityFullScreenNativeBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_full_screen_native is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTIVITYLAUNCHERTIPS: {
        if ("layout/activity_launcher_tips_0".equals(tag)) {
          return new ActivityLauncherTipsBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_launcher_tips is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTIVITYREMINDERDETAIL: {
        if ("layout/activity_reminder_detail_0".equals(tag)) {
          return new ActivityReminderDetailBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_reminder_detail is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTIVITYTESTADFEED: {
        if ("layout/activity_test_ad_feed_0".equals(tag)) {
          return new ActivityTestAdFeedBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_test_ad_feed is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTIVITYVERIZONVIDEOPLAYER: {
        if ("layout/activity_verizon_video_player_0".equals(tag)) {
          return new ActivityVerizonVideoPlayerBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_verizon_video_player is invalid. Received: " + tag);
      }
      case  LAYOUT_ADAPTERCOLORPALETTE: {
        // The comparison is exact, so the tag must include the "layout/" prefix and the "_0"
        // suffix; "adapter_color_palette_0" alone would throw.
        if ("layout/adapter_color_palette_0".equals(tag)) {
          return new AdapterColorPaletteBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for adapter_color_palette is invalid. Received: " + tag);
      }
      case  LAYOUT_ADAPTERHEADERLAYOUT: {
        if ("layout/adapter_header_layout_0".equals(tag)) {
          return new AdapterHeaderLayoutBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for adapter_header_layout is invalid. Received: " + tag);
      }
      case  LAYOUT_DIALOGCHECKSECURITYANSWER: {
        if ("layout/dialog_check_security_answer_0".equals(tag)) {
          return new DialogCheckSecurityAnswerBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_check_security_answer is invalid. Received: " + tag);
      }
      case  LAYOUT_EMAILATTACHMENT: {
        if ("layout/email_attachment_0".equals(tag)) {
          return new EmailAttachmentBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for email_attachment is invalid. Received: " + tag);
      }
      case  LAYOUT_EMAILWHEELLIST: {
        if ("layout/email_wheel_list_0".equals(tag)) {
          return new EmailWheelListBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for email_wheel_list is invalid. Received: " + tag);
      }
      case  LAYOUT_FRAGMENTADDPROFILEPICTURE: {
        if ("layout/fragment_add_profile_picture_0".equals(tag)) {
          return new FragmentAddProfilePictureBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_add_profile_picture is invalid. Received: " + tag);
      }
      case  LAYOUT_FRAGMENTADDTEXTDIALOG: {
        if ("layout/fragment_add_text_dialog_0".equals(tag)) {
          return new FragmentAddTextDialogBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_add_text_dialog is invalid. Received: " + tag);
      }
      case  LAYOUT_FRAGMENTBLOCKEDEMAILDETAIL: {
        if ("layout/fragment_blocked_email_detail_0".equals(tag)) {
          return new FragmentBlockedEmailDetailBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_blocked_email_detail is invalid. Received: " + tag);
      }
      case  LAYOUT_FRAGMENTBRUSHDIALOG: {
        if ("layout/fragment_brush_dialog_0".equals(tag)) {
          return new FragmentBrushDialogBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_brush_dialog is invalid. Received: " + tag);
      }
      case  LAYOUT_FRAGMENTCURRENCY: {
        if ("layout/fragment_currency_0".equals(tag)) {
          return new FragmentCurrencyBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_currency is invalid. Received: " + tag);
      }
      case  LAYOUT_FRAGMENTDEFAULTPROMPTDIALOG: {
        if ("layout/fragment_default_prompt_dialog_0".equals(tag)) {
          // Tag matching is exact rather than a prefix test, so
          // "layout/fragment_default_prompt_dialog_test_0" does not match this case; that tag is
          // only accepted under local number 19 below.
          return new FragmentDefaultPromptDialogBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_default_prompt_dialog is invalid. Received: " + tag);
      }
      case  LAYOUT_FRAGMENTDEFAULTPROMPTDIALOGTEST: {
        if ("layout/fragment_default_prompt_dialog_test_0".equals(tag)) {
          // Reached only for local number 19, whose tag differs from number 18's by the "_test"
          // part of the name.
          return new FragmentDefaultPromptDialogTestBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_default_prompt_dialog_test is invalid. Received: " + tag);
      }
      case  LAYOUT_FRAGMENTDIALOGSTICKERS: {
        if ("layout/fragment_dialog_stickers_0".equals(tag)) {
          return new FragmentDialogStickersBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_dialog_stickers is invalid. Received: " + tag);
      }
      case  LAYOUT_FRAGMENTEMAILFAQ: {
        if ("layout/fragment_email_faq_0".equals(tag)) {
          return new FragmentEmailFaqBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_email_faq is invalid. Received: " + tag);
      }
      case  LAYOUT_FRAGMENTEMAILIAPPREMIUM: {
        if ("layout/fragment_email_iap_premium_0".equals(tag)) {
          return new FragmentEmailIapPremiumBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_email_iap_premium is invalid. Received: " + tag);
      }
      case  LAYOUT_FRAGMENTEMAILINTROITEM: {
        if ("layout/fragment_email_intro_item_0".equals(tag)) {
          return new FragmentEmailIntroItemBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_email_intro_item is invalid. Received: " + tag);
      }
      case  LAYOUT_FRAGMENTEMAILINTROSTART: {
        if ("layout/fragment_email_intro_start_0".equals(tag)) {
          return new FragmentEmailIntroStartBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_email_intro_start is invalid. Received: " + tag);
      }
      case  LAYOUT_FRAGMENTEMAILSETTING: {
        if ("layout/fragment_email_setting_0".equals(tag)) {
          return new FragmentEmailSettingBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_email_setting is invalid. Received: " + tag);
      }
      case  LAYOUT_FRAGMENTEMOJI: {
        if ("layout/fragment_emoji_0".equals(tag)) {
          // One binding instance is created per call; the mapper keeps no cache, so repeated calls
          // for the same view each construct a new binding object.
          return new FragmentEmojiBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_emoji is invalid. Received: " + tag);
      }
      case  LAYOUT_FRAGMENTFANCAMMAIN: {
        if ("layout/fragment_fan_cam_main_0".equals(tag)) {
          return new FragmentFanCamMainBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_fan_cam_main is invalid. Received: " + tag);
      }
      case  LAYOUT_FRAGMENTFANCAMERA: {
        if ("layout/fragment_fan_camera_0".equals(tag)) {
          return new FragmentFanCameraBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_fan_camera is invalid. Received: " + tag);
      }
      case  LAYOUT_FRAGMENTFAQ: {
        if ("layout/fragment_faq_0".equals(tag)) {
          return new FragmentFaqBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_faq is invalid. Received: " + tag);
      }
      case  LAYOUT_FRAGMENTFAQDETAIL: {
        if ("layout/fragment_faq_detail_0".equals(tag)) {
          return new FragmentFaqDetailBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_faq_detail is invalid. Received: " + tag);
      }
      case  LAYOUT_FRAGMENTFOOTBALLLIVESCORES: {
        if ("layout/fragment_football_live_scores_0".equals(tag)) {
          return new FragmentFootballLiveScoresBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_football_live_scores is invalid. Received: " + tag);
      }
      case  LAYOUT_FRAGMENTIAPPURCHASECANCELLED: {
        if ("layout/fragment_iap_purchase_cancelled_0".equals(tag)) {
          return new FragmentIapPurchaseCancelledBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_iap_purchase_cancelled is invalid. Received: " + tag);
      }
      case  LAYOUT_FRAGMENTIAPPURCHASEFAILED: {
        if ("layout/fragment_iap_purchase_failed_0".equals(tag)) {
          return new FragmentIapPurchaseFailedBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_iap_purchase_failed is invalid. Received: " + tag);
      }
      case  LAYOUT_FRAGMENTIAPWALKTHROUGHPREMIUM: {
        if ("layout/fragment_iap_walkthrough_premium_0".equals(tag)) {
          return new FragmentIapWalkthroughPremiumBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_iap_walkthrough_premium is invalid. Received: " + tag);
      }
      case  LAYOUT_FRAGMENTLAUNCHERTIPITEM: {
        if ("layout/fragment_launcher_tip_item_0".equals(tag)) {
          return new FragmentLauncherTipItemBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_launcher_tip_item is invalid. Received: " + tag);
      }
      case  LAYOUT_FRAGMENTPASSWORDRECOVERY: {
        if ("layout/fragment_password_recovery_0".equals(tag)) {
          return new FragmentPasswordRecoveryBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_password_recovery is invalid. Received: " + tag);
      }
      case  LAYOUT_FRAGMENTPERSONALHUBINBOX: {
        if ("layout/fragment_personal_hub_inbox_0".equals(tag)) {
          return new FragmentPersonalHubInboxBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_personal_hub_inbox is invalid. Received: " + tag);
      }
      case  LAYOUT_FRAGMENTPERSONALHUBREMINDERS: {
        if ("layout/fragment_personal_hub_reminders_0".equals(tag)) {
          return new FragmentPersonalHubRemindersBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_personal_hub_reminders is invalid. Received: " + tag);
      }
      case  LAYOUT_FRAGMENTPHOTOEDITING: {
        if ("layout/fragment_photo_editing_0".equals(tag)) {
          return new FragmentPhotoEditingBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_photo_editing is invalid. Received: " + tag);
      }
      case  LAYOUT_FRAGMENTSETCOLORPALETTE: {
        if ("layout/fragment_set_color_palette_0".equals(tag)) {
          return new FragmentSetColorPaletteBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_set_color_palette is invalid. Received: " + tag);
      }
      case  LAYOUT_FRAGMENTSTARTFRESH: {
        if ("layout/fragment_start_fresh_0".equals(tag)) {
          return new FragmentStartFreshBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_start_fresh is invalid. Received: " + tag);
      }
      case  LAYOUT_ITEMAPPSHEADER: {
        if ("layout/item_apps_header_0".equals(tag)) {
          return new ItemAppsHeaderBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for item_apps_header is invalid. Received: " + tag);
      }
      case  LAYOUT_ITEMBANNERAD: {
        if ("layout/item_banner_ad_0".equals(tag)) {
          return new ItemBannerAdBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for item_banner_ad is invalid. Received: " + tag);
      }
      case  LAYOUT_ITEMBLOCKEDSENDER: {
        if ("layout/item_blocked_sender_0".equals(tag)) {
          return new ItemBlockedSenderBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for item_blocked_sender is invalid. Received: " + tag);
      }
      case  LAYOUT_ITEMCOLORVIEW: {
        if ("layout/item_color_view_0".equals(tag)) {
          return new ItemColorViewBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for item_color_view is invalid. Received: " + tag);
      }
      case  LAYOUT_ITEMEMAILERROR: {
        if ("layout/item_email_error_0".equals(tag)) {
          return new ItemEmailErrorBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for item_email_error is invalid. Received: " + tag);
      }
      case  LAYOUT_ITEMEMAILFAQ: {
        if ("layout/item_email_faq_0".equals(tag)) {
          return new ItemEmailFaqBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for item_email_faq is invalid. Received: " + tag);
      }
      case  LAYOUT_ITEMEMAILLOADING: {
        if ("layout/item_email_loading_0".equals(tag)) {
          return new ItemEmailLoadingBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for item_email_loading is invalid. Received: " + tag);
      }
      case  LAYOUT_ITEMEMAILMESSAGE: {
        if ("layout/item_email_message_0".equals(tag)) {
          return new ItemEmailMessageBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for item_email_message is invalid. Received: " + tag);
      }
      case  LAYOUT_ITEMFAVORITETEAMARTICLE: {
        if ("layout/item_favorite_team_article_0".equals(tag)) {
          // Local id 50, the last case of chunk 0; a new layout numbered 51 or above belongs in
          // internalGetViewDataBinding1 instead.
          return new ItemFavoriteTeamArticleBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for item_favorite_team_article is invalid. Received: " + tag);
      }
    }
    // Reached when the local number has no case in this chunk, for example 51, which getDataBinder
    // would never pass here since its chunk index is 1.
    return null;
  }

  /**
   * Handles local ids 51 to 66 with the same tag-check-then-construct pattern as chunk 0, except
   * for the emoji banner case, which accepts three tags.
   */
  private final ViewDataBinding internalGetViewDataBinding1(DataBindingComponent component,
      View view, int localizedLayoutId, Object tag) {
    switch(localizedLayoutId) {
      case  LAYOUT_ITEMFEATUREDCONTENTVIEW: {
        if ("layout/item_featured_content_view_0".equals(tag)) {
          // Local id 51, the first case of chunk 1, selected because (51 - 1) / 50 = 1 in
          // getDataBinder.
          return new ItemFeaturedContentViewBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for item_featured_content_view is invalid. Received: " + tag);
      }
      case  LAYOUT_ITEMFOOTBALLWEEK: {
        if ("layout/item_football_week_0".equals(tag)) {
          return new ItemFootballWeekBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for item_football_week is invalid. Received: " + tag);
      }
      case  LAYOUT_ITEMIAPCOINOFFER: {
        if ("layout/item_iap_coin_offer_0".equals(tag)) {
          return new ItemIapCoinOfferBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for item_iap_coin_offer is invalid. Received: " + tag);
      }
      case  LAYOUT_ITEMIAPSUBSCRIPTIONBIGSQUARE: {
        if ("layout/item_iap_subscription_big_square_0".equals(tag)) {
          return new ItemIapSubscriptionBigSquareBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for item_iap_subscription_big_square is invalid. Received: " + tag);
      }
      case  LAYOUT_ITEMIAPSUBSCRIPTIONDISCOUNT: {
        if ("layout/item_iap_subscription_discount_0".equals(tag)) {
          return new ItemIapSubscriptionDiscountBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for item_iap_subscription_discount is invalid. Received: " + tag);
      }
      case  LAYOUT_ITEMIAPWALKTHROUGHSUBSCRIPTION: {
        if ("layout/item_iap_walkthrough_subscription_0".equals(tag)) {
          return new ItemIapWalkthroughSubscriptionBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for item_iap_walkthrough_subscription is invalid. Received: " + tag);
      }
      case  LAYOUT_ITEMIAPWALKTHROUGHSUBSCRIPTIONSQUARE: {
        if ("layout/item_iap_walkthrough_subscription_square_0".equals(tag)) {
          return new ItemIapWalkthroughSubscriptionSquareBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for item_iap_walkthrough_subscription_square is invalid. Received: " + tag);
      }
      case  LAYOUT_ITEMMESSAGESPONSOREDCTA: {
        if ("layout/item_message_sponsored_cta_0".equals(tag)) {
          // Like the other single-variant cases, only the default-folder tag is accepted, so a
          // folder-qualified copy of this layout would throw until a tag check for it is added.
          return new ItemMessageSponsoredCtaBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for item_message_sponsored_cta is invalid. Received: " + tag);
      }
      case  LAYOUT_ITEMPRODUCTIVITYCONTENT: {
        if ("layout/item_productivity_content_0".equals(tag)) {
          return new ItemProductivityContentBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for item_productivity_content is invalid. Received: " + tag);
      }
      case  LAYOUT_ITEMREMINDERTASK: {
        if ("layout/item_reminder_task_0".equals(tag)) {
          return new ItemReminderTaskBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for item_reminder_task is invalid. Received: " + tag);
      }
      case  LAYOUT_ITEMSELECTEDFAVORITETEAMS: {
        if ("layout/item_selected_favorite_teams_0".equals(tag)) {
          return new ItemSelectedFavoriteTeamsBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for item_selected_favorite_teams is invalid. Received: " + tag);
      }
      case  LAYOUT_ITEMSTICKER: {
        if ("layout/item_sticker_0".equals(tag)) {
          return new ItemStickerBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for item_sticker is invalid. Received: " + tag);
      }
      case  LAYOUT_LAYOUTAPPLOCKSUCCESSDIALOG: {
        if ("layout/layout_applock_success_dialog_0".equals(tag)) {
          return new LayoutApplockSuccessDialogBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for layout_applock_success_dialog is invalid. Received: " + tag);
      }
      case  LAYOUT_LAYOUTFAVORITETEAMCAROUSELGROUP: {
        if ("layout/layout_favorite_team_carousel_group_0".equals(tag)) {
          return new LayoutFavoriteTeamCarouselGroupBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for layout_favorite_team_carousel_group is invalid. Received: " + tag);
      }
      case  LAYOUT_LAYOUTFEATUREDCONTENTVIEWSMS: {
        if ("layout/layout_featured_content_view_sms_0".equals(tag)) {
          return new LayoutFeaturedContentViewSmsBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for layout_featured_content_view_sms is invalid. Received: " + tag);
      }
      case  LAYOUT_VIEWEMOJIUNLIMITEDBANNER: {
        // The banner has Spanish-folder, default-folder and Portuguese-folder versions, each with
        // its own binding class; the three tags are distinct strings, so the order of these checks
        // never changes which class is chosen.
        if ("layout-es/view_emoji_unlimited_banner_0".equals(tag)) {
          return new ViewEmojiUnlimitedBannerBindingEsImpl(component, view);
        }
        if ("layout/view_emoji_unlimited_banner_0".equals(tag)) {
          // The default-folder tag builds the plain binding class, used when neither
          // language-specific folder was inflated.
          return new ViewEmojiUnlimitedBannerBindingImpl(component, view);
        }
        if ("layout-pt/view_emoji_unlimited_banner_0".equals(tag)) {
          // The Portuguese-folder tag builds its own binding class, so the two language variants
          // may bind different views.
          return new ViewEmojiUnlimitedBannerBindingPtImpl(component, view);
        }
        // Any other folder, for example a tag beginning "layout-fr/", is rejected here, even
        // though the resource id lookup accepted the layout.
        throw new IllegalArgumentException("The tag for view_emoji_unlimited_banner is invalid. Received: " + tag);
      }
    }
    // Reached when the local number has no case in this chunk, for example any id from 1 to 50.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty array returns null before any lookup, so views[0] below is always present.
    if(views == null || views.length == 0) {
      return null;
    }
    // Same resource-id translation as the single-view overload, with 0 meaning the layout is not
    // handled here.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        // As in the single-view overload, a handled layout with an untagged first view throws
        // instead of returning null.
        throw new RuntimeException("view must have a tag");
      }
      // This switch has no cases, so for every layout in the table the method returns null once
      // the tag check passes.
      switch(localizedLayoutId) {
      }
    }
    // Returned for a null or empty array, an unknown layout, and any handled layout whose first
    // view has a tag.
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      // A null tag is answered with 0 directly instead of querying the map.
      return 0;
    }
    // The map returns a boxed Integer, so a missing key comes back as null rather than 0.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    // Worked example: "layout-pt/view_emoji_unlimited_banner_0" and
    // "layout/view_emoji_unlimited_banner_0" both yield the same banner resource id, while an
    // unknown string such as "layout/missing_0" yields 0.
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Capacity 1 matches the single mapper added below.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Nested holder so the variable-name table is built only when convertBrIdToString first touches
   * it; Java initializes a nested class on its first use, not when the outer class loads.
   */
  private static class InnerBrLookup {
    /**
     * Capacity 2 matches the two entries put in the static block.
     */
    static final SparseArray<String> sKeys = new SparseArray<String>(2);

    static {
      // Id 0 maps to "_all", the name paired with the first variable id.
      sKeys.put(0, "_all");
      // Id 1 is the only named binding variable in this module's table.
      sKeys.put(1, "adUnit");
    }
  }

  /**
   * Nested holder for the tag-to-resource table, initialized lazily on first use in getLayoutId,
   * like InnerBrLookup.
   */
  private static class InnerLayoutIdLookup {
    /**
     * Holds 68 entries: 65 layouts with one tag each plus three tags for the emoji banner. An
     * initial capacity of 68 gives HashMap a 128-slot table with a resize threshold of 96, so
     * filling it never triggers a rehash.
     */
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(68);

    static {
      // Each key is the exact tag string that the dispatch methods compare against, and each value
      // is the resource id used as a key in INTERNAL_LAYOUT_ID_LOOKUP, so the two tables must stay
      // consistent: renaming a layout means changing its tag here and in its dispatch case.
      sKeys.put("layout/activity_customization_settings_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.activity_customization_settings);
      sKeys.put("layout/activity_fan_camera_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.activity_fan_camera);
      sKeys.put("layout/activity_full_screen_native_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.activity_full_screen_native);
      sKeys.put("layout/activity_launcher_tips_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.activity_launcher_tips);
      sKeys.put("layout/activity_reminder_detail_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.activity_reminder_detail);
      sKeys.put("layout/activity_test_ad_feed_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.activity_test_ad_feed);
      sKeys.put("layout/activity_verizon_video_player_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.activity_verizon_video_player);
      sKeys.put("layout/adapter_color_palette_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.adapter_color_palette);
      sKeys.put("layout/adapter_header_layout_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.adapter_header_layout);
      sKeys.put("layout/dialog_check_security_answer_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.dialog_check_security_answer);
      sKeys.put("layout/email_attachment_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.email_attachment);
      sKeys.put("layout/email_wheel_list_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.email_wheel_list);
      sKeys.put("layout/fragment_add_profile_picture_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.fragment_add_profile_picture);
      sKeys.put("layout/fragment_add_text_dialog_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.fragment_add_text_dialog);
      sKeys.put("layout/fragment_blocked_email_detail_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.fragment_blocked_email_detail);
      sKeys.put("layout/fragment_brush_dialog_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.fragment_brush_dialog);
      sKeys.put("layout/fragment_currency_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.fragment_currency);
      sKeys.put("layout/fragment_default_prompt_dialog_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.fragment_default_prompt_dialog);
      // This tag is a separate key from the one above it, so getLayoutId returns the test dialog's
      // own resource id for it rather than the plain dialog's.
      sKeys.put("layout/fragment_default_prompt_dialog_test_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.fragment_default_prompt_dialog_test);
      sKeys.put("layout/fragment_dialog_stickers_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.fragment_dialog_stickers);
      sKeys.put("layout/fragment_email_faq_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.fragment_email_faq);
      sKeys.put("layout/fragment_email_iap_premium_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.fragment_email_iap_premium);
      sKeys.put("layout/fragment_email_intro_item_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.fragment_email_intro_item);
      sKeys.put("layout/fragment_email_intro_start_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.fragment_email_intro_start);
      sKeys.put("layout/fragment_email_setting_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.fragment_email_setting);
      sKeys.put("layout/fragment_emoji_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.fragment_emoji);
      sKeys.put("layout/fragment_fan_cam_main_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.fragment_fan_cam_main);
      sKeys.put("layout/fragment_fan_camera_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.fragment_fan_camera);
      sKeys.put("layout/fragment_faq_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.fragment_faq);
      sKeys.put("layout/fragment_faq_detail_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.fragment_faq_detail);
      sKeys.put("layout/fragment_football_live_scores_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.fragment_football_live_scores);
      sKeys.put("layout/fragment_iap_purchase_cancelled_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.fragment_iap_purchase_cancelled);
      sKeys.put("layout/fragment_iap_purchase_failed_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.fragment_iap_purchase_failed);
      sKeys.put("layout/fragment_iap_walkthrough_premium_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.fragment_iap_walkthrough_premium);
      sKeys.put("layout/fragment_launcher_tip_item_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.fragment_launcher_tip_item);
      sKeys.put("layout/fragment_password_recovery_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.fragment_password_recovery);
      sKeys.put("layout/fragment_personal_hub_inbox_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.fragment_personal_hub_inbox);
      sKeys.put("layout/fragment_personal_hub_reminders_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.fragment_personal_hub_reminders);
      sKeys.put("layout/fragment_photo_editing_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.fragment_photo_editing);
      sKeys.put("layout/fragment_set_color_palette_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.fragment_set_color_palette);
      sKeys.put("layout/fragment_start_fresh_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.fragment_start_fresh);
      sKeys.put("layout/item_apps_header_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.item_apps_header);
      sKeys.put("layout/item_banner_ad_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.item_banner_ad);
      sKeys.put("layout/item_blocked_sender_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.item_blocked_sender);
      sKeys.put("layout/item_color_view_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.item_color_view);
      sKeys.put("layout/item_email_error_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.item_email_error);
      sKeys.put("layout/item_email_faq_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.item_email_faq);
      sKeys.put("layout/item_email_loading_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.item_email_loading);
      sKeys.put("layout/item_email_message_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.item_email_message);
      sKeys.put("layout/item_favorite_team_article_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.item_favorite_team_article);
      // First tag whose layout is dispatched by internalGetViewDataBinding1; the order of entries
      // in this map does not affect lookups.
      sKeys.put("layout/item_featured_content_view_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.item_featured_content_view);
      sKeys.put("layout/item_football_week_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.item_football_week);
      sKeys.put("layout/item_iap_coin_offer_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.item_iap_coin_offer);
      sKeys.put("layout/item_iap_subscription_big_square_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.item_iap_subscription_big_square);
      sKeys.put("layout/item_iap_subscription_discount_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.item_iap_subscription_discount);
      sKeys.put("layout/item_iap_walkthrough_subscription_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.item_iap_walkthrough_subscription);
      sKeys.put("layout/item_iap_walkthrough_subscription_square_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.item_iap_walkthrough_subscription_square);
      sKeys.put("layout/item_message_sponsored_cta_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.item_message_sponsored_cta);
      sKeys.put("layout/item_productivity_content_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.item_productivity_content);
      sKeys.put("layout/item_reminder_task_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.item_reminder_task);
      sKeys.put("layout/item_selected_favorite_teams_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.item_selected_favorite_teams);
      sKeys.put("layout/item_sticker_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.item_sticker);
      sKeys.put("layout/layout_applock_success_dialog_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.layout_applock_success_dialog);
      sKeys.put("layout/layout_favorite_team_carousel_group_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.layout_favorite_team_carousel_group);
      sKeys.put("layout/layout_featured_content_view_sms_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.layout_featured_content_view_sms);
      // Three distinct tags share one resource id, so getLayoutId reports the same layout for
      // every folder variant, while internalGetViewDataBinding1 still tells them apart by tag.
      sKeys.put("layout-es/view_emoji_unlimited_banner_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.view_emoji_unlimited_banner);
      sKeys.put("layout/view_emoji_unlimited_banner_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.view_emoji_unlimited_banner);
      // Last of the three banner tags; a tag for any further folder variant would need an entry
      // here and a matching check in the banner case of internalGetViewDataBinding1.
      sKeys.put("layout-pt/view_emoji_unlimited_banner_0", com.myhomescreen.messenger.home.emoji.lite.R.layout.view_emoji_unlimited_banner);
    }
  }
}
