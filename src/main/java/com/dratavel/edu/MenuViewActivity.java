/*
 * Runs the app's main menu screen: a grid of up to nine configured buttons plus a notification
 * panel that pages through cached push messages. onCreate picks a layout from StartActivity's
 * static settings, sizes the cells from the display width, requests messages, and fills the panel
 * and the buttons. onResume registers a broadcast receiver, rebuilds the buttons and redraws the
 * panel, and onPause unregisters the receiver. The shown message is mCurrentEntry, kept in step
 * with the CacheUtils current entry; swipes, arrows and deletion move it while skipping entries
 * with status 2. Button taps, options-menu items and REST or download callbacks launch other
 * activities or dialogs.
 */
package com.dratavel.edu;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.legacy.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;
import com.artifex.mupdf.MuPDFActivity;
import com.dratavel.dratavel.R;
import com.dratavel.lib.cache.CacheUtils;
import com.dratavel.lib.cache.MoCache;
import com.dratavel.lib.data.Data;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.restapi.NetworkController;
import com.dratavel.lib.restapi.UrlConstants;
import com.dratavel.lib.utils.StrUtils;
import com.dratavel.lib.utils.Utils;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.json.JSONObject;

public class MenuViewActivity extends AppCompatActivity
        implements DialogInterface.OnCancelListener,
        Callback,
        View.OnTouchListener, NetworkController.ResultListener,
        com.dratavel.lib.restapi.Callback {

    /**
     * Pull-to-refresh container; null when the chosen layout has none, so each use checks it
     * first.
     */
    private SwipeRefreshLayout mSRL;
    private GestureDetector gestureDetector;
    /**
     * Tag passed to every Logger and prefixed to REST request labels.
     */
    private static final String mClass="MVA";
    private MoCache mCache=MoCache.getInstance();
    /**
     * Tint for the arrows, icons and timestamp, and the colour of the notification title; both are
     * set in onCreate from the push tint settings and fall back to black.
     */
    private int mTBColour, mTitleColour;
    /**
     * Number stored by makeACall so that onRequestPermissionsResult can still dial it after the
     * permission prompt.
     */
    private String mPhoneNumber;
    /**
     * Button cell size in pixels, set in onCreate from the display width and overridden in
     * addButtons when a menu border is configured.
     */
    private int mCellWidth, mCellHeight;
    private int mBorderWidth;
    /**
     * Long side of a double-width button, in pixels.
     */
    private int mDoubleCellSize;
    /**
     * Counts back presses since the last onResume, for the press-twice-to-exit rule in
     * onBackPressed.
     */
    private int mBackPressedCount = 0;
    /**
     * Largest width given to the toolbar SearchView, in pixels.
     */
    private final int mMaxSearchWidth = 440;
    DisplayMetrics mMetrics;
    /**
     * Position of the shown entry and the count reported by CacheUtils, both written by
     * showNotification; together they decide which arrows are active.
     */
    int mCurrentNotification;
    int mNonDeletedNotifications;
    /**
     * Notification now shown, keyed by a long; null when nothing is displayed. It is set to match
     * the CacheUtils current entry whenever it moves.
     */
    Map.Entry<Long, Notification> mCurrentEntry;
    /**
     * Target and caption of the URL button and the id of the calendar button, recorded by
     * addButton; if several items of one type exist, the one processed last is used by every
     * button of that type.
     */
    private String mUrl;
    private String mUrlTitle;
    private String mCalId;
    /**
     * When true, the next onStop leaves communications open; onStop clears it again.
     */
    private boolean mChangingView;
    /**
     * Grid cursor that addButton uses to place buttons in two columns; addButtons resets it to
     * zero before each layout pass.
     */
    int mCol = 0;
    int mRow = 0;

    // GestureListener handles left/right swipes
    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Minimum horizontal travel in pixels and minimum speed in pixels per second before a
         * fling counts as a swipe.
         */
        private static final int SWIPE_DISTANCE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        /**
         * Returning true claims the gesture, so the detector goes on to report the fling.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            float diffY = e2.getY() - e1.getY();
            float diffX = e2.getX() - e1.getX();
            // Only mostly horizontal swipes count: dx -150, dy 20 and vx -800 pass and, being
            // negative, go to onSwipeLeft; dx 80 is too short and the method returns false.
            if (Math.abs(diffX) > Math.abs(diffY) && Math.abs(diffX) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityX)
                    > SWIPE_VELOCITY_THRESHOLD) {
                if (diffX > 0) {
                    // Left to Right Swipe
                    onSwipeRight();
                } else {
                    // Right to Left Swipe
                    onSwipeLeft();
                }
                result = true;
            }
            return result;
        }
    }
    /**
     * A leftward swipe shows the older neighbour, the same as the left arrow.
     */
    public void onSwipeLeft() {
        showPreviousNotification();
    }

    /**
     * Arrow click handlers that take a View: the left arrow goes to the older entry and the right
     * arrow to the newer one, matching the swipes.
     */
    public void onClickLeft(View v) {
        showPreviousNotification();
    }

    public void onClickRight(View v) {
        showNextNotification();
    }

    /**
     * A rightward swipe shows the newer neighbour, the same as the right arrow.
     */
    public void onSwipeRight() {
        showNextNotification();
    }

    /**
     * Feeds touches on the notification panel to the gesture detector; its result tells the panel
     * whether the event was consumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Maps grid slots 0 to 8 to their button view ids; any other slot logs an error and yields -1,
     * which addButton treats as having no view.
     */
    private int getMenuRID(int item) {
        Logger logger =new Logger(mClass,"getMenuRID");

        int rID=-1;
        switch (item) {
            case 0: rID=R.id.menu_button0; break;
            case 1: rID=R.id.menu_button1; break;
            case 2: rID=R.id.menu_button2; break;
            case 3: rID=R.id.menu_button3; break;
            case 4: rID=R.id.menu_button4; break;
            case 5: rID=R.id.menu_button5; break;
            case 6: rID=R.id.menu_button6; break;
            case 7: rID=R.id.menu_button7; break;
            case 8: rID=R.id.menu_button8; break;
            default:
                logger.error("Unexpected index " + item);
                break;
        }
        return rID;
    }

    /**
     * Lays out the menu by walking gNoOfMenuItems entries of gMoMenuItems, with slot i receiving
     * button id i. It needs mMetrics, which onCreate sets before the first call.
     */
    private void addButtons() {

        Logger logger = new Logger(mClass, "addButtons");
        mRow=0;mCol=0;
        mBorderWidth=0;
        // A configured border switches to a plain half-width grid: a 1080 px screen with border
        // width 2 gives 540 px cells, 1080 px doubles and a border of 6.
        if (StartActivity.gMenuBorderWidth>0) {
            mCellWidth = mMetrics.widthPixels / 2;
            mCellHeight = mCellWidth;
            mDoubleCellSize = mMetrics.widthPixels;
            mBorderWidth=3*StartActivity.gMenuBorderWidth;
        }

        MoMenuItem menuItem;
        if (StartActivity.gMoMenuItems == null) {
            logger.error("Null Menu buttons");
            return;
        } else {

            int rotatedIndex=0;
            int rotatedID;
            for (int i = 0; i < StartActivity.gNoOfMenuItems; i++) {
                // With reordering on, the list is read starting at gFirstMenuItem and wraps
                // around; otherwise it is read in list order.
                if (StartActivity.gAllowMenuReorg) {
                    rotatedID = getRotatedFor(rotatedIndex);
                } else {
                    rotatedID = rotatedIndex;
                }

                menuItem = StartActivity.gMoMenuItems.get(rotatedID);
                // Slots past 8 get id -1, so their items still record URL or calendar data but get
                // no button.
                addButton(menuItem,getMenuRID(i));

                rotatedIndex++;
            }
        }
    }

    /**
     * Fills one button view from a menu item and returns it, or returns null when the item has no
     * icon name or the view id is not found. Besides styling the button, it advances the mCol/mRow
     * grid cursor and records the URL and calendar targets that handleClick uses later.
     */
    private MoButtonView addButton(MoMenuItem item, int rID) {

        Logger logger =new Logger(mClass,"addButton");

        String iconName = item.getIconName();
        // Items without an icon return before any state changes, so their URL or calendar data is
        // not recorded and the cursor does not move.
        if (iconName == null || iconName.trim().length() == 0) {
            return null;
        }

        // The caption comes from a string resource named after the title when one exists, and from
        // the title itself otherwise.
        String caption = getStringResourceByName(item.getTitle());
        if (caption==null) {
            caption = item.getTitle();
        }

        int itemType = item.getItemType();
        // Copied to a final local so the click listener below can capture it.
        final int fItemType = itemType;

        switch (itemType) {
            case MoMenuItem.URL:
                mUrlTitle = caption;
                mUrl = item.getUrl();
                break;
            case MoMenuItem.GCAL:
                mCalId = item.getUrl();
                break;
            default:
                break;
        }

        MoButtonView mb = null;
        if (rID != -1) {
            mb = findViewById(rID);
            if (mb == null) {
                logger.error("Button is null for " + item.getTitle());
                return null;
            }

            // Style 1 draws cell borders: every button gets a top border when the push panel is in
            // the first row; otherwise only buttons placed while the cursor is on row 1 get one.
            if (StartActivity.gAppStyle == 1) {
                if (StartActivity.gShowPushPanelFirstRow) {
                    mb.showTopBorder();
                } else {
                    if (mRow==1) {
                        mb.showTopBorder();
                    }
                }
            }

            // A single button in the left column gets a right border, which draws the divider
            // between the two columns.
            if (StartActivity.gAppStyle == 1 && mCol==0 && item.isDouble() == false) {
                mb.showRightBorder();
            }

            // Style 1 fill buttons
            if (StartActivity.gAppStyle == 1 && item.isFillButton()) {
                mb.fillButton();
            }

            if (StartActivity.gAppStyle == 1) {
                if (!StartActivity.gShowPushPanelFirstRow) {
                    mb.showBottomBorder();
                }
            }

            // Picks a colour variant by prefixing the file name: with gColourSettings 1,
            // icons/home.png becomes icons/Orangehome.png. Other settings leave the path
            // unchanged, and so does a name without a slash.
            int iconIndex = iconName.lastIndexOf('/');
            if (iconIndex!=-1) {
                String fileName = iconName.substring(iconIndex+1);
                String folder = iconName.substring(0,iconIndex);
                String colourName = "";
                switch (StartActivity.gColourSettings) {
                    case 1: colourName="Orange";break;
                    case 2: colourName="Purple"; break;
                }
                iconName = folder + "/" + colourName + fileName;
            }
            // Loads the icon synchronously from the cache, scaled to the cell size.
            final Bitmap bitmap = mCache.syncGetBitmap(iconName, mCellWidth, mCellHeight, -1);

            if (mb != null) {

                // Cursor trace for single, single, double: the first is placed LEFT at column 0,
                // the second RIGHT at column 1 and wraps to row 1, and the double moves the cursor
                // to row 2. A double that follows a lone left button resets the column and
                // advances the row in the same way.
                if (item.isDouble()) {
                    mRow++;
                    mCol=0;
                    mb.setSize(mCellWidth, mDoubleCellSize, mBorderWidth, MoButtonView.ButType.BUT_DOUBLE);
                } else {
                    MoButtonView.ButType alignment = (mCol==1?MoButtonView.ButType.BUT_RIGHT:MoButtonView.ButType.BUT_LEFT);
                    mb.setSize(mCellHeight, mCellWidth, mBorderWidth, alignment);
                    mCol++;
                    if (mCol==2) {
                        mRow++;
                        mCol=0;
                    }
                }

                mb.setTextColour(StartActivity.gMenuButtonTextColour);
                mb.setBorderColour(StartActivity.gMenuButtonBorderColour);
                mb.setImageBitmap(bitmap);
                mb.setCaption(caption);
                mb.setVisibility(View.VISIBLE);

                if (StartActivity.gAppStyle==1) {
                    mb.setBackgroundColor(StartActivity.gMenuButtonBGColour);
                } else {
                    // Styles other than 1 and 3 recolour the existing background, which must be a
                    // GradientDrawable for this cast to succeed; the stroke uses the fill colour
                    // so the edge matches the fill.
                    if (StartActivity.gAppStyle!=3) {
                        GradientDrawable background = (GradientDrawable) mb.getBackground();
                        int colour = StartActivity.gMenuButtonBGColour;
                        background.setColor(colour);
                        background.setStroke(1, colour);
                    }
                }
                mb.setClickable(true);

                // The listener captures the item type and caption; URL and calendar buttons read
                // the shared mUrl, mUrlTitle and mCalId fields at click time.
                final String fCaption = caption;
                mb.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        handleClick(fItemType, fCaption);
                    }
                });
            }
        }
        return mb;
    }

    /**
     * Dispatches a button tap by item type. ITEM1 to ITEM12 open ChoicesActivity with the matching
     * static link list, type 5 opens the search dialog, and unknown types do nothing.
     */
    void handleClick(int itemType, String caption) {
        Logger logger =new Logger(mClass,"handleClick");

        switch (itemType) {
            case MoMenuItem.CONTACTUS:contactUsView();break;
            case 5:searchPrompt();break;
            case MoMenuItem.ITEM1: choiceView(caption,StartActivity.gAboutUs);break;
            case MoMenuItem.ITEM2:choiceView(caption,StartActivity.gStudentChoices);break;
            case MoMenuItem.ITEM3:choiceView(caption,StartActivity.gNewsletter);break;
            case MoMenuItem.ITEM4:choiceView(caption,StartActivity.gPublications);break;
            case MoMenuItem.ITEM5:choiceView(caption,StartActivity.gBuses);break;
            case MoMenuItem.ITEM6:choiceView(caption,StartActivity.gSupportlinks);break;
            case MoMenuItem.ITEM7:choiceView(caption,StartActivity.gPrayers);break;
            case MoMenuItem.ITEM8:choiceView(caption,StartActivity.gModel8);break;
            case MoMenuItem.ITEM9:choiceView(caption,StartActivity.gModel9);break;
            case MoMenuItem.ITEM10:choiceView(caption,StartActivity.gModel10);break;
            case MoMenuItem.ITEM11:choiceView(caption,StartActivity.gModel11);break;
            case MoMenuItem.ITEM12:choiceView(caption,StartActivity.gModel12);break;
            case MoMenuItem.GCAL:gCalView(mCalId);break;
            case MoMenuItem.URL: webView(mUrl, mUrlTitle); break;
            case MoMenuItem.FAMILYDOCS: familyDocsView();break;
            default:break;
        }
    }

    /**
     * Shifts a list index by gFirstMenuItem and wraps once: with 9 items and a first item of 3,
     * index 7 becomes 10 and then 1. A negative first item means no rotation. The result stays in
     * range only while gFirstMenuItem is below the item count.
     */
    private int getRotatedFor(int rotatedIndex) {

        int numberOfMenuItems = StartActivity.gNoOfMenuItems;
        if (StartActivity.gFirstMenuItem < 0) {
            return rotatedIndex;
        }
        rotatedIndex += StartActivity.gFirstMenuItem;

        if (rotatedIndex > numberOfMenuItems-1) {
            rotatedIndex -= numberOfMenuItems;
        }
        return rotatedIndex;
    }

    /**
     * Checks that the calendar id has non-blank text after its first '='. For example, cal=abc
     * passes silently, while cal= or abc log a warning and return. A null id throws at indexOf.
     */
    private void gCalView(String id) {
        Logger logger =new Logger(mClass,"gCalView");

        int i = id.indexOf('=');
        if (i != -1) {
            String cid = id.substring(i+1);
            if (cid==null||cid.trim().length()<=0) {
                logger.warn("empty gcal id");
                return;
            }
        } else {
            logger.warn("missing or incorrect format gcal id >" + id + "<");
            return;
        }
    }

    /**
     * Looks up a string resource whose name is the text with spaces and the character with code
     * 8217 removed, so About Us becomes AboutUs. It returns the resource text, or the input when
     * no such resource exists or reading it fails.
     */
    private String getStringResourceByName(String aString)
    {
        Logger logger = new Logger(mClass, "getStringResourceByName");

        String packageName = getPackageName();

        String resourceName = StrUtils.stripChar(aString, ' ');
        resourceName = StrUtils.stripChar(resourceName, (char)8217);

        // getIdentifier returns 0 when no resource matches the name.
        int resId = getResources().getIdentifier(resourceName, "string", packageName);
        if (resId == 0) {
            return aString;
        } else {
            try {

                return getString(resId);
            } catch (Exception e) {
                logger.error("Exc: " + e.getMessage() + " resId " + resId + " return >" + aString + "<");
                return aString;
            }
        }
    }

    /**
     * Pull-to-refresh handler: it checks model currency, empties the cached notifications, asks
     * the REST API for messages and reloads the panel from the cache. When a GET_MSGS result
     * arrives, onRestapiResult reloads the panel again. The spinner is stopped here, not when the
     * request ends.
     */
    private void modelRefresh() {
        Logger logger = new Logger(mClass, "modelRefresh");

        Model.getInstance().checkCurrency(false);

        CacheUtils.deleteNotifications();
        if (StartActivity.gRestapi == null) {
            logger.error("RestAPI is not initialised");
        } else {
            StartActivity.gRestapi.getMsgs (mClass+".modelRefresh",this);
        }
        loadNotifications("MVA.ModelRefresh");
        if (mSRL != null) {
            mSRL.setRefreshing(false);
        }
    }

    /**
     * Styles the status bar and toolbar with the nav-bar colours and wires the toolbar's
     * navigation icon to the contact view. Both onCreate and onResume call it, so it runs once per
     * resume as well as at creation.
     */
    private void setNavBar() {
        Logger logger =new Logger(mClass,"setNavBar");
        // Colour the status bar on newer APIs
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            final Window window = getWindow();
            if (window != null) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(StartActivity.gNavBarColour);
            }
        }

        Toolbar toolbar = findViewById(R.id.pv_toolbar);

        if (toolbar != null) {

            StartActivity.applyFontForToolbarTitle(toolbar,StartActivity.gLato);

            // In search-bar mode the title is blanked and hidden, leaving the toolbar to the
            // search action view.
            if (!StartActivity.gUseSearchBar) {
                toolbar.setTitle(getStringResourceByName(StartActivity.gAppFullName));
            } else {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayShowTitleEnabled(false);
                toolbar.setTitle("");
                toolbar.setSubtitle("");
            }



            toolbar.setBackgroundColor(StartActivity.gNavBarColour);
            toolbar.setTitleTextColor(StartActivity.gNavBarTextColour);

            if (toolbar != null) {
                StartActivity.applyFontForToolbarTitle(toolbar, StartActivity.gLato);
            } else {
                logger.warn("UNABLE To retrieve toolbar for >" + StartActivity.gAppShortName + "<");
            }

            // The toolbar is installed as the action bar in both modes; that lets
            // onCreateOptionsMenu and the home-as-up indicator apply to it.
            setSupportActionBar(toolbar);

            if (getSupportActionBar() != null) {

            if (StartActivity.gShowContactUsInNavBar) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
                // A navigation click opens contacts, either as the model-8 link list or as the
                // contact dialog. The listener is set even when the up arrow is not enabled.
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (StartActivity.gUseModel8Contacts) {
                            choiceView(getString(R.string.contactus), StartActivity.gModel8);
                        } else {
                            contactUsView();
                        }
                    }
                });
            }
        }
    }

    /**
     * Builds the screen once; the layout depends on gAppStyle, gShowPushPanelFirstRow and
     * gFamilyButNoOfCols. The steps run in this order because the later ones look up views in the
     * chosen layout, and addButtons needs mMetrics and the cell sizes that are computed just
     * before it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger logger = new Logger(mClass, "onCreate");
        super.onCreate(savedInstanceState);

        // Choose the layout for the app style
        if (StartActivity.gAppStyle == 0) {
            if (StartActivity.gShowPushPanelFirstRow) {
                logger.info("Show 2Col, PN 1st mv_style0_pn1st");
                setContentView(R.layout.mv_style0_pn1st);
            } else {
                if (StartActivity.gFamilyButNoOfCols==2) {
                    logger.info("Show mv_style0_fd");
                    setContentView(R.layout.mv_style0_fd);
                } else {
                    logger.info("Show menuview");
                    setContentView(R.layout.menuview);
                }
            }
        } else if (StartActivity.gAppStyle == 1) {
            if (StartActivity.gShowPushPanelFirstRow) {
                if (StartActivity.gFamilyButNoOfCols==2) {
                    logger.info("Show mv_style1_pn1st_fd");
                    setContentView(R.layout.mv_style1_pn1st_fd);
                } else {
                    logger.info("Show mv_style1_pn1st");
                    setContentView(R.layout.mv_style1_pn1st);
                }
            } else {
                if (StartActivity.gFamilyButNoOfCols==2) {
                    logger.info("Show mv_style1_fd");
                    setContentView(R.layout.mv_style1_fd);
                } else {
                    logger.info("Show mv_style1");
                    setContentView(R.layout.mv_style1);
                }
            }
        } else if (StartActivity.gAppStyle == 2) {
            logger.info("Show mv_style2");
            setContentView(R.layout.mv_style2);
        } else if (StartActivity.gAppStyle == 3) {
            logger.info("Show mv_style3");
            setContentView(R.layout.mv_style3);
            // Style 3 forces the separator line on by changing the shared static setting, which
            // the check below then reads.
            StartActivity.gShowPushPanelTBLine = true;
        } else {
            logger.error("Unexpected AppStyle " + StartActivity.gAppStyle);
        }

        if (StartActivity.gEnablePushTinting) {
            // A value of -1 means no tint is configured, so black is used.
            if (StartActivity.gPushTintColour != -1) {
                mTBColour = StartActivity.gPushTintColour;
            } else {
                mTBColour = Color.BLACK;
            }
            if (StartActivity.gPushTitleColour != -1) {
                mTitleColour = StartActivity.gPushTitleColour;
            } else {
                mTitleColour = Color.BLACK;
            }

        } else {
            mTBColour = Color.BLACK;
            mTitleColour = Color.BLACK;
        }

        if (!StartActivity.gShowPushPanelTBLine) {
            View notificationsTBLine = this.findViewById(R.id.pn_sepline);
            if (notificationsTBLine!=null) {
                notificationsTBLine.setVisibility(View.INVISIBLE);
            } else {
                logger.warn("unable to find TB Line");
            }
        } else {
            View notificationsTBLine = this.findViewById(R.id.pn_sepline);
            if (notificationsTBLine != null) {
                notificationsTBLine.setVisibility(View.VISIBLE);
                notificationsTBLine.setBackgroundColor(Color.LTGRAY);
            } else {
                logger.warn("unable to find TB Line");
            }
        }
        setNavBar();

        this.mSRL = findViewById(R.id.swipeContainer);
        if (mSRL != null) {
            this.mSRL.setMotionEventSplittingEnabled(true);
            this.mSRL.setNestedScrollingEnabled(true);
            // Pulling down reruns modelRefresh.
            this.mSRL.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    logger.info("ONREFRESH");
                    modelRefresh();
                }
            });
            // Scheme colors for animation
            mSRL.setColorSchemeResources(
                    android.R.color.holo_blue_bright,
                    android.R.color.holo_green_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_red_light
            );
        } else {
            logger.error("Unable to retrieve SwipeToRefresh control");
        }

        RelativeLayout mainView = findViewById(R.id.menuview_rl);
        if (mainView != null) {
            mainView.setBackgroundColor(StartActivity.gMenuScreenBGColour);
        }
        if (StartActivity.gAppStyle == 1) {
            GridLayout gridLayout = findViewById(R.id.menu_gridlayout);
            if (gridLayout != null) {
                gridLayout.setBackgroundColor(StartActivity.gMenuScreenBGColour);
            }
        }

        this.mMetrics = getApplicationContext().getResources().getDisplayMetrics();
        int widthPixels = this.mMetrics.widthPixels;
        // Padding of 10 dp, converted to pixels. For a 1080 px screen at density 3 the padding is
        // 30. Styles 0 and 3 then give 495 px cells and 1020 px doubles. Style 2 gives cells (1080
        // - 8) / 3 = 357 px wide and 428 px high, with 1076 px doubles. Other styles give 540 px
        // cells and 1080 px doubles.
        int paddingWidth = (int) (mMetrics.density * 10);
        if (StartActivity.gAppStyle == 0) {
            mCellWidth = (widthPixels - 3 * paddingWidth) / 2;
            mCellHeight = mCellWidth;
            mDoubleCellSize = widthPixels - 2 * paddingWidth;
        } else if (StartActivity.gAppStyle == 3) {
            mCellWidth = (widthPixels - 3 * paddingWidth) / 2;
            mCellHeight = mCellWidth;
            mDoubleCellSize = widthPixels - 2 * paddingWidth;
        } else if (StartActivity.gAppStyle == 2) {
            mCellWidth = (widthPixels - 2 * 4) / 3;
            mCellHeight = (int) (mCellWidth * 1.2);
            mDoubleCellSize = widthPixels - 2 * 2;
        } else {
            mCellWidth = widthPixels / 2;
            mCellHeight = mCellWidth;
            mDoubleCellSize = widthPixels;
        }


        logger.info("AppStyle " + StartActivity.gAppStyle +
                " CellSize " + mCellWidth +
                " doubleCellSize " + mDoubleCellSize +
                "");



        // The detector must exist before the panel's touch listener is set, because onTouch uses
        // it; the notification panel must be in every layout, or this line throws.
        this.gestureDetector = new GestureDetector(MenuViewActivity.this.getApplicationContext(), new GestureListener());
        findViewById(R.id.notification_panel).setOnTouchListener(this);



        // The cached notifications are shown next; a GET_MSGS result in onRestapiResult reloads
        // them.
        if (StartActivity.gRestapi!=null) {
            StartActivity.gRestapi.getMsgs(mClass + ".onCreate", this);
        } else {
            logger.error("StartActivity.gRestapi is null");
        }

        loadNotifications("onCreate");

        addButtons();

        // Sets the arrows from the counters, which stay at 0 when the cache held no notifications.
        showHideArrows();

    }

    /**
     * Reloads the cache, selects the newest entry not marked deleted, then draws it through
     * showNotification.
     */
    void loadNotifications(String reason) {
        Logger logger = new Logger(mClass, "loadNotifications");

        // Both counters are reset first, so the arrows show nothing to page through when no entry
        // is chosen.
        mNonDeletedNotifications = 0;
        mCurrentNotification = 0;
        CacheUtils.loadNotifications("MVA.loadNotifications");

        RelativeLayout panel = findViewById(R.id.notification_panel);
        mMetrics = getApplicationContext().getResources().getDisplayMetrics();
        // The panel height is 70% of the screen width and is applied only above 250 px; a 1080 px
        // width gives 756.
        int space = (int)(mMetrics.widthPixels * 0.7);
        if (panel != null && space > 250) {
            panel.getLayoutParams().height = space;
        }
        // An empty cache leaves the panel as it was, with only the counters reset.
        if (CacheUtils.getNotificationCount() != 0) {
            // Starts from the highest key and walks to lower keys past entries with status 2
            // (deleted); if every entry is deleted, the walk ends at null.
            mCurrentEntry = CacheUtils.getNotificationLastEntry();
            if (mCurrentEntry != null) {
                if (mCurrentEntry.getValue().getStatus() == 2) {
                    Map.Entry<Long, Notification> entry = mCurrentEntry;
                    while (entry != null && entry.getValue().getStatus() == 2) {
                        entry = CacheUtils.getNotificationLowerEntry(entry.getKey());
                    }
                    mCurrentEntry = entry;
                }
            }
            // Shows an entry only if the walk found a live one; otherwise the counters stay at 0
            // and only the arrows are refreshed.
            if (mCurrentEntry != null && mCurrentEntry.getValue().getStatus() != 2) {

                // The cache's current entry is set before showNotification, which reads it back.
                CacheUtils.setNotificationCurrentEntry(mCurrentEntry, "MV.loadNotifications");
                showNotification();
            } else {
                logger.error("No non-deleted notifications to show");
                mNonDeletedNotifications = 0;
                mCurrentNotification = 0;
                showHideArrows();
            }
        }
    }

    /**
     * Sets both arrows from mCurrentNotification and mNonDeletedNotifications. The left arrow is
     * active while the position is below count - 1, and the right arrow while it is above 0. At
     * position 0 of 3, left is active and right inactive; at 1 of 1, both are inactive. Under push
     * style 2 an inactive arrow shows an inactive image; otherwise it is hidden.
     */
    private void showHideArrows() {

        Logger logger = new Logger(mClass, "showHideArrows");

        // Show left arrow
        ImageView left = findViewById(R.id.pv_leftArrow);
        if (left != null && mCurrentNotification < (mNonDeletedNotifications - 1)) {

            if (StartActivity.gUsePushStyle2) {
                left.setImageResource(R.drawable.pnleftactive);
                if (StartActivity.gEnablePushTinting) {
                    left.setColorFilter(mTBColour);
                } else {
                    left.setColorFilter(null);
                }
            }
            left.setVisibility(View.VISIBLE);

        } else if (left != null) {
            if (StartActivity.gUsePushStyle2) {
                left.setImageResource(R.drawable.pnleftinactive);
                left.setVisibility(View.VISIBLE);
                left.setColorFilter(null);
            } else {
                left.setVisibility(View.INVISIBLE);
            }
        } else {
            logger.error("leftArrow is null");
        }

        // Show right arrow
        ImageView right = findViewById(R.id.pv_rightArrow);
        if (right != null && mCurrentNotification > 0) {

            if (StartActivity.gUsePushStyle2) {
                right.setImageResource(R.drawable.pnrightactive);
                if (StartActivity.gEnablePushTinting) {
                    right.setColorFilter(mTBColour);
                }
            }
            right.setVisibility(View.VISIBLE);

        } else if (right != null) {
            if (StartActivity.gUsePushStyle2) {
                right.setImageResource(R.drawable.pnrightinactive);
                right.setVisibility(View.VISIBLE);
                right.setColorFilter(null);
            } else {
                right.setVisibility(View.INVISIBLE);
            }

        } else {
            logger.error("rightArrow is null");
        }
    }

    /**
     * Draws mCurrentEntry's notification into the panel and refreshes the position, the count and
     * the arrows. The position is computed from mCurrentEntry before the entry is reread from
     * CacheUtils, so callers set the cache's current entry first. With no entry, the panel shows
     * the no-notifications title, hides the delete button and timestamp, and clears the message.
     */
    private void showNotification() {
        Logger logger = new Logger(mClass, "showNotification");

        mCurrentNotification = CacheUtils.getNotificationPosition(mCurrentEntry);
        mNonDeletedNotifications = CacheUtils.getNotificationCount();
        if (mNonDeletedNotifications != 0) {
            mCurrentEntry = CacheUtils.getNotificationCurrentEntry();
        } else {
            mCurrentEntry = null;
        }

        TextView titleView = findViewById(R.id.pv_notificationtitle);
        if (titleView != null) {
            StartActivity.setDefaultBoldFont(titleView);
            titleView.setTextColor(mTitleColour);
        } else {
            logger.error("Unable to retrieve title for notification panel");
        }


        ScrollableWebView messageView = findViewById(R.id.pv_notificationtextwv);
        if (messageView == null) {
            logger.error("Style has missing field for pv_notificationtextwv");
        } else {
            messageView.setCallBack(this);
            messageView.setVerticalScrollBarEnabled(true);
            if (android.os.Build.VERSION.SDK_INT >=Build.VERSION_CODES.M) {
                // On API 23 and up, pull-to-refresh is turned off once the message has scrolled
                // more than 10 px, so scrolling back up inside the message does not trigger a
                // refresh. Near the top it is turned on again.
                messageView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                    @Override
                    public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                            if (oldScrollY > 10) {
                                if (mSRL != null) {
                                    mSRL.setEnabled(false);
                                } else {
                                    logger.error("disable, mSRL is null");
                                }
                            } else {
                                if (mSRL != null) {
                                    mSRL.setEnabled(true);
                                } else {
                                    logger.error("enable, mSRL is null");
                                }
                            }
                    }
                });
            }
        }

        TextView timeStampV = findViewById(R.id.pv_notificationtimestamp);
        if (timeStampV != null) {
            StartActivity.setDefaultFont(timeStampV);
        }

        showHideArrows();

        Notification notification = null;

        if (mCurrentEntry != null) {
            notification = mCurrentEntry.getValue();
        }

        ImageView deleteB = findViewById(R.id.pv_deletenotification);

        ImageView attachment = findViewById(R.id.pv_attachment);
        if (attachment != null) {
            // The attachment icon shows only when the link URL is non-empty; showAttachment opens
            // the link.
            if (notification != null && notification.getLinkUrl() != null && notification.getLinkUrl().length() > 0) {
                attachment.setVisibility(View.VISIBLE);
                if (StartActivity.gEnablePushTinting) {
                    attachment.setColorFilter(mTBColour);
                }
            } else {
                attachment.setVisibility(View.INVISIBLE);
            }
        } else {
            logger.warn("Unable to retrieve attachment object");
        }
        if (notification != null) {
            if (titleView != null) titleView.setVisibility(View.VISIBLE);
            if (timeStampV != null) timeStampV.setVisibility(View.VISIBLE);

            if (deleteB != null) {
                deleteB.setVisibility(View.VISIBLE);
                if (StartActivity.gEnablePushTinting) {
                    deleteB.setColorFilter(mTBColour);
                }
            }
        } else {
            logger.warn("Notification is null");
        }
        String text = "";
        if (notification != null) {
            if (titleView != null) {
                titleView.setText(notification.getTitle());
            } else {
                logger.error("Title not retrieved");
            }
        } else {
            if (titleView != null) {
                titleView.setText(R.string.NoNotifications);
            } else {
                logger.error("Title not retrieved");
            }
            if (deleteB != null) deleteB.setVisibility(View.GONE);
        }
        if (notification != null) {
            text = notification.getMessage();
            // Escaped quotes are stripped before the text is loaded as HTML.
            text = StrUtils.stripEscapedQuotes(text);
        }

        if (notification != null && messageView != null) {
            // With a null base URL the message loads as inline HTML in UTF-8.
            messageView.loadDataWithBaseURL(null, text, "text/html; charset=utf-8", "UTF-8", null);
        } else if (messageView != null) {
            messageView.loadDataWithBaseURL(null, "", "text/html; charset=utf-8", "UTF-8", null);
        } else {
            logger.error("Notification is null");
        }

        if (notification != null && timeStampV != null) {
            timeStampV.setText(notification.getDate() + "\n" + notification.getTime());
            timeStampV.setTextColor(mTBColour);
        } else if (timeStampV != null) {
            timeStampV.setVisibility(View.GONE);
        }

    }

    /**
     * Moves to the next newer entry that is not deleted; at the newest it stays put and logs a
     * warning.
     */
    private void showNextNotification() {
        Logger logger = new Logger(mClass, "showNextNotification");

        Map.Entry<Long, Notification> entry = mCurrentEntry;
        Map.Entry<Long,Notification> candidate=entry;
        // The loop always steps at least once, so the current entry is not picked again; a null
        // mCurrentEntry leaves the candidate null, and nothing changes.
        do {
            if (candidate != null) {
                candidate = CacheUtils.getNotificationHigherEntry(candidate.getKey());
            }
        } while (candidate != null && candidate.getValue().getStatus() == 2);

        if (candidate != null) {
            entry = candidate;
            mCurrentEntry = entry;
            CacheUtils.setNotificationCurrentEntry(mCurrentEntry, "MV.showNext");
            showNotification();
        } else {
            logger.warn("Failed to retrieve PreviousEntry");
        }
    }

    /**
     * Moves to the next older entry that is not deleted; at the oldest it stays put.
     */
    private void showPreviousNotification() {
        Logger logger = new Logger(mClass, "showPrevNotification");

        Map.Entry<Long, Notification> entry = mCurrentEntry;
        Map.Entry<Long,Notification> candidate=entry;
        // The same walk, toward lower keys; a warning is logged when the walk runs out of entries.
        do {
            if (candidate != null) {
                candidate = CacheUtils.getNotificationLowerEntry(candidate.getKey());
            }
            if (candidate==null) {
                logger.warn("null entry");
            }
        } while (candidate != null && candidate.getValue().getStatus() == 2);


        if (candidate != null) {
            entry = candidate;
            mCurrentEntry = entry;
            CacheUtils.setNotificationCurrentEntry(mCurrentEntry, "MV.showPrev");
            showNotification();
        } else {
            logger.warn("Failed to retrieve NextEntry");
        }

    }

    /**
     * Opens the full push view, but only when a notification is shown.
     */
    public void onExpand(View v) {
        Logger logger = new Logger(mClass, "onExpand");
        if (mCurrentEntry == null) {
            logger.warn("Nothing to expand");
            return;
        }

        Notification notification = mCurrentEntry.getValue();

        pushView();
    }

    /**
     * Downloads the shown notification's linked file through the cache, and the result comes back
     * in eventReceived. If StartActivity.working returns false, a loading toast shows instead.
     * Expects mCurrentEntry to be non-null.
     */
    public void showAttachment(View v) {
        Logger logger = new Logger(mClass, "showAttachment");

        Notification notification = mCurrentEntry.getValue();

        AlertDialog.Builder ald = new AlertDialog.Builder(this);

        String title = notification.getTitle();
        String message = notification.getMessage();
        String date = notification.getDate();
        String time = notification.getTime();

        String finalText = message + "\n\n(Sent: " + date + " " + time + ")";

        String linkURL = notification.getLinkUrl();

        if (linkURL != null && linkURL.length() > 0) {
            // CacheUtils expands the link into the full key that the cache requests.
            String fullURL = CacheUtils.getFullyQualifiedKey(linkURL);
            if (StartActivity.working(MenuViewActivity.this, "expandNotification", this)) {
                // The cache is published in StartActivity.gCache for the request; on a completion
                // code, eventReceived clears it.
                StartActivity.gCache = mCache;
                if (!StartActivity.gCache.requestFile(fullURL, MenuViewActivity.this, 4000000L, title)) {
                    logger.warn("Network coverage lost, failed to retrieve >" + linkURL + "<");
                    Toast.makeText(getApplicationContext(), getString(R.string.nonetwork), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.loading), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Uses the configured privacy-policy address when it is not blank, and a built-in one
     * otherwise; ChoicesActivity opens it as a filename.
     */
    private void showPrivacyPolicy() {
        Logger logger =new Logger(mClass,"showPrivacyPolicy");

        AlertDialog.Builder ald = new AlertDialog.Builder(this);
        String title = "Manage your Privacy";
        String url = "http://www.schoolapp.example/privacypolicy.pdf";

        if (StartActivity.gPrivacyPolicy != null && StartActivity.gPrivacyPolicy.trim().length() > 0) {
            url = StartActivity.gPrivacyPolicy;
        }

        choiceView(title,url);
    }

    /**
     * Marks the shown notification deleted (status 2) and saves. It then moves to the nearest
     * older live entry, or else the nearest newer one, or else redraws with whatever the cache
     * reports as current.
     */
    public void onDelete(View v) {
        Logger logger = new Logger(mClass, "onDelete");

        if (mCurrentEntry == null) {
            logger.info("Nothing to delete");
            return;
        }
        Notification notification = mCurrentEntry.getValue();

        // Status 2 marks the notification as deleted
        notification.setStatus(2);
        // Saved before moving on, so the deletion persists even if no other entry is found.
        CacheUtils.saveNotifications("MV.onDelete");

        Map.Entry<Long, Notification> nextEntry = mCurrentEntry;
        do {
            // Steps before testing, so the entry just deleted is skipped.
            nextEntry = CacheUtils.getNotificationLowerEntry(nextEntry.getKey());
        } while (nextEntry != null && nextEntry.getValue().getStatus() == 2);

        if (nextEntry != null) {

            mCurrentEntry = nextEntry;
            CacheUtils.setNotificationCurrentEntry(mCurrentEntry, "MV.onDelete");
            showNotification();

        } else {

            nextEntry = mCurrentEntry;
            do {
                nextEntry = CacheUtils.getNotificationHigherEntry(nextEntry.getKey());
            } while (nextEntry != null && nextEntry.getValue().getStatus() == 2);

            if (nextEntry != null) {
                mCurrentEntry = nextEntry;
                CacheUtils.setNotificationCurrentEntry(mCurrentEntry, "MV.onDelete");
                showNotification();
            } else {
                logger.warn("No more notifications to show");
                showNotification();
            }
        }
    }

    /**
     * Parallel lists of labels and values for the about screen, where row i pairs key i with value
     * i. They are static and are rebuilt by each getAboutData call.
     */
    static ArrayList<String> mAboutKeys, mAboutValues;
    private void addAbout(String key, String value) {

        mAboutKeys.add(key);
        mAboutValues.add(value);
    }

    /**
     * Fills the about lists with app, device, locale, support and model-version rows, separated by
     * rows of dashes. An exception while gathering the values, such as a missing package or a null
     * school code, is logged and leaves the lists empty.
     */
    private void getAboutData() {

        Logger logger = new Logger(mClass, "getAboutData");

        mAboutKeys = new ArrayList<String>();
        mAboutValues = new ArrayList<String>();

        String appVersion;
        int versionNumber;
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            versionNumber = pInfo.versionCode;
            appVersion = pInfo.versionName;

            String phoneId = Data.getString("phoneid");

            String appSerialNo = "";
            // The serial joins a fixed prefix, the phone id and a number computed from the version
            // code; it stays empty when there is no phone id.
            if (phoneId != null)
                appSerialNo = "9922-" + phoneId + "-" + (versionNumber * 3 + 37);

            String language, country;
            language = Locale.getDefault().getLanguage();
            country = Locale.getDefault().getCountry();
            String domainName = "schoolapp.example";
            // Certain school codes switch the support email and the website to another domain.
            if (StartActivity.gSchoolCode.equals("nexia")||StartActivity.gSchoolCode.startsWith("harbourview")||StartActivity.gSchoolCode.startsWith("b-")) {
                domainName = "publisher.example";
            }

            String diag1, diag2, diag3, diag4;
            // Each diagnostic row lists the versions of four model parts, and the last row adds
            // one more.
            diag1 = "D " + Model.mDefaultsVersion + " C " + Model.mProfileVersion +
                    " P " + Model.mPrayersVersion + " A " + Model.mAssistanceVersion;

            diag2 = "M1 " + Model.mModel1Version + " M2 " + Model.mModel2Version +
                    " M3 " + Model.mModel3Version + " M4 " + Model.mModel4Version;

            diag3 = "M5 " + Model.mModel5Version + " M6 " + Model.mModel6Version +
                    " M7 " + Model.mModel7Version + " M8 " + Model.mModel8Version;

            diag4 = "M9 " + Model.mModel9Version + " M10 " + Model.mModel10Version +
                    " M11 " + Model.mModel11Version + " M12 " + Model.mModel12Version +
                    " AB " + Model.mSrcSettingsVersion;


            addAbout("App Name:", StartActivity.gAppFullName);
            addAbout("App Version:", appVersion);
            addAbout("App Serial No:", appSerialNo);

            addAbout("----", "");
            addAbout("Model:", android.os.Build.MODEL);
            addAbout("OS Name:", "Android");
            addAbout("OS Version:", System.getProperty("os.version"));

            addAbout("----", "");
            addAbout("Language:", language);
            addAbout("Country:", country);

            addAbout("----", "");
            addAbout("Support Email", "support@" + domainName);
            addAbout("Support Phone", "+44 20 7946 0000");

            addAbout("Website", "www." + domainName);


            addAbout("----", "");
            addAbout("Diag1", diag1);
            addAbout("Diag2", diag2);
            addAbout("Diag3", diag3);
            addAbout("Diag4", diag4);
            addAbout("Builds",versionNumber + "," + StartActivity.gUpdateBuild);
        } catch (Exception e) {
            logger.warn("Exc: " + e.getMessage());
        }

    }

    /**
     * Starts the profile switch by requesting T2 categories; the GET_CATS result in
     * onRestapiResult then opens ProfileViewActivity.
     */
    private void showProfileScreen() {

        // Request the T2 categories; the result switches to the profile screen.

        Logger logger =new Logger(mClass," showProfileScreen");

        logger.info("Called");
        Intent forceProfile = new Intent();

        logger.info("Request T2 Categories");
        if (StartActivity.gRestapi!=null) {
            StartActivity.gRestapi.getCats (mClass + ".onRestart",this);
        } else {
            logger.error("StartActivity.gRestapi is null");
        }
    }

    private void changeToProfileScreen() {
        Logger logger =new Logger(mClass,"changeToProfileScreen");

        logger.info("Called");

        Intent toProfile = new Intent();
        toProfile.setClass(MenuViewActivity.this, ProfileViewActivity.class);
        // If ProfileViewActivity is already in the task, CLEAR_TOP closes the activities above it
        // instead of stacking a new copy.
        toProfile.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(toProfile);
    }

    /**
     * Routes toolbar menu items. Handled items return true; others log a warning and fall through
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger logger = new Logger(mClass, "OnOptionsItemsSelected");
        logger.info("Clicked");
        int id = item.getItemId();

        switch (id) {

            case R.id.menucontact:
                if (StartActivity.gUseModel8Contacts) {
                    choiceView(getString(R.string.contactus), StartActivity.gModel8);
                } else {
                    contactUsView();
                }
                return true;

            case R.id.menuabout:
                // The lists must be filled before they are copied into the intent as the keys and
                // values extras.
                getAboutData();
                Intent intent = new Intent();
                intent.setClass(this, InfoActivity.class);
                intent.putExtra("title", getString(R.string.AboutApp));
                intent.putStringArrayListExtra("keys", mAboutKeys);
                intent.putStringArrayListExtra("values", mAboutValues);
                startActivity(intent);
                return true;

            case R.id.menuprivacy:
                privacyView();
                return true;

            case R.id.menuversion:
                startActivity(new Intent(this, VersionViewActivity.class));
                return true;

            case R.id.menuprofile:
                logger.info("Menu Profile pressed");
                showProfileScreen();
                return true;

            // The locked-profile item sends the same category request, so it also ends in
            // changeToProfileScreen.
            case R.id.menuprofilelocked:
                logger.info("Request T2 Categories for Locked profiles");
                if (StartActivity.gRestapi == null) {
                    logger.error("RestAPI is not initialised");
                } else {
                    StartActivity.gRestapi.getCats (mClass + ".onRestart",this);
                }
                return true;

            default:
                logger.warn("Unhandled Menu option: " + id);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a menu dialog whose only button cancels it.
     */
    public void onMenuClick(View v) {
        Logger logger = new Logger(mClass, "onMenuClick");

        AlertDialog.Builder ald = new AlertDialog.Builder(this);

        String build = "";
        try {
            String phoneId = Data.getString("phoneid");
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            build = "Build version: " + pInfo.versionName + " (" + phoneId + ")";

        } catch (Exception e) {
            logger.warn("Exc: " + e.getMessage());
        }

        ald.setTitle(R.string.menu).setCancelable(true).setNegativeButton(R.string.negative, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alert = ald.create();

        alert.show();
    }

    /**
     * With front screen type 2 this is the root screen: the first back press shows an exit hint
     * and a second one finishes, and onResume resets the count. Other types go to
     * FrontViewActivity instead of closing.
     */
    @Override
    public void onBackPressed() {
        if (StartActivity.gFrontScreenType == 2) {

            mBackPressedCount += 1;
            if (mBackPressedCount == 1) {
                Toast.makeText(this, this.getString(R.string.str_exit), Toast.LENGTH_SHORT).show();
            } else {
                this.finish();
            }
        } else {
            frontView();
        }
    }


    public void onBackClick(View v) {
        Logger logger = new Logger(mClass, "onBackClick");


        this.finish();
    }

    /**
     * Cancel listener passed to StartActivity.working; a cancel ends the pending work and closes
     * this screen.
     */
    public void onCancel(DialogInterface dialog) {
        StartActivity.workFinished();
        finish();
    }

    /**
     * Inflates one of three menu resources, tints the icons with the nav-bar text colour and sets
     * the home-as-up icon. It uses the settings icon when the logo is on the left, a phone icon in
     * contact mode, and a left arrow otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger logger =new Logger(mClass,"onCreateOptionsMenu");

        MenuInflater inflater = getMenuInflater();

        boolean useT2Categories = StartActivity.gUseT2Categories;

        if (StartActivity.gShowContactUsInNavBar) {
            inflater.inflate(R.menu.preferences_contacts, menu);
        } else {
            if (StartActivity.gShowLogoOnLeft) {
                inflater.inflate(R.menu.preferences_withlogo, menu);
            } else {
                inflater.inflate(R.menu.preferences, menu);
            }
        }
        MenuTint.on(menu)
                .setMenuItemIconColor(StartActivity.gNavBarTextColour)
                .setMenuItemIconAlpha(204)
                .apply(this);

        try {
            // Drops the alpha byte from the ARGB hex string: 0xFF336699 gives ff336699 and then
            // #336699. This relies on eight hex digits, which means an alpha of at least 0x10.
            // Failures such as a null drawable or action bar are caught and logged.
            String hexColor = "#" + Integer.toHexString(StartActivity.gNavBarTextColour).substring(2);
            Drawable ldrawable = ContextCompat.getDrawable(Utils.getContext(), R.drawable.nui_leftarrow);
            Drawable phone = ContextCompat.getDrawable(Utils.getContext(), R.drawable.ic_local_phone_black_24dp);
            Drawable settings = ContextCompat.getDrawable(Utils.getContext(), R.drawable.navicon);
            int color = Color.parseColor(hexColor);
            if (StartActivity.gShowLogoOnLeft) {
                phone.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                getSupportActionBar().setHomeAsUpIndicator(settings);
            } else {
                if (StartActivity.gShowContactUsInNavBar) {
                    phone.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                    getSupportActionBar().setHomeAsUpIndicator(phone);
                } else {
                    ldrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                    getSupportActionBar().setHomeAsUpIndicator(ldrawable);
                }
            }
        } catch (Exception e) {
            logger.error("Exc; " + e.getMessage());
        }


        // The send item is visible only when sending is enabled.
        MenuItem notificationsItem = menu.findItem(R.id.menunotify);
        if (notificationsItem != null) {
            if (StartActivity.gSendEnabled) {
                notificationsItem.setVisible(true);
            } else {
                notificationsItem.setVisible(false);
            }
        } else {
            logger.error("Not notifyMenuItem");
        }

        // In search-bar mode the search view starts expanded and not iconified;
        // onPrepareOptionsMenu attaches the query listener.
        MenuItem searchItem = menu.findItem(R.id.mv_search);
        if (searchItem != null) {
            if (!StartActivity.gUseSearchBar) {
                searchItem.setVisible(false);
            } else {
                SearchView searchView = (SearchView) searchItem.getActionView();
                if (searchView != null) {
                    if (!StartActivity.gUseSearchBar) {
                        searchView.setVisibility(View.INVISIBLE);
                    } else {
                        searchView.setIconifiedByDefault(false);
                        searchItem.expandActionView();
                        searchView.setMaxWidth(mMaxSearchWidth);

                    }
                } else {
                    logger.warn("SearchView is null");
                }
            }
        } else {
            logger.warn("SearchViewMenuItem is null");
        }


        return true;
    }

    /**
     * Each time the menu is prepared, it reapplies the search settings and installs a fresh query
     * listener.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        Logger logger = new Logger(mClass, "onPrepareOptionsMenu");

        MenuItem searchItem = menu.findItem(R.id.mv_search);
        if (searchItem != null) {
            final SearchView searchView = (SearchView) searchItem.getActionView();
            if (searchView != null) {

                if (!StartActivity.gUseSearchBar) {
                    searchView.setVisibility(View.INVISIBLE);
                } else {


                    searchView.setIconifiedByDefault(false);
                    searchItem.expandActionView();
                    searchView.setMaxWidth(mMaxSearchWidth);
                    searchView.setQueryHint(StartActivity.gSearchHintText);
                    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextSubmit(String query) {
                            // A submit runs the search, then clears the query and the focus so the
                            // field is ready for the next search.
                            doSearch(query);
                            searchView.setQuery("", false);
                            searchView.clearFocus();
                            return true; // handled by activity
                        }

                        @Override
                        public boolean onQueryTextChange(String newText) {
                            if (newText == null) {
                                logger.warn("newText is nULL");
                            }
                            // Throws a NullPointerException when newText is null, after logging.
                            // Clearing the query hides the keyboard.
                            if (newText.trim().length() == 0) {
                                searchView.clearFocus();
                                closeKeyboard();
                            }
                            return true; // handled by activity
                        }
                    });
                }
            } else {
                logger.error("SearchView is null");
            }
        }
        return true;
    }

    /**
     * Hides the soft keyboard of the focused view; when nothing has focus, there is nothing to
     * hide.
     */
    private void closeKeyboard() {
        Logger logger =new Logger(mClass,"closeKeyBoard");

        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View focus = getCurrentFocus();
        if (focus != null) {
            inputMethodManager.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        Logger logger = new Logger(mClass, "onTrimMemory");

        try {

            Runtime runtime = Runtime.getRuntime();
            long freeMemory = runtime.freeMemory();
            long totalMemory = runtime.totalMemory();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a file path or URI in MuPDFActivity with a VIEW action.
     */
    private void showAsPdf(String filename) {
        Logger logger = new Logger(mClass, "showAsPdf");

        Uri uri = Uri.parse(filename);

        Intent intent = new Intent();
        intent.setClass(MenuViewActivity.this, MuPDFActivity.class);

        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);

        startActivity(intent);
    }

    /**
     * Callback for the message view and for cache downloads. A DoubleTap reference opens the push
     * view. A code above 99 clears gCache, ends the work and opens the reference as a PDF. A
     * negative code ends the work and shows a not-available toast. Codes 0 to 99 are ignored.
     */
    @Override
    public void eventReceived(int code, String reference, String filename) {
        Logger logger = new Logger(mClass, "eventReceived");

        if (reference.equals("DoubleTap")) {
            pushView();
            return;
        } else if (code > 99) {
            StartActivity.gCache = null;
            StartActivity.workFinished();
            try {
                showAsPdf(reference);
            } catch (Exception e) {
                logger.error("Exc: " + e.getMessage() + " file >" + reference + "<");
                e.printStackTrace();
                StartActivity.workFinished();
            }
        } else if (code < 0) {
            StartActivity.workFinished();
            logger.warn("Failed to retrieve " + reference + " completeness " + code);
            Toast.makeText(this, this.getString(R.string.notavailable), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Recreates an activity, restarting its intent without animation on platforms
     * that lack {@link Activity#recreate()}.
     *
     * @param activity the activity to recreate
     */
    public static void recreateActivityCompat(final Activity activity) {
        // recreate is available from Honeycomb on. Below that, the intent is restarted with both
        // transitions set to none, so the swap is not animated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            activity.recreate();
        } else {
            final Intent intent = activity.getIntent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            activity.finish();
            activity.overridePendingTransition(0, 0);
            activity.startActivity(intent);
            activity.overridePendingTransition(0, 0);
        }
    }

    /**
     * Opens a chooser of apps that handle message/rfc822, addressed to the app's contact email;
     * always returns true.
     */
    private boolean sendEmail() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{StartActivity.gAppContactEmail});
        intent.setType("message/rfc822");
        startActivity(Intent.createChooser(intent, "Send email"));

        return true;
    }

    /**
     * A GET_MSGS result reloads and redraws the panel, and a GET_CATS result moves to the profile
     * screen. The result code is only logged.
     */
    @Override
    public void onRestapiResult(int request, int result) {
        Logger logger =new Logger(mClass,"onRestapiResult");

        logger.info("RequestCode  resultCode " + result);
        switch (request) {
            case UrlConstants.GET_MSGS:
                loadNotifications("onRestapiResult");
                showNotification();
                break;
            case UrlConstants.GET_CATS:
                logger.info("getCats return");
                changeToProfileScreen();
            default:break;
        }
    }

    /**
     * Completes makeACall after the permission prompt: it dials mPhoneNumber if permission was
     * granted and shows a toast otherwise.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Logger logger = new Logger(mClass, "onRequestPermissionsResult");
        switch (requestCode) {
            case REQ_CALL_PERMS:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        String tel = "tel:" + mPhoneNumber;
                        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(tel)));
                    } else {
                        logger.error("Still no permission to call");
                    }
                } else {
                    Toast.makeText(this, "The app does not have permission to make a call", Toast.LENGTH_LONG).show();
                    logger.error("Permission was not granted");
                }
        }
    }

    private static final int REQ_CALL_PERMS=50;
    /**
     * Dials the number directly when CALL_PHONE is already held; otherwise it asks for the
     * permission, and dialing continues in onRequestPermissionsResult. A null number does nothing,
     * and the result is always true.
     */
    private boolean makeACall(String callString) {
        Logger logger =new Logger(mClass,"makeACall");

        mPhoneNumber = callString;
        if (mPhoneNumber != null) {

            int grantalready = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
            if (grantalready != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions (this, new String[]{Manifest.permission.CALL_PHONE},REQ_CALL_PERMS);
            } else {
                String tel = "tel:" + mPhoneNumber;
                startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(tel)));
            }
        }
        return true;
    }

    public void familyDocsView() {

        Logger logger =new Logger(mClass,"familyDocsView");
        logger.info("Called");

        Intent intent = new Intent();

        intent.setClass(MenuViewActivity.this, DocsLoginActivity.class);
        startActivity(intent);
    }

    public void frontView() {

        Logger logger =new Logger(mClass,"frontView");

        Intent intent = new Intent();

        intent.setClass(MenuViewActivity.this, FrontViewActivity.class);
        startActivity(intent);
    }

    public void pushView(){
        Intent intent = new Intent();

        intent.setClass(MenuViewActivity.this, PushViewActivity.class);
        startActivity(intent);
    }

    public void webView(String url, String title){
        Logger logger =new Logger(mClass,"urlView");

        Intent intent = new Intent();
        intent.setClass(MenuViewActivity.this,WebViewActivity.class);
        intent.putExtra("uri",url);
        intent.putExtra("name",title);
        startActivity(intent);
    }

    /**
     * The link list travels through the static gCurrentChoicesList rather than the intent, so
     * ChoicesActivity reads whatever list was stored last.
     */
    private void choiceView(String title, Vector<Link> choices) {
        StartActivity.gCurrentChoicesList = choices;
        Intent intent = new Intent();
        intent.putExtra("title",title);
        intent.setClass(MenuViewActivity.this,ChoicesActivity.class);
        startActivity(intent);
    }

    /**
     * This overload passes a filename extra instead of a list.
     */
    private void choiceView(String title, String filename) {
        Logger logger =new Logger(mClass,"choiceView");
        logger.info("Filename >" + filename + "<");
        Intent intent = new Intent();
        intent.putExtra("title",title);
        intent.putExtra("filename",filename);
        intent.setClass(MenuViewActivity.this,ChoicesActivity.class);
        startActivity(intent);
    }

    private void privacyView() {
        Logger logger =new Logger(mClass,"privacyView");
        Intent intent = new Intent();

        intent.setClass(MenuViewActivity.this,PrivacyPolicyViewActivity.class);
        startActivity(intent);
    }


    private void notifyView() {
        Logger logger =new Logger(mClass,"notifyView");
        logger.info("called");

    }

    /**
     * Shows a dialog that cannot be cancelled by touch or back, with the address and phone number
     * and buttons to call, email or cancel.
     */
    private void contactUsView() {

        final Logger logger = new Logger(mClass, "contactUs");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        String eol = "\n";
        String message = StartActivity.gAppAddress1 + eol +
                StartActivity.gAppAddress2 + eol +
                "Phone: " + StartActivity.gAppContactPhoneNo;

        builder.setMessage(message)
                .setTitle(StartActivity.gAppFullName + " " + StartActivity.gAppFullName2)
                .setCancelable(false)
                .setPositiveButton(R.string.callUs, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The number is trimmed before dialing.
                        if (StartActivity.gAppContactPhoneNo != null) {
                            makeACall(StartActivity.gAppContactPhoneNo.trim());
                        } else {
                            logger.error("AppContactPhoneNo is null");
                        }
                    }
                })
                .setNeutralButton(R.string.emailUs, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        sendEmail();
                        dialog.cancel();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog call = builder.create();
            call.show();
    }


    @Override
    protected void onStart() {
        super.onStart();
        Logger logger = new Logger(mClass, "onStart");
        logger.warn("++++++ STARTED ++++++");
    }

    /**
     * Runs on return to a stopped screen. With gUserTypes 0 it only sends the profile request.
     * Otherwise it checks currency, requests messages, and reloads the panel if the cache has no
     * current entry.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        Logger logger =new Logger(mClass,"onRestart");



            if (StartActivity.gUserTypes == 0) {
                this.showProfileScreen();
                return;
            }

        logger.warn("++++++ RESTART - CHECK CURRENCY ++++++");

        Model.getInstance().checkCurrency(true);
        if (StartActivity.gRestapi != null) {
            StartActivity.gRestapi.getMsgs(mClass + ".onRestart", this);
        }

        mCurrentEntry = CacheUtils.getNotificationCurrentEntry();
        if (mCurrentEntry == null) {
            loadNotifications("onRestart");
        }
    }

    /**
     * Resets the back-press count, ends any pending work and starts the broadcast receiver. It
     * then rebuilds the buttons and redraws the panel from the cache's current entry. The register
     * here is paired with the unregister in onPause.
     */
    @Override
    public void onResume() {
        Logger logger = new Logger(mClass, "onResume");
        super.onResume();

        mBackPressedCount = 0;
        StartActivity.workFinished();


        // Start listening for broadcasts of received messages
        Context context = getApplicationContext();
        // Listens only for the action named after the school code.
        String action = "com.dratavel." + StartActivity.gSchoolCode;
        context.registerReceiver(mMessageReceiver, new IntentFilter(action));


        mCurrentEntry = CacheUtils.getNotificationCurrentEntry();

        setNavBar();
        addButtons();
        showNotification();
    }

    /**
     * Closes communications on every stop unless mChangingView was set; clearing the flag
     * afterwards limits the skip to a single stop.
     */
    @Override
    protected void onStop() {
        super.onStop();

        Logger logger = new Logger(mClass, "onStop");

        // Close comms unless we are only changing view
        if (!mChangingView) {
            StartActivity.forceCloseComms(mClass, "onStop");
        }
        mChangingView = false;

        logger.warn("++++++ STOPPED ++++++");
    }

    //-----------------------------------------------------------------------------
    //  Stop listening for broadcasts while paused
    //-----------------------------------------------------------------------------
    @Override
    protected void onPause() {
        Logger logger = new Logger(mClass, "onPause");
        super.onPause();

        Context context = getApplicationContext();
        // Must match the register in onResume, because unregistering a receiver that is not
        // registered throws.
        context.unregisterReceiver(mMessageReceiver);
    }

    /**
     * Any matching broadcast reloads the panel from the cache.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger logger = new Logger(mClass, "onReceive");

            long messageID = intent.getLongExtra("messageid",-1);

            loadNotifications("broadcast");
        }
    };

    /**
     * Brackets the search with working and workFinished, then reports that nothing was found for
     * any non-empty text; empty or null text gets a prompt instead.
     */
    private void doSearch(String searchItem) {
        if (searchItem != null && searchItem.length() > 0 ) {
            StartActivity.working(this,"mva-contentsearch",this);
            StartActivity.workFinished();
            Toast.makeText(this, "No content found for search of text: " + searchItem, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "Please enter the text that you would like to search for.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Search dialog: the Search button dismisses the dialog and passes the trimmed text to
     * doSearch, or null when the field is missing. The Cancel button only dismisses it.
     */
    public void searchPrompt() {
        Logger logger = new Logger (mClass,"searchPrompt");

        Dialog searchDialog;
        searchDialog=new Dialog(this);
        searchDialog.setContentView(R.layout.search_dialog);
        searchDialog.setTitle("Search");

        Button searchButton = searchDialog.findViewById(R.id.btnSearch);
        Button close = searchDialog.findViewById(R.id.btnCancel);
        EditText search = searchDialog.findViewById(R.id.txtSearch);

        searchButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                searchDialog.dismiss();
                String searchText = null;
                if (search != null && search.getText() != null ){
                    searchText = search.getText().toString().trim();
                }
                doSearch( searchText);
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)  {
                logger.info("Cancel click");
                searchDialog.dismiss();
            }
        });
        searchDialog.show();
    }

    /**
     * Handles REST results that come with a progress dialog. Success is only logged. A 401 shows a
     * wrong-password toast and returns; other failures show a generic login toast. The dialog is
     * dismissed on every path if it is still showing.
     */
    @Override
    public void onResult(int requestCode, boolean success, JSONObject response, VolleyError error, ProgressDialog dialog) {
        Logger logger =new Logger(mClass,"onResult");

        String json = null;
        if (response != null) {
            json = response.toString();
        }

        logger.info("-----------------------------------------");
        if (success) {
            logger.info("ReqCode " + requestCode + " success " + success + " json >" + json + "<");
        } else {

            // With no error or no network response the status is 0, which takes the generic
            // failure path.
            int statusCode = error!= null && error.networkResponse != null ? error.networkResponse.statusCode: 0;
            if (statusCode == 401) {
                logger.error("StatusCode " + error.networkResponse.statusCode + " Password incorrect");
                Toast.makeText(this, "The password is incorrect. Please re-enter.", Toast.LENGTH_LONG).show();
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                return;
            }
            logger.error("Error for ReqCode " + requestCode + " success " + success + " json >" + json + "< ");
            Toast.makeText(this, "Unrecognised or disabled login / Password, please correct and try again", Toast.LENGTH_LONG).show();

        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

    }

}
