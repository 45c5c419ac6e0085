/*
 * Loads the app's JSON configuration through MoCache and publishes the parsed results into static
 * fields on StartActivity. The defaults file is a flat name/value object: names starting with
 * "key" fill a 16-slot menu-item list, and the rest go to one handler per first letter. The
 * updates file lists file names with versions, which are compared with the versions seen in this
 * process and those persisted as ".ver" strings. Newer files are fetched with this object as the
 * Callback, so eventReceived sends each finished file to applyModel and its loader. Link files are
 * parsed recursively into Vector<Link> trees, and menu item types set the gLoadModel flags that
 * decide which loaders run.
 */
package com.dratavel.edu;

import com.dratavel.lib.cache.MoCache;
import com.dratavel.lib.comms.Comms;
import com.dratavel.lib.data.Data;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.utils.Common;
import com.dratavel.lib.utils.StrUtils;
import com.dratavel.lib.utils.Utils;

import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class Model implements Callback {
  /**
   * Tag passed to every Logger created in this class.
   */
  static String mClass = "Model";
  /**
   * Fallback for SplashTime when its value is empty or unparsable, or parses to -1.
   */
  private static final int SPLASH_TIME_OUT = 1000;
  /**
   * Shared cache used for every read and for icon prefetches; checkCurrency and applyUpdates fetch
   * through separate new MoCache instances instead.
   */
  private MoCache mCache = MoCache.getInstance();
  /**
   * Scale argument passed with each menu icon bitmap load in processKey.
   */
  public static int BITMAP_SCALING = 2;
  int mLoadAttempts;
  /**
   * Each version field holds the integer Version parsed from its file on the last load, or 0 when
   * that value could not be parsed.
   */
  public static int mPrayersVersion = 0;
  public static int mDefaultsVersion = 0;
  public static int mDynamicVersion = 0;
  public static int mModel8Version = 0;
  public static int mModel9Version = 0;
  public static int mModel10Version = 0;
  public static int mModel11Version = 0;
  public static int mModel12Version = 0;
  public static int mSrcSettingsVersion;
  public static int mProfileVersion;
  public static int mAssistanceVersion;
  public static int mModel1Version = 0;
  public static int mModel2Version = 0;
  public static int mModel3Version = 0;
  public static int mModel4Version = 0;
  public static int mModel5Version = 0;
  public static int mModel6Version = 0;
  public static int mModel7Version = 0;

  /**
   * File name to version string for each file loaded in this process; applyUpdates skips an entry
   * whose listed version matches this map.
   */
  HashMap<String, String> mLoadedVersions = new HashMap<String, String>();
  static Model mInstance;
  /**
   * True from construction until applyUpdates receives a non-null updates document.
   */
  static boolean mOffLine;

  /**
   * The first call runs the constructor, so the bundled defaults and model8 are loaded before any
   * caller gets the instance.
   */
  public static Model getInstance() {
    Logger logger = new Logger(mClass,"getInstance");
    if (mInstance == null) {
      logger.info("MODEL CREATED");
      mInstance = new Model();
    }
    return mInstance;
  }

  /**
   * Loads defaults from the app assets first, so every StartActivity global has a value before any
   * network fetch. Model8 is loaded here because its loader has no gLoadModel gate.
   */
  private Model() {
    Logger logger = new Logger(mClass, mClass);

    mOffLine = true;
    logger.info("++++++  START LOAD DEFAULT DATA ++++");
    loadAppDefaults(SearchOrder.LOADFROMASSETS);
    loadModel8();
    logger.info("++++++  END LOAD DEFAULT DATA ++++");
  }


  /**
   * Each loadToCache passes this object as the callback, so finished downloads arrive in
   * eventReceived. There, defaults.json reapplies the defaults and updates.json runs
   * checkForUpdates; categories and classnames reach applyModel branches that do nothing. With
   * pOnInitialLoad the classnames fetch uses waitForloadToCache so the call waits for it, while
   * the other fetches are started with loadToCache.
   */
  public void checkCurrency(boolean pOnInitialLoad) {
    MoCache cache = new MoCache();

    //  fetch the defaults file (overwrite any defaults in assets)
    if (Comms.isNetworkAvailable(Utils.getContext())) {
      cache.loadToCache("json/defaults.json", true, 0, null, this);
      // gUseT2Categories comes from the defaults loaded so far (the asset copy or an earlier
      // cached copy), not from the defaults.json being fetched above.
      if (!StartActivity.gUseT2Categories) {
        cache.loadToCache("json/categories.json", true, 0, null, this);

        if (pOnInitialLoad) // called as part of initial start of app to ensure we have class names
        {
          cache.waitForloadToCache("json/classnames.json", true, 0, null, this);
        } else {
          cache.loadToCache("json/classnames.json", true, 0, null, this);
        }
      }
    } else { //  no network - reload from cache in case changes
      // Without a cached copy nothing is reloaded, and the asset defaults read by the constructor
      // stay in effect.
      if (mCache.inCache("json/defaults.json")) {
        loadAppDefaults(SearchOrder.CHECKCACHEFIRST);
      }
    }

    //  1 ensure that a fresh updates file is loaded - overwriting old copy
    //  2 when it returns, process the updates file - call back to eventReceived
    if (Comms.isNetworkAvailable(Utils.getContext())) {
      cache.loadToCache("json/updates.json", true, 0, null, this);  // see eventReceived
    }
  }

  /**
   * pModel is a file name with its extension removed, e.g. "buses" from "buses.json". Names such
   * as settings, cache, classnames, categories and srcsettings match branches that do nothing, so
   * they are not logged as unexpected.
   */
  void applyModel(String pModel, boolean pClearCache) {
    Logger logger = new Logger(mClass, "applyModel");
    if (pModel.equals("prayers")) {
      loadPrayers();
    } else if (pModel.equals("updates")) {
      checkForUpdates();
    } else if (pModel.equals("settings")) {
    } else if (pModel.equals("scenes")) {
      logger.warn("disabled loadScenes");
    } else if (pModel.equals("cache")) {
    } else if (pModel.equals("aboutus")) {
      loadAboutUs();
    } else if (pModel.equals("defaults")) {
      logger.info("=== Reapply defaults ===");
      // Reading cache first lets a freshly downloaded defaults.json win over the asset copy. The
      // version check in loadAppDefaults still skips it unless its Version is higher.
      loadAppDefaults(SearchOrder.CHECKCACHEFIRST);
    } else if (pModel.equals("buses")) {
      loadBuses();
    } else if (pModel.equals("studentchoices")) {
      loadStudentChoices();
    } else if (pModel.equals("supportlinks")) {
      loadSupportLinks();
    } else if (pModel.equals("classnames")) {
    } else if (pModel.equals("categories")) {
    } else if (pModel.equals("srcsettings")) {
    } else if (pModel.equals("publications")) {
      loadPublications();
    } else if (pModel.equals("newsletters")) {
      loadNewsletter();
    } else if (pModel.equals("model8")) {
      loadModel8();
    } else if (pModel.equals("model9")) {
      loadModel9();
    } else if (pModel.equals("model10")) {
      loadModel10();
    } else if (pModel.equals("model11")) {
      loadModel11();
    } else if (pModel.equals("model12")) {
      loadModel12();
    } else {
      logger.warn("unexpected model >" + pModel + "<");
    }
  }

  /**
   * If the file cannot be found, the null string sends applyUpdates down its path that reloads
   * every model from the current copies.
   */
  private void checkForUpdates() {
    Logger logger = new Logger(mClass, "checkForUpdates");
    String json = mCache.getFileAsString("json/updates.json", SearchOrder.CHECKCACHEFIRST);
    applyUpdates(json);
  }

  /**
   * Parses names of the form "key" + number + attribute, e.g. "key3Title" targets slot index 2.
   * After a leading '1' a second digit is taken, so "key12Url" gives digits "12", index 11, suffix
   * "Url", while "key1Icon" gives index 0, suffix "Icon". The menu list is created once and
   * reused, so later loads overwrite the same items.
   */
  private void processKey(String pName, String pValue) {
    Logger logger = new Logger(mClass, "processKey");
    if (StartActivity.gMoMenuItems == null) {
      StartActivity.gMoMenuItems = new Vector<MoMenuItem>();
      // Sixteen blank slots for key1 to key16; indexes from larger numbers fail the length check
      // below and are logged.
      for (int i = 0; i < 16; i++) {
        MoMenuItem menuItem = new MoMenuItem();
        StartActivity.gMoMenuItems.add(menuItem);
      }
    }
    int aIndex = -1;
    int start = 0;
    // get uuuu from key(uuuu)suff where uuuu is a number
    StringBuffer digits = new StringBuffer();
    // Skips the three characters of the "key" prefix.
    start = 3;
    char chr = pName.charAt(start);
    digits.append(chr);
    if (chr == '1' && Character.isDigit(pName.charAt(start + 1))) {  // second digit only after a leading '1'
      digits.append(pName.charAt(start + 1));
      start++;
    }
    // Everything after the last digit taken is the attribute name.
    String suff = pName.substring(start + 1);
    try {
      aIndex = Integer.parseInt(digits.toString()) - 1;
    } catch (Exception e) {
      logger.error("Parse Exc" + e.getMessage());
    }
    int which = -1;
    if (suff.equals("Icon")) {
      which = 0;
      // Besides storing the name, an icon starts a bitmap load into the cache with the value as
      // its own reference and no callback.
      if (pValue != null)
        mCache.loadBmpToCache(pValue, false, 0, pValue, null, BITMAP_SCALING);
    } else if (suff.equals("Title")) {
      which = 1;
    } else if (suff.equals("Type")) {
      which = 2;
    } else if (suff.equals("IsDoubleSize")) {
      which = 3;
    } else if (suff.equals("Url")) {
      which = 4;
    } else if (suff.equals("LineAbove")) {
      which = 5;
    } else if (suff.equals("LineBelow")) {
      which = 6;
    } else if (suff.equals("FillButton")) {
      which = 7;
    } else if (suff.equals("LineRight")) {
      which = 8;
    } else {
      // which stays -1, so the switch below matches no case and the item is left unchanged.
      logger.error("Unexpected AttrType >" + which + "< for >" + pName + "<");
    }

    int len = StartActivity.gMoMenuItems.size();
    if (len == 0 || aIndex >= len) {
      logger.error("Unexpected menuItem " + aIndex);
    } else {
      MoMenuItem AMoMenuItem = StartActivity.gMoMenuItems.elementAt(aIndex);
      switch (which) {
        case 0:
          AMoMenuItem.setIconName(pValue);
          break;
        case 1:
          AMoMenuItem.setTitle(pValue);
          break;
        // A menu item of type ITEM1..ITEM12 enables the matching model loader. For example, type
        // ITEM1 + 3 gives modelIndex 3, which sets gLoadModel[3], the flag loadPublications
        // checks.
        case 2:
          // -1 doubles as the failure marker, so a literal "-1" value is also treated as
          // unparsable.
          int itemType = -1;
          try {
            itemType = Integer.parseInt(pValue);
          } catch (Exception e) {
            logger.error("Exc: Failed to parse >" + pValue + "<");
          }
          if (itemType != -1) {
            AMoMenuItem.setItemType(itemType);

            int modelIndex = itemType - MoMenuItem.ITEM1;
            if (itemType >= MoMenuItem.ITEM1 && itemType <= MoMenuItem.ITEM12
                ) {
              StartActivity.gLoadModel[modelIndex] = true;
            }
          }
          break;
        case 3:
          // These flags are only ever set to true here; a value of "false" leaves whatever an
          // earlier load set on the reused item.
          if (pValue.equalsIgnoreCase("true"))
            AMoMenuItem.setDouble(true);
          break;
        case 4:
          AMoMenuItem.setUrl(pValue);
          break;
        case 5:
          if (pValue.equalsIgnoreCase("true"))
            AMoMenuItem.setLineAbove(true);
          break;
        case 6:
          if (pValue.equalsIgnoreCase("true"))
            AMoMenuItem.setLineBelow(true);
          break;
        case 7:
          if (pValue.equalsIgnoreCase("true"))
            AMoMenuItem.setFillButton(true);
          break;
        case 8:
          pValue.equalsIgnoreCase("true");
          break;
      }
    }
  }

  private void processLetterA(String pName, String pValue) {
    Logger logger = new Logger(mClass, "processLetterA");
    if (pName.equals("aboutustitle"))
      StartActivity.gAboutUsTitle = pValue;
    else if (pName.equals("ApiBase")) {
      StartActivity.gApiBase = pValue;
      logger.info("ApiBase " + StartActivity.gApiBase);
    } else if (pName.equals("adminpin")) {
      StartActivity.gAdminPin = pValue;
    } else if (pName.equals("appfrontbg")) {
      StartActivity.gAppFrontBg = pValue;
    } else if (pName.equals("appStyle")) {
      // Missing or unparsable appStyle falls back to 0.
      StartActivity.gAppStyle = getIntFrom(pValue, 0);
      logger.info("AppStyle " + StartActivity.gAppStyle);
    } else if (pName.equals("aboutustext"))
      StartActivity.gAboutUsText = pValue;
    else if (pName.startsWith("assist"))
    {
      // ignored
    }
    else if (pName.startsWith("AllowMenuReorg")) {
      StartActivity.gAllowMenuReorg = getBooleanFrom(pValue);
    } else {
      logger.warn("Unexpected name >" + pName + "< value >" + pValue + "<");
    }
  }

  private void processLetterC(String pName, String pValue) {
    Logger logger = new Logger(mClass, "processLetterC");
    if (pName.equals("contactemail"))
      StartActivity.gAppContactEmail = pValue;
    else if (pName.equals("ChoiceStyle2Bg1")) {
      // Colour strings are turned into integer colours by Common.toRGB, which is also given the
      // key name.
      StartActivity.gChoiceStyle2Bg1 = Common.toRGB(pValue, pName);
    } else if (pName.equals("ChoiceStyle2Bg2")) {
      StartActivity.gChoiceStyle2Bg2 = Common.toRGB(pValue, pName);
    } else if (pName.equals("choiceViewTextColour")) {
      StartActivity.gChoiceViewTextColour = Common.toRGB(pValue, pName);
    } else if (pName.equals("choiceViewBackgroundColour")) {
      StartActivity.gChoiceViewBackgroundColour = Common.toRGB(pValue, pName);
    } else if (pName.equals("choiceViewSummaryBackgroundColour")) {
      StartActivity.gChoiceViewSummaryBackgroundColour = Common.toRGB(pValue, pName);
    } else if (pName.equals("contactno"))
      StartActivity.gAppContactPhoneNo = pValue;
    else {
      logger.warn("Unexpected name >" + pName + "< value >" + pValue + "<");
    }
  }

  private void processLetterD(String pName, String pValue) {
    Logger logger = new Logger(mClass, "processLetterD");
    if (pName.equals("disclaimer"))
      StartActivity.gDisclaimer = pValue;
    else if (pName.equals("DisableScenes")) {
      // not used
    } else if (pName.equals("DefaultBgColour")) {
      StartActivity.gDefaultBgColour = new Integer(Common.toRGB(pValue, pName));
    } else {
      logger.warn("Unexpected name >" + pName + "< value >" + pValue + "<");
    }
  }

  private void processLetterE(String pName, String pValue) {
    Logger logger = new Logger(mClass, "processLetterE");
    if (pName.equals("EnablePushTinting")) {
      StartActivity.gEnablePushTinting = getBooleanFrom(pValue);
    } else if (pName.equals("EnableIconTinting")) {
      // The EnableIconTinting key sets gEnableChoiceTinting, not a field named after the key.
      StartActivity.gEnableChoiceTinting = getBooleanFrom(pValue);
    } else if (pName.equals("enableCacheManagement")) {
      // not used
    } else if (pName.equals("enableFamilyLogin")) {
      StartActivity.gEnableFamilyLogin = getBooleanFrom(pValue);
    } else {
      logger.warn("Unexpected name >" + pName + "< value >" + pValue + "<");
    }
  }

  private void processLetterF(String pName, String pValue) {
    Logger logger = new Logger(mClass, "processLetterF");
    if (pName.equals("frontViewBackgroundColour")) {
      StartActivity.gFrontBackgroundColour = Common.toRGB(pValue, pName);
    } else if (pName.equals("frontViewTextColour")) {
      StartActivity.gFrontViewTextColour = Common.toRGB(pValue, pName);
    } else if (pName.equals("frontWelcome1TextColour")) {
      StartActivity.gFrontWelcome1TextColour = Common.toRGB(pValue, pName);
    } else if (pName.equals("frontWelcome2TextColour")) {
      StartActivity.gFrontWelcome2TextColour = Common.toRGB(pValue, pName);
    } else if (pName.equals("frontWelcome3TextColour")) {
      StartActivity.gFrontWelcome3TextColour = Common.toRGB(pValue, pName);
    } else if (pName.equals("frontWelcome4TextColour")) {
      StartActivity.gFrontWelcome4TextColour = Common.toRGB(pValue, pName);
    } else if (pName.equals("frontContinueTextColour")) {
      StartActivity.gFrontContinueTextColour = Common.toRGB(pValue, pName);
    } else if (pName.equals("frontContinueBackgroundColour")) {
      StartActivity.gFrontContinueBackgroundColour = Common.toRGB(pValue, pName);
    } else if (pName.equals("fullname"))
      StartActivity.gAppFullName = pValue;
    else if (pName.equals("fullname2"))
      StartActivity.gAppFullName2 = pValue;
    else if (pName.equals("frontWelcome1FontSize"))
      StartActivity.gFrontWelcome1FontSize = getIntFrom(pValue, 12);
    else if (pName.equals("frontWelcome2FontSize"))
      StartActivity.gFrontWelcome2FontSize = getIntFrom(pValue, 12);
    else if (pName.equals("frontWelcome3FontSize"))
      StartActivity.gFrontWelcome3FontSize = getIntFrom(pValue, 12);
    else if (pName.equals("frontWelcome4FontSize"))
      StartActivity.gFrontWelcome4FontSize = getIntFrom(pValue, 12);
    else if (pName.equals("FamilyButNoOfCols")) {
      StartActivity.gFamilyButNoOfCols = getIntFrom(pValue, 0);
      logger.info("Show FamilyButNoOfCols " + StartActivity.gFamilyButNoOfCols);
    }
    else if (pName.equals("frontscreentype"))
      StartActivity.gFrontScreenType = getIntFrom(pValue, 0);
    else if (pName.equals("FrontImage1"))
      StartActivity.gFrontImage1 = pValue;
    else if (pName.equals("FrontImage2"))
      StartActivity.gFrontImage2 = pValue;
    else if (pName.equals("FrontImage3"))
      StartActivity.gFrontImage3 = pValue;
    else if (pName.equals("FrontImage4"))
      StartActivity.gFrontImage4 = pValue;
    else if (pName.equals("FrontImage5"))
      StartActivity.gFrontImage5 = pValue;
    else {
      logger.warn("Unexpected name >" + pName + "< value >" + pValue + "<");
    }
  }

  private void processLetterL(String pName, String pValue) {
    Logger logger = new Logger(mClass, "processLetterL");
    if (pName.equals("LockedProfile")) {
      StartActivity.gLockedProfile = pValue;
      logger.info("Lockedprofile >" + StartActivity.gLockedProfile + "<");
    } else if (pName.equals("LockedTitle")) {
      StartActivity.gLockedTitle = pValue;
    } else if (pName.equals("LockedMessage")) {
      StartActivity.gLockedMessage = pValue;
    } else if (pName.equals("loadingScreenBackgroundColour")) {
      StartActivity.gLoadingScreenBackgroundColour = Common.toRGB(pValue, pName);
    } else if (pName.equals("LockedPrompt")) {
      StartActivity.gLockedPrompt = pValue;
    } else {
      logger.warn("Unexpected name >" + pName + "< value >" + pValue + "<");
    }
  }

  private void processLetterM(String pName, String pValue) {
    Logger logger = new Logger(mClass, "processLetterM");
    if (pName.equals("menuButtonTextColour")) {
      StartActivity.gMenuButtonTextColour = Common.toRGB(pValue, pName);
    } else if (pName.equals("menuBarColour")) {
      // not used
    } else if (pName.equals("menuBorderVertMargin")) {
      // Border margin and width fall back to 4.
      StartActivity.gMenuBorderVertMargin = getIntFrom(pValue, 4);
    } else if (pName.equals("menuScreenBgColour")) {
      StartActivity.gMenuScreenBGColour = Common.toRGB(pValue, pName);
    } else if (pName.equals("menuButtonBorderColour")) {
      StartActivity.gMenuButtonBorderColour = Common.toRGB(pValue, pName);
    } else if (pName.equals("menuButtonBackgroundColour")) {
      StartActivity.gMenuButtonBGColour = Common.toRGB(pValue, pName);
    } else if (pName.equals("menuButtonTextFontSizeScaling")) {
      // not used
    } else if (pName.equals("menuBorderWidth")) {
      StartActivity.gMenuBorderWidth = getIntFrom(pValue, 4);
    } else {
      logger.warn("Unexpected name >" + pName + "< value >" + pValue + "<");
    }
  }

  private void processLetterN(String pName, String pValue) {
    Logger logger = new Logger(mClass, "processLetterN");
    if (pName.equals("navBarColour")) {
      StartActivity.gNavBarColour = Common.toRGB(pValue, pName);
    } else if (pName.equals("notificationBorderColour")) {
      // not used
    } else if (pName.equals("notificationBackgroundColour")) {
      // not used
    } else if (pName.equals("newpushappid")) {
    } else if (pName.equals("navBarTextColour")) {
      StartActivity.gNavBarTextColour = Common.toRGB(pValue, pName);
    } else if (pName.equals("navBarButtonColour")) {
      StartActivity.gNavBarButtonColour = Common.toRGB(pValue, pName);
    } else {
      logger.warn("Unexpected name >" + pName + "< value >" + pValue + "<");
    }
  }

  private void processLetterP(String pName, String pValue) {
    Logger logger = new Logger(mClass, "processLetterP");
    // The one-argument getIntFrom gives 0 on any parse failure, including a null value.
    if (pName.equals("pdfViewRowFontSize"))
      StartActivity.gPdfViewRowFontSize = getIntFrom(pValue);
    else if (pName.equals("pdfViewTitleTextColour")) {
      StartActivity.gPdfViewTitleTextColour = Common.toRGB(pValue, pName);
    } else if (pName.equals("pdfViewBackgroundColour")) {
      StartActivity.gPdfViewBackgroundColour = Common.toRGB(pValue, pName);
    } else if (pName.equals("PrivacyPolicy"))
      StartActivity.gPrivacyPolicy = pValue;
    else if (pName.equals("PrivacyButtonColour"))
      StartActivity.gPrivacyButtonColour = new Integer(Common.toRGB(pValue,pName));
    else if (pName.equals("PrivacyTextColour"))
      StartActivity.gPrivacyTextColour = new Integer(Common.toRGB(pValue,pName));
    else if (pName.equals("ProfilePrompt1")) {
      StartActivity.gProfilePrompt1 = pValue;
    } else if (pName.equals("progressicon")) {
      // not used
    } else if (pName.equals("ProfileResetMessage")) {
      StartActivity.gProfileResetMessage = pValue;
    } else if (pName.equals("ProfileResetDate")) {
      StartActivity.gProfileResetDate = pValue;
    } else if (pName.equals("ProfileResetUserTypes")) {
      StartActivity.gProfileResetUserTypes = getIntFrom(pValue);
    } else if (pName.equals("PushTintColour")) {
      StartActivity.gPushTintColour = Common.toRGB(pValue, pName);
    } else if (pName.equals("pnappid")) {
      StartActivity.gPushAppId = pValue;
    } else if (pName.equals("pnclientkey")) {
      StartActivity.gPushClientId = pValue;
    } else if (pName.equals("PushTitleColour")) {
      StartActivity.gPushTitleColour = Common.toRGB(pValue, pName);
    } else {
      logger.warn("Unexpected name >" + pName + "< value >" + pValue + "<");
    }
  }

  private void processLetterS(String pName, String pValue) {
    Logger logger = new Logger(mClass, "processLetterS");
    if (pName.equals("serverroot")) {
      // cut off anything from the last '%' onwards
      int percentIndex = pValue.lastIndexOf('%');
      // Requiring an index above 0 means a value that starts with '%' is kept whole rather than
      // cut down to an empty root.
      if (percentIndex > 0)
        StartActivity.gServerRoot = pValue.substring(0, percentIndex);
      else
        StartActivity.gServerRoot = pValue;
    }

    else if (pName.equals("sceneicon"))
    {
      // not used
    }
    else if (pName.equals("ShowContactUsInNavBar"))
      StartActivity.gShowContactUsInNavBar = getBooleanFrom(pValue);
    else if (pName.equals("ShowLogoOnLeft"))
      StartActivity.gShowLogoOnLeft = getBooleanFrom(pValue);
    else if (pName.equals("SplashTime"))
      StartActivity.gSplashTime = getIntFrom(pValue, SPLASH_TIME_OUT);
    else if (pName.equals("servername")) {
      StartActivity.gServerName = pValue;
      // The prefix is the text before the first '.', e.g. "abc.def.ghi" gives "abc". A value with
      // no '.' makes substring throw, and loadAppDefaults' catch then stops the remaining entries.
      StartActivity.gAppPrefix = pValue.substring(0, pValue.indexOf('.'));
    } else if (pName.equals("serverportno")) {
      // Stays 80 if the value does not parse.
      int portNo = 80; //http default
      try {
        portNo = Integer.parseInt(pValue);
      } catch (Exception e) {
        logger.error("Exc: " + e.getMessage());
      }
      StartActivity.gServerPortNo = portNo;
    } else if (pName.equals("schooldomain")) {
      StartActivity.gSchooldomain = pValue;
    } else if (pName.equals("schoolcode")) {
      StartActivity.gSchoolCode = pValue;
    } else if (pName.equals("schoolname")) {
      // not used
    } else if (pName.equals("shortname")) {
      StartActivity.gAppShortName = pValue;
    } else if (pName.equals("schooladdress1")) {
      StartActivity.gAppAddress1 = pValue;
    } else if (pName.equals("schooladdress2")) {
      StartActivity.gAppAddress2 = pValue;
    } else if (pName.equals("schoollatitude")) {
      StartActivity.gAppLatitude = pValue;
    } else if (pName.equals("schoollongitude")) {
      StartActivity.gAppLongitude = pValue;
    } else if (pName.equals("SearchBgColour")) {
      StartActivity.gSearchBgColour = Common.toRGB(pValue, pName);
    } else if (pName.equals("SearchTextColour")) {
      StartActivity.gSearchTextColour = Common.toRGB(pValue, pName);
    } else if (pName.equals("SearchHintColour")) {
      StartActivity.gSearchHintColour = Common.toRGB(pValue, pName);
    } else if (pName.equals("SearchHintText")) {
      StartActivity.gSearchHintText = pValue;
    } else if (pName.equals("ShowChoiceStyle")) {
      StartActivity.gShowChoiceStyle = getIntFrom(pValue, 0);
    } else if (pName.equals("ShowChoiceSeparatorLine")) {
      StartActivity.gShowChoiceSeparatorLine = getBooleanFrom(pValue);
    } else if (pName.equals("ShowPushPanelFirstRow")) {
      StartActivity.gShowPushPanelFirstRow = getBooleanFrom(pValue);
    } else if (pName.equals("ShowPushPanelTBLine")) {
      StartActivity.gShowPushPanelTBLine = getBooleanFrom(pValue);
    } else {
      logger.warn("Unexpected name >" + pName + "< value >" + pValue + "<");
    }
  }

  private void processLetterU(String pName, String pValue) {
    Logger logger = new Logger(mClass, "processLetterU");
    if (pName.equals("UseModel8Contacts")) {
      StartActivity.gUseModel8Contacts = getBooleanFrom(pValue);
    } else if (pName.equals("UsePushStyle2")) {
      StartActivity.gUsePushStyle2 = getBooleanFrom(pValue);
    } else if (pName.equals("UseT2Categories") ||
        pName.equals("UseCatStyle2")
        ) {
      // Either key name sets the same flag, which also decides whether checkCurrency fetches
      // categories and classnames.
      StartActivity.gUseT2Categories = getBooleanFrom(pValue);
    } else if (pName.equals("UpdateYourAppMessage")) {
      // not needed
    } else if (pName.equals("UseSearchBar")) {
      StartActivity.gUseSearchBar = getBooleanFrom(pValue);
      logger.info("UseSearchBar " + StartActivity.gUseSearchBar);
    }
    else if (pName.equalsIgnoreCase("UsePreRegistration")) {
      StartActivity.gUsePreRegistration = getBooleanFrom(pValue);
    } else if (pName.equals("UpdateBuild"))
      StartActivity.gUpdateBuild = pValue;
    else {
      logger.warn("Unexpected name >" + pName + "< value >" + pValue + "<");
    }
  }

  private void processLetterV(String pName, String pValue) {
    Logger logger = new Logger(mClass, "processLetterV");
    if (pName.equals("Version"))
      mDefaultsVersion = getIntFrom(pValue);
    else {
      logger.warn("Unexpected name >" + pName + "< value >" + pValue + "<");
    }
  }

  private void processLetterW(String pName, String pValue) {
    Logger logger = new Logger(mClass, "processLetterW");
    if (pName.equals("welcome"))
      StartActivity.gAppWelcome = pValue;
    else if (pName.equals("welcome2"))
      StartActivity.gAppWelcome2 = pValue;
    else if (pName.equals("welcome3"))
      StartActivity.gAppWelcome3 = pValue;
    else if (pName.equals("webmailurl")) {
      // not used
    } else if (pName.equals("welcome4"))
      StartActivity.gAppWelcome4 = pValue;
    else {
      logger.warn("Unexpected name >" + pName + "< value >" + pValue + "<");
    }
  }

  /**
   * Applies the defaults only when their Version is higher than mDefaultsVersion. First load from
   * assets: 0 against, say, 5, so it is applied. A cached copy at 5 is then skipped and one at 6
   * is applied. A missing or unparsable Version counts as 0, so that file is never applied. An
   * early return also skips the menu count at the end.
   */
  private void loadAppDefaults(SearchOrder pCheckCacheFirst) {
    Logger logger = new Logger(mClass, "loadAppDefaults");

    String name = "json/defaults.json";
    String json = mCache.getFileAsString(name, pCheckCacheFirst);

    // Read from persisted Data before parsing, so it is refreshed even when the JSON cannot be
    // loaded.
    StartActivity.gFirstMenuItem = Data.getInt(Dratavel.KEY_FIRSTMENUITEM);

    if (json == null) {
      logger.error("Failed to load JSON");
    } else {
      try {
        JSONObject jobj = new JSONObject(json);
        // fetch the version
        String ver = jobj.optString("Version");
        int newversion = 0;
        try {
          newversion = Integer.parseInt(ver);
        } catch (Exception e) {
          logger.error("Failed to parse >" + ver + "< : " + e.getMessage());
        }

        if (newversion <= mDefaultsVersion)
          return;
        if (ver != null) {
          // Persisted as "defaults.json.ver" and recorded for this session, so applyUpdates can
          // compare against it.
          setVersionFor("defaults.json", ver);
          mLoadedVersions.put("defaults.json", ver);
          mDefaultsVersion = newversion;
        }

        JSONArray jarr = jobj.names();
        String pName, pValue;
        for (int i = 0; i < jarr.length(); i++) {
          pName = jarr.optString(i);
          pValue = jobj.optString(pName);
          if (pName == null) {
            logger.info("Missing name for entry " + i);
            continue;
          }
          // Menu keys are matched before the letter dispatch, so they never reach the handlers.
          if (pName.startsWith("key")) {
            processKey(pName, pValue);
            continue;
          }

          // sort on the first character
          switch (pName.charAt(0)) {
            case 'A':
            case 'a':
              processLetterA(pName, pValue);
              break;

            case 'C':
            case 'c':
              processLetterC(pName, pValue);
              break;

            case 'D':
            case 'd':
              processLetterD(pName, pValue);
              break;

            case 'E':
            case 'e':
              processLetterE(pName, pValue);
              break;

            case 'F':
            case 'f':
              processLetterF(pName, pValue);
              break;

            case 'L':
            case 'l':
              processLetterL(pName, pValue);
              break;

            case 'M':
            case 'm':
              processLetterM(pName, pValue);
              break;

            case 'N':
            case 'n':
              processLetterN(pName, pValue);
              break;

            case 'P':
            case 'p':
              processLetterP(pName, pValue);
              break;

            case 'S':
            case 's':
              processLetterS(pName, pValue);
              break;

            case 'U':
            case 'u':
              processLetterU(pName, pValue);
              break;

            case 'V':
            case 'v':
              processLetterV(pName, pValue);
              break;

            case 'W':
            case 'w':
              processLetterW(pName, pValue);
              break;

            default:
              break;
          }
        }
      } catch (Exception jex) {
        logger.error("Exc: " + jex.getMessage());
      }
    }
    // get the number of menu items and buttons
    StartActivity.gNoOfMenuItems = 0;
    for (int i = 0; i < StartActivity.gMoMenuItems.size(); i++) {
      MoMenuItem menuItem = StartActivity.gMoMenuItems.get(i);
      if (menuItem.getTitle() != null && menuItem.getTitle().trim().length() > 0) {
        StartActivity.gNoOfMenuItems++;
      }
    }
    logger.info("=== DEFAULTS LOADED ==== " + StartActivity.gNoOfMenuItems + " buttons");


  }

  /**
   * A null document means no server reply, so every model is reloaded from the copies already
   * present. Each loader still checks its gLoadModel flag, except model8, which has none. mOffLine
   * stays unchanged in that case.
   */
  void applyUpdates(String pJson) {
    Logger logger = new Logger(mClass, "applyUpdates");

    if (pJson == null) {
      logger.warn(" no server response - use current versions of json");
      loadAboutUs();
      loadPrayers();
      loadBuses();
      loadStudentChoices();
      loadSupportLinks();
      loadPublications();
      loadNewsletter();
      loadModel8();
      loadModel9();
      loadModel10();
      loadModel11();
      loadModel12();
      return;
    }
    mOffLine = false;
    if (pJson == null) {
      logger.error("Failed to load JSON");
      return;
    }

    JSONObject jObj;
    try {

      jObj = new JSONObject(pJson);
      // getJSONArray throws when "updates" is absent, which the outer catch logs.
      JSONArray jArray = jObj.getJSONArray("updates");

      JSONObject jrec;
      if (jArray != null) {
        for (int i = 0; i < jArray.length(); i++) {
          boolean fetch = true, reload = true;
          jrec = jArray.getJSONObject(i);
          if (jrec == null) {
            logger.error(i + " entry has Null JREC");
            continue;
          }
          String rname = jrec.optString("name");
          String rver = jrec.optString("version");
          if (rname == null || rver == null)
            fetch = false;
          else {
            // verStored is the version loaded in this process; verSaved is the one persisted by
            // setVersionFor in any earlier run.
            String verStored = mLoadedVersions.get(rname);
            String verSaved = getVersionFor(rname);

            // Example for buses.json at version "7": already loaded at "7" here, so nothing
            // happens. Saved "6", so it is fetched and later applied through eventReceived. Saved
            // "7" but not loaded yet in this process, so it is reloaded from the cache via
            // applyModel. A non-numeric version makes parseInt throw and ends the whole loop.
            if (verStored != null && verStored.equals(rver)) {
              // already loaded at this version
              fetch = reload = false;
            } else if (verSaved == null ||
                verSaved.length() == 0 ||
                Integer.parseInt(rver) > Integer.parseInt(verSaved))
              fetch = true;
            else
              fetch = false;
          }
          // These two files are never downloaded, whatever versions are listed for them.
          if (rname != null && (rname.equals("settings.json") ||
              rname.equals("scenes.json"))) {
            fetch = false;
          }
          String url = "json/" + rname;
          if (fetch) { // the server has a later version of the file
            MoCache theCache = new MoCache();
            // Passing this object as the callback routes the finished download to eventReceived
            // and from there to the model's loader.
            theCache.loadToCache(url, true, 0, null, Model.this);
          } else { // reload these rather than wait for updates to come from server
            // Strips the extension so the name matches applyModel's cases, e.g. "model9.json"
            // becomes "model9".
            String aName = StrUtils.stringByDeletingPathExtension(rname);
            // Skips names with no loader and entries already current in this process (reload
            // false).
            if (aName.equals("settings") ||
                aName.equals("cache") ||
                aName.equals("scenes") ||
                aName.equals("classnames") ||
                !reload
                )
              continue;

            applyModel(aName, false);
          }
        }
      } else {
        logger.error("Updates is null");
      }
    } catch (Exception e) {
      logger.error("Failed to parse: " + e.getMessage() + " json > " + pJson + "<");
      e.printStackTrace();
    }
  }

  /**
   * Exact, case-sensitive match, so "True" or "1" give false.
   */
  private boolean getBooleanFrom(String pValue) {
    return pValue.equals("true");
  }

  /**
   * Returns 0 for any value Integer.parseInt rejects, null included.
   */
  private int getIntFrom(String pValue) {
    int rtn = 0;
    Logger logger = new Logger(mClass, "getIntFrom");
    try {
      rtn = Integer.parseInt(pValue);
    } catch (Exception e) {
      logger.error("Parse Exc: " + e.getMessage() + " >" + pValue + "<");
    }
    return rtn;
  }

  /**
   * -1 is the failure marker: blank, null, unparsable and a literal "-1" all return pIfError. For
   * example, ("", 12) gives 12 and ("abc", 4) gives 4.
   */
  private int getIntFrom(String pValue, int pIfError) {
    Logger logger = new Logger(mClass, "getIntFrom");
    int rtn = -1;
    if (pValue != null && pValue.trim().length() > 0) {
      try {
        rtn = Integer.parseInt(pValue);
      } catch (Exception e) {
        logger.error("Parse Exc: " + e.getMessage() + " >" + pValue + "<");
      }
    }
    if (rtn == -1) rtn = pIfError;
    return rtn;
  }


  /**
   * Versions are persisted per file under name + ".ver", e.g. "buses.json.ver", through Common's
   * string store.
   */
  private String getVersionFor(String pName) {
    String key = pName + ".ver";
    return Common.loadStringUsingKey(key);
  }

  private void setVersionFor(String pName, String pVer) {
    String key = pName + ".ver";
    Common.saveStringUsingKey(key, pVer);
  }

  // 0 = both, 1 = text, 2 = icon
  private int getShowType(String show) {
    if (show == null)
      return 0;
    if (show.equals("both"))
      return 0;
    if (show.equals("text"))
      return 1;
    if (show.equals("icon"))
      return 2;
    return 0;
  }

  String prepare(String pUrl, String pFolder, boolean pFetch) {
    String fullname = null;
    Logger logger = new Logger(mClass, "prepare");
    if (pUrl == null) {
      fullname = null;
      logger.info("objectUrl is null");
      return fullname;
    }

    fullname = pUrl;
    boolean isFullUrl = fullname.startsWith("http://") ||
        fullname.startsWith("app://") ||
        fullname.startsWith("https://");
    if (pFolder != null && pFolder.trim().length() > 0 && !isFullUrl) {
      fullname = pFolder + "/" + fullname;
    }

    if (pFetch)
      mCache.loadToCache(fullname, false, 0, fullname, null);

    if (!isFullUrl) {
      StringBuffer url = new StringBuffer();
      // if the server root ends with a '/' we skip adding one
      if (StartActivity.gServerRoot.endsWith("/"))
        url.append(StartActivity.gServerRoot).append(fullname);
      else
        url.append(StartActivity.gServerRoot).append("/").append(fullname);
      fullname = url.toString();
    }
    return fullname;
  }

  /**
   * Builds one Link per enabled element of pJarrobj and adds it to pLinks. Children come from the
   * key "level" + (level + 1), so level1 items look in "level2", parsed by a recursive call. Only
   * top-level links receive pDesc; nested calls pass null.
   */
  private void parseFor(JSONArray pJarrobj, Vector<Link> pLinks, String pFolder,
                        int level, String pDesc) {
    String name, show, url, text, icon, filesize;
    String iconName, nextLevel;
    Logger logger = new Logger(mClass, "parseFor");
    Link link;
    long filesizeVal;
    try {
      for (int i = 0; i < pJarrobj.length(); i++) {
        JSONObject job = pJarrobj.getJSONObject(i);

        String aDis = job.optString("disabled");

        // Skipped unless StrUtils.isEmpty accepts the disabled value or it is exactly "false", so
        // "true" or "yes" both hide the entry.
        boolean ok = StrUtils.isEmpty(aDis) || aDis.equals("false");
        if (!ok) continue;

        name = job.optString("name");
        show = job.optString("show");                        // show

        int showType = getShowType(show);

        url = job.optString("url"); // optional url
        String fullUrl = null;

        if (!StrUtils.isEmpty(url)) {
          // Absolute URL for the item; unlike the icon it is not prefetched.
          fullUrl = prepare(url, pFolder, false);
        }

        String aCal = job.optString("Calendar");
        boolean isCalendar = false;
        if (aCal.equals("true") ) {
          isCalendar = true;
          logger.info("CALENDAR ENABLED");
        }

        text = null;
        iconName = job.optString("icon");   // optional icon

        // always load menu items but not calendar
        if (!isCalendar && iconName != null && !StrUtils.isEmpty(iconName))
          icon = prepare(iconName, pFolder, true);
        else
          icon = null; // ignore if present for a Calendar

        String aLeaf = job.optString("leaf");
        boolean isLeaf = false;

        if (aLeaf.equals("true") ) {
          isLeaf = true;
        }

        String tmpS;
        // url and iconName become folder-relative paths, kept alongside the absolute fullUrl and
        // icon; both forms are passed to the Link.
        if (pFolder != null && pFolder.trim().length() > 0) {
          tmpS = pFolder.trim();
          tmpS += "/" + url;
          url = tmpS;

          tmpS = pFolder.trim();
          tmpS += "/" + iconName;
          iconName = tmpS;
        }

        filesizeVal = 0;
        filesize = job.optString("filesize");   // optional filesize
        if (!StrUtils.isEmpty(filesize)) {      // if there is a filesize
          try {
            filesizeVal = Long.parseLong(filesize);      // parse it to a long
          } catch (Exception e) {
            logger.error("filesize parse Exc: " + e.getMessage());    // report exceptions
          }
        }

        // Stays 0 when absent or unparsable.
        int userTypes = 0;
        String aValue = job.optString("usertypes");
        if (!StrUtils.isEmpty(aValue)) {
          try {
            userTypes = Integer.parseInt(aValue);
          } catch (Exception e) {
            logger.error("Usertypes parse Exc: " + e.getMessage());
          }
        }

        nextLevel = "level" + (level + 1);
        JSONArray jarr = job.optJSONArray(nextLevel);

        link = new Link(name, icon, fullUrl, text, showType,
            filesizeVal, iconName, url, userTypes, pDesc);

        if (isLeaf)
          link.setLeaf(true);
        if (isCalendar)
          link.setCalendar(true);

        String optionalText = job.optString("text");
        if (optionalText != null && optionalText.trim().length() > 0) {
          link.setText(optionalText.trim());
        }

        // A null list marks an item with no nested level.
        Vector<Link> links = null;
        if (jarr != null) {
          links = new Vector<Link>();
          parseFor(jarr, links, pFolder, level + 1, null);
        }
        link.setLinks(links);

        pLinks.addElement(link);
      }
    } catch (Exception jex) {
      logger.error("Exc: " + jex.getMessage());
      jex.printStackTrace();
    }
  }

  /**
   * Reads the file cache first, and records its version under the last path component, e.g.
   * "json/buses.json" becomes "buses.json", the form used in the updates list. Returns the parsed
   * version, or 0 if the file is missing or the version does not parse. A missing Version is
   * stored as an empty string, which applyUpdates treats as no saved version and so fetches again.
   */
  int loadFrom(String fname, Vector<Link> pLinks) {
    Logger logger = new Logger(mClass, "loadFrom");

    String name = fname;
    String json = mCache.getFileAsString(name, SearchOrder.CHECKCACHEFIRST);

    int ver = 0;
    JSONObject jobj;
    if (json == null) {
      logger.error("Failed to load JSON for >" + name + "<");
      return 0;
    }

    try {

      jobj = new JSONObject(json);
      // fetch the version
      String sver = jobj.optString("Version");
      String desc = jobj.optString("desc");
      // if we havent a desc, try caps
      if (desc == null || desc.trim().length() == 0)
        desc = jobj.optString("Desc");
      if (sver != null) {
        name = StrUtils.lastPathComponent(name);
        setVersionFor(name, sver);
        mLoadedVersions.put(name, sver);
        try {
          ver = Integer.parseInt(sver);
        } catch (Exception e) {
          logger.error("Int Parse exc: " + e.getMessage());
        }
      }

      String folder = jobj.optString("folder");
      JSONArray jarr = jobj.optJSONArray("level1");
      if (jarr != null) {
        parseFor(jarr, pLinks, folder, 1, desc);
      } else
        logger.warn("no level1 in " + fname);
    } catch (Exception jex) {
      logger.error(fname + " Exc: " + jex.getMessage());
    }

    return ver;
  }

  /**
   * Same parsing as loadFrom, but takes the JSON text directly and records the version under the
   * caller's key, with no "Desc" fallback. Returns 0 for a null string.
   */
  int loadFromString(String pJson, String pVersionKey, Vector<Link> pLinks) {
    Logger logger = new Logger(mClass, "loadFromString");
    logger.info("JSON >" + pJson + "<");

    int ver = 0;
    JSONObject jobj;
    if (pJson == null) {
      logger.error("JSON is empty");
      return 0;
    }

    try {

      jobj = new JSONObject(pJson);
      // fetch the version
      String sver = jobj.optString("Version");
      String desc = jobj.optString("desc");

      logger.info(" === load " + pVersionKey + " Version " + sver + " Desc >" + desc + "<");

      if (sver != null) {
        setVersionFor(pVersionKey, sver);
        mLoadedVersions.put(pVersionKey, sver);
        try {
          ver = Integer.parseInt(sver);
        } catch (Exception e) {
          logger.error("Int Parse exc: " + e.getMessage());
        }
      }

      String folder = jobj.optString("folder");
      JSONArray jarr = jobj.optJSONArray("level1");
      if (jarr != null) {
        parseFor(jarr, pLinks, folder, 1, desc);
      } else
        logger.warn("no level1 in json");
    } catch (Exception jex) {
      logger.error("Exc: " + jex.getMessage());
    }

    return ver;
  }

  private void loadAboutUs() {
    Logger logger = new Logger("Model", "loadModel1-AboutUs");
    // Slot 0 of gLoadModel gates this loader; unlike the others it logs an error when disabled.
    if (!StartActivity.gLoadModel[0]) {
      logger.error("!!!! Model disabled " + 0);
      return;
    }

    Vector<Link> links = new Vector<Link>();
    mModel1Version = loadFrom("json/aboutus.json", links);
    StartActivity.gAboutUs = links;
  }

  /**
   * Replaces gDynamicModel with the links parsed from result and returns their version, which is
   * also kept in mDynamicVersion.
   */
  int loadDynamicModel(String result, String valueFrom) {
    Logger logger = new Logger("Model", "loadDynamicModel");
    Vector<Link> links = new Vector<Link>();
    mDynamicVersion = loadFromString(result, valueFrom, links);
    StartActivity.gDynamicModel = links;
    logger.info("Key >" + valueFrom + "< return version " + mDynamicVersion);
    return mDynamicVersion;
  }

  /**
   * No gLoadModel check, so this model is loaded on every call, including from the constructor.
   */
  private void loadModel8() {
    Logger logger = new Logger("Model", "loadModel8");
    Vector<Link> links = new Vector<Link>();
    mModel8Version = loadFrom("json/model8.json", links);
    StartActivity.gModel8 = links;
  }

  private void loadModel9() {
    // gLoadModel slots 8 to 11 gate model9 to model12; slot 7 is not consulted by any loader here.
    if (!StartActivity.gLoadModel[8]) {
      return;
    }
    Vector<Link> links = new Vector<Link>();
    mModel9Version = loadFrom("json/model9.json", links);
    StartActivity.gModel9 = links;
  }

  private void loadModel10() {
    if (!StartActivity.gLoadModel[9]) {
      return;
    }
    Vector<Link> links = new Vector<Link>();
    mModel10Version = loadFrom("json/model10.json", links);
    StartActivity.gModel10 = links;
  }

  private void loadModel11() {
    if (!StartActivity.gLoadModel[10]) {
      return;
    }
    Vector<Link> links = new Vector<Link>();
    mModel11Version = loadFrom("json/model11.json", links);
    StartActivity.gModel11 = links;
  }

  private void loadModel12() {
    if (!StartActivity.gLoadModel[11]) {
      return;
    }
    Vector<Link> links = new Vector<Link>();
    mModel12Version = loadFrom("json/model12.json", links);
    StartActivity.gModel12 = links;
  }


  private void loadBuses() {
    // gLoadModel slot 4 is set by a menu item of type ITEM1 + 4.
    if (!StartActivity.gLoadModel[4]) {
      return;
    }
    Vector<Link> links = new Vector<Link>();
    mModel5Version = loadFrom("json/buses.json", links);
    StartActivity.gBuses = links;
  }

  private void loadStudentChoices() {
    if (!StartActivity.gLoadModel[1]) {
      return;
    }
    Vector<Link> links = new Vector<Link>();
    mModel2Version = loadFrom("json/studentchoices.json", links);
    StartActivity.gStudentChoices = links;
  }

  private void loadPublications() {
    if (!StartActivity.gLoadModel[3]) {
      return;
    }
    Vector<Link> links = new Vector<Link>();
    mModel4Version = loadFrom("json/publications.json", links);
    StartActivity.gPublications = links;
  }

  private void loadNewsletter() {
    if (!StartActivity.gLoadModel[2]) {
      return;
    }
    Vector<Link> links = new Vector<Link>();
    mModel3Version = loadFrom("json/newsletters.json", links);
    StartActivity.gNewsletter = links;
  }

  private void loadSupportLinks() {
    if (!StartActivity.gLoadModel[5]) {
      return;
    }
    Vector<Link> links = new Vector<Link>();
    mModel6Version = loadFrom("json/supportlinks.json", links);
    StartActivity.gSupportlinks = links;
  }

  private void loadPrayers() {
    if (!StartActivity.gLoadModel[6]) {
      return;
    }
    Vector<Link> links = new Vector<Link>();
    // The prayers version is kept in both mModel7Version and mPrayersVersion.
    mModel7Version = mPrayersVersion = loadFrom("json/prayers.json", links);
    StartActivity.gPrayers = links;
  }


  @Override
  public void eventReceived(int pProgress, String pReference, String pExtra) {
    Logger logger = new Logger(mClass, "eventRcv");

    if (pReference == null) {
      logger.error("Reference is null, pProgress " + pProgress);
      return;
    }

    // Only completion (progress 100) is acted on; other progress values are ignored.
    if (pProgress == 100) {

      // the model name follows the last '-' in the reference
      int dash = pReference.lastIndexOf('-');

      if (dash != -1) {
        // For a reference ending "-model9.json", the text after the last dash is "model9.json",
        // which becomes "model9" and is sent to applyModel.
        String fileName = pReference.substring(dash + 1);
        String modelName = StrUtils.stringByDeletingPathExtension(fileName);
        applyModel(modelName, true);
      } else
        logger.warn("Unexpected reference format >" + pReference + "<");
    }
  }
}
