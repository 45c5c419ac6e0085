/*
 * Front screen shown at start, built from the profile settings held as static fields in
 * StartActivity. When gFrontScreenType is 0 it shows the welcome texts over a looping slideshow of
 * up to five cached images; any other value shows a badge layout with sized and coloured welcome
 * texts. The Continue handler either finishes this screen, freeing the slideshow and its cached
 * bitmaps, when a user type is already set, or opens ProfileViewActivity. Settings are reloaded in
 * both onCreate and onContinue, so values changed elsewhere take effect.
 */
package com.dratavel.edu;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dratavel.dratavel.R;
import com.dratavel.lib.cache.CacheUtils;
import com.dratavel.lib.cache.MoCache;
import com.dratavel.lib.diag.Logger;

public class FrontViewActivity extends Activity implements DialogInterface.OnCancelListener {

  private static final String mClass = "FVA";

  /**
   * Only set in the image layout; it stays null for the badge layout, so onResume and onContinue
   * skip it there.
   */
  AnimationDrawable mAnim;

  private int mBackPressedCount = 0;
  /**
   * Shared cache instance; bitmaps loaded here stay in its memory cache until onContinue clears
   * them.
   */
  private MoCache mCache = MoCache.getInstance();
  /**
   * Frames are kept as fields so onContinue can drop the references together with the animation.
   */
  BitmapDrawable mFrame1 = null;
  BitmapDrawable mFrame2 = null;
  BitmapDrawable mFrame3 = null;
  BitmapDrawable mFrame4 = null;
  BitmapDrawable mFrame5 = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    requestWindowFeature(Window.FEATURE_NO_TITLE);

    Logger logger = new Logger(mClass, "onCreate");

    // Storage checks only log; the screen is built either way.
    if (!CacheUtils.isExternalStorageWritable()) {
      logger.error("No writable external storage");
    }
    if (!CacheUtils.isExternalStorageReadable()) {
      logger.error("No readable external storage");
    }

    StartActivity.loadProfileSettings();

    DisplayMetrics dm = getResources().getDisplayMetrics();
    // Square size for the slideshow, 80% of the screen width; on a 1080-pixel-wide screen that is
    // 864 by 864.
    int visibleSize = (int)(dm.widthPixels * 0.8);

