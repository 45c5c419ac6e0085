/*
 * Application subclass that sets up push notifications, the settings database and the shared
 * StartActivity state when the process starts, and holds app-wide static values.
 * preparePushChannels builds push channel names from a fixed prefix plus the phone id, the
 * private-message id and the saved T2 tag selection, then sends them to OneSignal as one JSON
 * object. cleanOldTags first fetches the existing tags asynchronously, sends new values for each,
 * and can chain into preparePushChannels from its callback. The static getters and setters pass
 * the current search request, refine index and contact details between screens.
 */
package com.dratavel.edu;

import android.app.Application;

import com.dratavel.dratavel.R;
import com.dratavel.lib.cache.Persist;
import com.dratavel.lib.data.Data;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.utils.Utils;
import com.dratavel.search.RequestData;
import com.onesignal.OneSignal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Dratavel extends Application {

  public static String mAppName = "Dratavel";

  public static String KEY_FIRSTMENUITEM = "keyfirstmenuitem";
  public static String KEY_COLOUR_SETTINGS = "colour_settings";
  public static String KEY_SEND_CONTACTS_STAT = "sendcontacts";

  /**
   * Rebuilt from scratch on every preparePushChannels call, so channels from an earlier call don't
   * carry over.
   */
  private static Collection<String> mChannelList;

  public static UpdatableActivity gProgressActivity;

  private static RequestData mRequestData;
  private static ContactDetails mContactDetails;
  /**
   * Holds -1 until a screen sets an index, so callers can tell that no refine item has been
   * chosen.
   */
  private static int mSelectedRefineIdx = -1;

  /**
   * The tag fetch is asynchronous, so this returns before any tag is touched and all work happens
   * in the callback; passing true makes the channels get prepared only after the old tags are
   * processed, with pCaller handed on unchanged.
   */
  public static void cleanOldTags(final boolean pCallPrepareTagsWhenFinished
      , final String pCaller) {

    final Logger logger = new Logger(mAppName, "cleanTags");

    OneSignal.getTags(new OneSignal.GetTagsHandler() {
      @Override
      public void tagsAvailable(JSONObject tags) {
        if (tags != null) {

          JSONArray tagNames = tags.names();
          if (tagNames != null) {
            // Replaced only when the device reports tag names; with none, it keeps its previous
            // contents.
            mTagsToDelete = new ArrayList<String>();
            for (int i=0; i<tagNames.length(); i++) {
              String tagName = tagNames.optString(i);

              mTagsToDelete.add(tagName);
              // Each tag is sent twice, first with "2" and then with an empty string, and each
              // send has its own try so a failure in one still lets the other run.
              try {
                OneSignal.sendTag(tagName, "2");
              }
              catch (Exception e) {
                logger.error(tagName + " Exc: " + e.getMessage());
              }

              try {
                OneSignal.sendTag(tagName, "");
                logger.info("send blank string for >" + tagName + "<");
              }
              catch (Exception e) {
                logger.error(tagName + " Exc: " + e.getMessage());
              }
            } // next old tag to clean
          } // at least 1 to clean

        } // some old tags
        // Runs whether or not any old tags existed, including when tags is null.
        if (pCallPrepareTagsWhenFinished) {
          preparePushChannels(pCaller);
        }

      } // fn tags available

    }); // get old tags

  } // fn cleanOldTags

  static Collection<String> mTagsToDelete;

  /**
   * Channel names are the app prefix, alone or followed by a marker and a value; for prefix "X"
   * and phone id "42" the list starts "X", "X_ED_42". Order is prefix, phone id, private-message
   * id, then the T2 tags in saved order.
   */
  public static void preparePushChannels(String pCaller) {

    Logger logger = new Logger(mAppName, "preparePushChannels");

    String trunk = StartActivity.gAppPrefix;

    mChannelList = new ArrayList<String>();

    mChannelList.add(trunk);
    int tagCount = 0;

    // phoneId
    String phoneId = Data.getString("phoneid");
    // A phone id of "0" is treated the same as no phone id.
    if (phoneId != null && !phoneId.equals("0")) {
      String sPhoneId = trunk + "_ED_" + phoneId;
      mChannelList.add(sPhoneId);
    }
    else {
      logger.warn("No phoneId - don't set custom channel");
    }

    // Registration Code
    String regCode = Data.getString("registrationcode");
    if (regCode != null) {

      String sRegCode = trunk + "_reg_" + regCode;
      if (regCode.length() > 2) {
        String sRegType = trunk + "_regtype_" + regCode.charAt(2);
      }
    }

    // Private Messages
    if (StartActivity.gUsePrivateMsgs) {
      String usedFID = Data.getString("FID");
      if (usedFID != null) {
        String sFID = trunk + "_fd_" + usedFID;
        mChannelList.add(sFID);
      }
    }

    // Loads the saved selection from "tags.ser" only when none is in memory, so a selection
    // already held in StartActivity wins over the file.
    if (StartActivity.gT2SelectedTags == null) {
      StartActivity.gT2SelectedTags = Persist.loadSelected("tags.ser");
    }

    // Nothing is sent to OneSignal unless at least one T2 tag is selected, even when prefix and
    // phone id channels exist.
    if (StartActivity.gT2SelectedTags != null
        && StartActivity.gT2SelectedTags.size() > 0) {

      logger.info(StartActivity.gT2SelectedTags.size() + " T2tags selected");

      for (int i=0; i<StartActivity.gT2SelectedTags.size(); i++) {
        String nextTag = StartActivity.gT2SelectedTags.get(i);

        logger.info(i + " tag  >" + nextTag + "<");

        String nextChannel = trunk + "_" + nextTag;
        mChannelList.add(nextChannel);

        logger.info("Channel >" + nextChannel + "<");
      } // next tag

      if (mChannelList != null && mChannelList.size() > 0) {

        JSONObject jo = new JSONObject();

        try {

          // Channels past the tenth are dropped in list order, so T2 tags are lost first: prefix,
          // phone id, FID and eight tags make eleven, and the last tag is skipped. A repeated
          // channel name still counts toward ten but becomes one JSON key, since put replaces the
          // value.
          for (String channel : mChannelList) {
            // The counter is checked before the put, so 10 channels are sent at most.
            if (++tagCount > 10) {
              logger.warn("ignoring tag " + tagCount + " >" + channel + "< - too many");
              break;
            }
            jo.put(channel, "1");
          } // next channel

          logger.info("sendTags >" + jo.toString() + "<");
          // All channels go out in a single call, each with the value "1".
          OneSignal.sendTags(jo);

        }
        catch (Exception e) {
          logger.error("Tag setup Exc: " + e.getMessage());
          e.printStackTrace();
        }

      } // channel list exists

      else {
        logger.warn("No channels to register");
      }

    } // some T2 tags selected

    else {
      logger.warn("No T2SelectedTags");
    }

  } // fn preparePushChannels

  @Override
  public void onCreate() {
    super.onCreate();

    Logger logger = new Logger(mAppName, "onCreate");

    String locale = Locale.getDefault().getLanguage();

    Utils.setContext(getApplicationContext());

    logger.info("LOCALE >" + locale + "<");

    logger.info("---- Init for PUSH Notifications --- ");
    // Notifications arriving while the app is in the foreground are not displayed by OneSignal but
    // still reach NotificationReceiver; location sharing is turned off right after init.
    OneSignal.startInit(this)
        .setNotificationReceivedHandler(new NotificationReceiver())
        .disableGmsMissingPrompt(true)
        .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.None)
        .init();
    OneSignal.setLocationShared(false);

    // The settings database is seeded from the raw settings resource and opened before the
    // StartActivity cache, model and profile settings are set up.
    Data.initialiseDB(this, R.raw.settings);
    Data.open(this, "com.modyme.involve");

    StartActivity.initCache();

    StartActivity.gModel = Model.getInstance();

    StartActivity.loadProfileSettings();

  } // onCreate

  //region Current Basic Info

  public static void setRequestData(RequestData pRd) {
    mRequestData = pRd;
  }

  public static RequestData getRequestData() {
    return mRequestData;
  }

  public static void setSelectedRefineIndex(int pIdx) {
    mSelectedRefineIdx = pIdx;
  }

  public static int getSelectedRefineIndex() {
    return mSelectedRefineIdx;
  }

  public static void setCurrentContactDetails(ContactDetails pCD) {
    mContactDetails = pCD;
  }
  public static ContactDetails getCurrentContactDetails() {
    return mContactDetails;
  }

  // endregion Current Basic Info

} // class Dratavel