    if (StartActivity.gFrontScreenType == 0) {

      logger.info("Front Images Screen Type");
      setContentView(R.layout.frontview);
      ImageView iv = findViewById(R.id.photoimageview);

      RelativeLayout frontRL = findViewById(R.id.frontRL);
      if (frontRL != null) {
        frontRL.setBackgroundColor(StartActivity.gFrontBackgroundColour);
      }
      TextView tv = findViewById(R.id.welcome2);
      if (tv != null) {
        tv.setTextColor(StartActivity.gFrontWelcome2TextColour);
        tv.setText(StartActivity.gAppWelcome2);
        // Opaque white behind welcome2 and welcome3 keeps them readable over the images.
        tv.setBackgroundColor(0xFFFFFFFF);
      }
      tv = findViewById(R.id.welcome3);
      if (tv != null) {
        tv.setTextColor(StartActivity.gFrontWelcome3TextColour);
        tv.setText(StartActivity.gAppWelcome3);
        tv.setBackgroundColor(0xFFFFFFFF);
      }
      tv = findViewById(R.id.welcome4);
      if (tv != null) {
        tv.setTextColor(StartActivity.gFrontWelcome4TextColour);
        tv.setText(StartActivity.gAppWelcome4);
      }
      Button b = findViewById(R.id.button);
      if (b != null) {
        b.setTextColor(StartActivity.gFrontContinueTextColour);
        b.setBackgroundColor(StartActivity.gNavBarColour);
      }

      if (iv != null) {
        iv.setMinimumHeight(visibleSize);
        iv.setMinimumWidth(visibleSize);
      }

      // Background
      try {

        mFrame1 = null;
        mFrame2 = null;
        mFrame3 = null;
        mFrame4 = null;
        mFrame5 = null;

        // Each image is loaded synchronously on the UI thread at the square size; a null result
        // just leaves that frame out.
        Bitmap obFrame1 = mCache.syncGetBitmap(StartActivity.gFrontImage1, visibleSize, visibleSize, 3);
        if (obFrame1 != null) {
          logger.error("Failed to open bitmap");
          mFrame1 = new BitmapDrawable(getResources(), obFrame1);
        }
        else {
          logger.error("Failed to open bitmap >" + StartActivity.gFrontImage1 + "<");
        }
        Bitmap obFrame2 = mCache.syncGetBitmap(StartActivity.gFrontImage2, visibleSize, visibleSize, 3);
        if (obFrame2 != null) {
          mFrame2 = new BitmapDrawable(getResources(), obFrame2);
        }

        Bitmap obFrame3 = mCache.syncGetBitmap(StartActivity.gFrontImage3, visibleSize, visibleSize, 3);
        if (obFrame3 != null) {
          mFrame3 = new BitmapDrawable(getResources(), obFrame3);
        }

        Bitmap obFrame4 = mCache.syncGetBitmap(StartActivity.gFrontImage4, visibleSize, visibleSize, 3);
        if (obFrame4 != null) {
          mFrame4 = new BitmapDrawable(getResources(), obFrame4);
        }

        Bitmap obFrame5 = mCache.syncGetBitmap(StartActivity.gFrontImage5, visibleSize, visibleSize, 3);
        if (obFrame5 != null) {
          mFrame5 = new BitmapDrawable(getResources(), obFrame5);
        }

        // Missing frames are skipped rather than replaced, so with three images loaded the loop
        // shows three frames of 4 seconds each, a 12-second cycle.
        mAnim = new AnimationDrawable();
        if (mFrame1 != null) {
          mAnim.addFrame(mFrame1, 4000);
        }
        else {
          logger.warn("Frame1 is null");
        }
        if (mFrame2 != null) {
          mAnim.addFrame(mFrame2, 4000);
        }
        else {
          logger.warn("Frame2 is null");
        }
        if (mFrame3 != null) {
          mAnim.addFrame(mFrame3, 4000);
        }
        else {
          logger.warn("Frame3 is null");
        }
        if (mFrame4 != null) {
          mAnim.addFrame(mFrame4, 4000);
        }
        if (mFrame5 != null) {
          mAnim.addFrame(mFrame5, 4000);
        }
        // No fades and not one-shot, so frames cut directly and the loop repeats until stopped.
        mAnim.setEnterFadeDuration(0);
        mAnim.setExitFadeDuration(0);
        mAnim.setOneShot(false);

        iv.setBackgroundDrawable(mAnim);

        // Start is delayed by one frame length, so the first image is held 4 seconds before the
        // animation begins; onResume may start it sooner.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
          public void run() {
            if (mAnim != null) {
              mAnim.start();
            }
          }
        }, 4000);

      } // try to load images
      catch (Exception e) {
        // Any failure while loading leaves the layout without a slideshow, but the screen still
        // opens.
        logger.error("Exc: " + e.getLocalizedMessage());
      }

    } // front type 0 - images

    else {

      logger.info("Badge Screen Type");

      setContentView(R.layout.badgeview);

      RelativeLayout badgeLL = findViewById(R.id.badgeLL);
      if (badgeLL != null) {
        badgeLL.setBackgroundColor(StartActivity.gFrontBackgroundColour);
      }

      TextView tv = findViewById(R.id.welcome);
      // Text and background are set only when the welcome string exists; size and colour are
      // applied in the next block either way, so the layout's default text also gets the
      // configured style.
      if (tv != null && StartActivity.gAppWelcome != null) {
        tv.setText(StartActivity.gAppWelcome);
        // Sizes are 16 plus a per-line offset from settings, so an offset of 4 gives 20. This
        // overload uses scaled pixels, while welcome2 sets dip explicitly.
        tv.setTextSize(16 + StartActivity.gFrontWelcome1FontSize);
        tv.setBackgroundColor(StartActivity.gFrontBackgroundColour);
        tv.setTextColor(StartActivity.gFrontWelcome1TextColour);
        StartActivity.setDefaultBoldFont(tv);
      }
      if (tv != null) {
        tv.setTextSize(16 + StartActivity.gFrontWelcome1FontSize);
        tv.setTextColor(StartActivity.gFrontWelcome1TextColour);
      }


      tv = findViewById(R.id.welcome2);
      if (tv != null && StartActivity.gAppWelcome2 != null) {
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16+StartActivity.gFrontWelcome2FontSize);
        tv.setBackgroundColor(StartActivity.gFrontBackgroundColour);
        tv.setTextColor(StartActivity.gFrontWelcome2TextColour);
        tv.setText(StartActivity.gAppWelcome2);
        StartActivity.setDefaultFont(tv);
      }
      if (tv != null) {
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16+StartActivity.gFrontWelcome2FontSize);
        tv.setTextColor(StartActivity.gFrontWelcome2TextColour);
      }

      tv = findViewById(R.id.welcome3);
      if (tv != null && StartActivity.gAppWelcome3 != null) {
        tv.setText(StartActivity.gAppWelcome3);
        tv.setTextSize(16+StartActivity.gFrontWelcome3FontSize);
        tv.setBackgroundColor(StartActivity.gFrontBackgroundColour);
        tv.setTextColor(StartActivity.gFrontWelcome3TextColour);
        StartActivity.setDefaultFont(tv);
      }
      if (tv != null) {
        tv.setTextSize(16+StartActivity.gFrontWelcome3FontSize);
        tv.setTextColor(StartActivity.gFrontWelcome3TextColour);
      }

      tv = findViewById(R.id.welcome4);
      if (tv != null && StartActivity.gAppWelcome4 != null) {
        tv.setText(StartActivity.gAppWelcome4);
        tv.setTextSize(16+StartActivity.gFrontWelcome4FontSize);
        tv.setBackgroundColor(StartActivity.gFrontBackgroundColour);
        tv.setTextColor(StartActivity.gFrontWelcome4TextColour);
        StartActivity.setDefaultFont(tv);
      }
      if (tv != null) {
        tv.setTextSize(16+StartActivity.gFrontWelcome4FontSize);
        tv.setTextColor(StartActivity.gFrontWelcome4TextColour);
      }

      Button b = findViewById(R.id.button);

      if (b != null) {
        b.setTextColor(StartActivity.gFrontContinueTextColour);
        // The button's background in badgeview must be a GradientDrawable for this cast to
        // succeed; only its fill colour changes, so the shape is kept.
        GradientDrawable drawable = (GradientDrawable) b.getBackground();
        drawable.setColor(StartActivity.gFrontContinueBackgroundColour);
      }

    } // front view type 1 - badge

  } // onCreate

  /**
   * Click handler for the Continue button; profile settings are reloaded first so the check below
   * sees the latest user type.
   */
  public void onContinue(View v) {

    Logger logger = new Logger(mClass, "onContinue");

    StartActivity.loadProfileSettings();

    // A nonzero gUserTypes counts as a profile already chosen.
    if (StartActivity.gUserTypes != 0) {

      logger.info("Profile already set - Change to menu");

      // The animation is stopped and dropped before the cached images are cleared, so no running
      // frame still refers to them.
      if (mAnim != null) {
        mAnim.stop();
        mAnim = null;
      }
      mFrame1 = null;
      mFrame2 = null;
      mFrame3 = null;
      mFrame4 = null;
      mFrame5 = null;

      mCache.clearMemoryCacheOf(StartActivity.gFrontImage1);
      mCache.clearMemoryCacheOf(StartActivity.gFrontImage2);
      mCache.clearMemoryCacheOf(StartActivity.gFrontImage3);
      mCache.clearMemoryCacheOf(StartActivity.gFrontImage4);
      mCache.clearMemoryCacheOf(StartActivity.gFrontImage5);

      finish();
    }
    else {

      // CLEAR_TOP brings an existing ProfileViewActivity to the top and closes activities above
      // it; this screen is not finished on this path.
      Intent i = new Intent();
      i.setClass(this, ProfileViewActivity.class);
      i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(i);;
    }

  } // onContinue clicked

  @Override
  public void onBackPressed() {
    // Back closes this screen directly.
    finish();
  }

  @Override
  public void onResume() {
    super.onResume();
    this.mBackPressedCount = 0;
    // Restarts the slideshow each time the screen returns; skipped for the badge layout, where
    // mAnim is null.
    if (this.mAnim != null) {
      this.mAnim.start();
    }
  }

  @Override
  public void onCancel(DialogInterface pDlg) {
    (new Logger(mClass, "onCancel")).error("Cancel called");
    // Cancelling a dialog tied to this activity tells StartActivity its work is finished before
    // the screen closes.
    StartActivity.workFinished();
    finish();
  }

}
