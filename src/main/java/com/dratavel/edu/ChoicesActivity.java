/*
 * Shows a tree of Link entries one level at a time, filtered by the user's type bits, and opens
 * whatever a tapped leaf points to. A tap on an entry with a child vector pushes the current level
 * on mStack and shows the children; back pops a level, and finishes the activity when the stack is
 * empty. Leaf URLs are dispatched by scheme to a phone call, email, map, family docs, web view or
 * note screen, or to a cached PDF. The PDF request completes asynchronously through eventReceived,
 * which opens the file in MuPDFActivity. mCurrentLinks and mStack are static so that the static
 * nested adapter can read the level being shown, and every change to mCurrentLinks is followed by
 * notifyDataSetChanged.
 */
package com.dratavel.edu;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.legacy.app.ActivityCompat;

import com.artifex.mupdf.MuPDFActivity;
import com.dratavel.dratavel.R;
import com.dratavel.lib.cache.MoCache;
import com.dratavel.lib.comms.Comms;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.utils.Utils;

import java.util.ArrayList;
import java.util.Stack;
import java.util.Vector;

/**
 * Acts as the list's item click listener, as the cancel listener passed to StartActivity.working,
 * and as the Callback the cache reports download progress to.
 */
public class ChoicesActivity extends AppCompatActivity implements DialogInterface.OnCancelListener, Callback, AdapterView.OnItemClickListener  {

    static final private String mClass = "ChoicesActivity";
    /**
     * Request code passed to requestPermissions in makeACall and matched in
     * onRequestPermissionsResult; any other code is ignored there.
     */
    private final static int REQ_CALL_PERMS = 50;
    String  mTitle;
    String  mDocTitle;

    String  mFilename;
    /**
     * Set to true only when onCreate requested a file from the "filename" extra; onResume finishes
     * the activity whenever it is true.
     */
    boolean mShowFile;
    String  mSelectedItemTitle;
    private int mLastOpened = -1;
    String  mFileBeingDownloaded;
    /**
     * Holds the number between makeACall and the asynchronous permission result, because
     * onRequestPermissionsResult has no other way to know which number to dial.
     */
    String  mPhoneNumber;

    /**
     * Shared cache instance; it is copied into StartActivity.gCache each time a file request is
     * started, and eventReceived clears that global once the file is complete.
     */
    private static MoCache mCache = MoCache.getInstance();
    ServicesAdapter mAdapter;

    /**
     * Static so the static adapter can read it; onCreate sets it from gMenuButtonBGColour, and it
     * colours even-numbered rows in the alternating style.
     */
    private static int mRowBackground;
    private static int mBackground;
    /**
     * The level currently on screen. The adapter reads this field directly, so any code that
     * replaces it must call mAdapter.notifyDataSetChanged or the list keeps drawing the old level.
     */
    static private Vector<Link> mCurrentLinks;

    /**
     * Parent levels above the one shown; onItemClick pushes before descending, and onBackPressed
     * pops. onCreate replaces it with a new empty stack, so a new instance starts again at the top
     * level.
     */
    private static Stack<Vector<Link>> mStack;

    /**
     * Shows the HTML description of the first link of the current level; showHideDescription
     * toggles it between VISIBLE and GONE.
     */
    WebView  mDescWV;

    /**
     * Builds rows straight from the static mCurrentLinks. It keeps no list of its own, so its
     * count and contents change as soon as that field is replaced.
     */
    private static class ServicesAdapter extends BaseAdapter  {

        Context mContext;
        private LayoutInflater mInflater;

        public ServicesAdapter(Context c, int layout)  {

            mContext = c;
            mInflater = LayoutInflater.from(c);
        }

        /**
         * Stored as the row's tag. showingCal records which of the two row shapes was inflated, so
         * getView can decide whether a recycled view fits.
         */
        static class ViewHolder  {

            TextView  name;
            TextView  date;
            ImageView typeIndicator;
            ImageView icon;
            boolean   showingCal;
        }

        /**
         * Returns zero while no level is loaded, so the list draws empty instead of throwing.
         */
        public int getCount()  {

            if (mCurrentLinks != null)
                return mCurrentLinks.size();
            else
                return 0;
        }

        /**
         * Returns the position rather than the Link; onItemClick looks the Link up in
         * mCurrentLinks by position itself.
         */
        public Object getItem(int position)  {

            return position;
        }


        public long getItemId(int position)  {

            return position;
        }

        /**
         * Row views come in two shapes, calendar and normal, so a recycled view is reused only
         * when its holder's showingCal matches the current link. reuseView true
         * means "reuse convertView", and false means "inflate a fresh row".
         */
        public View getView(int position, View convertView, ViewGroup parent)  {

            View view = convertView;
            // Data Model
            Link l;
            String  name;
            String  iconName;

            Logger logger = new Logger("Choices", "getView");

            // Link to current item
            l = mCurrentLinks.elementAt(position);

            name = l.mName;
            // This is iconname for normal entry or date if calendar
            iconName = l.mRelativeIconName;

            boolean reuseView = false;
            ViewHolder holder = null;
            // Possible viewholder
            if (convertView != null)  {

                // Every view this list recycles was created below and tagged with a ViewHolder, so
                // the cast holds.
                holder = (ViewHolder) convertView.getTag();
                // If we have an existing view then use this
                if (l.isCalendar() == holder.showingCal)
                    reuseView = true;
            }

            // Layout precedence when inflating: calendar links always use cal_choicestyle whatever
            // the style; otherwise app styles 1 and 2 use lv_content; otherwise gShowChoiceStyle
            // picks the layout. For example, gAppStyle 3 with gShowChoiceStyle 1 inflates
            // lv_choicestyle1.
            if (!reuseView)  {
                // Create appropriate view to display the calendar entry but using same object
                // so that it fits in with the list
                if (l.isCalendar())  {
                    view = mInflater.inflate(R.layout.cal_choicestyle, null); // row item
                }
                else if ((StartActivity.gAppStyle == 1)
                || (StartActivity.gAppStyle == 2))  {
                    view = mInflater.inflate(R.layout.lv_content, null);
                }
                else  {
                    if (StartActivity.gShowChoiceStyle == 1)  {
                        view = mInflater.inflate(R.layout.lv_choicestyle1, null); // row item
                    }
                    else  {
                        view = mInflater.inflate(R.layout.lv_choicestyle0, null); // row item
                    }
                }

                holder = new ViewHolder();
                holder.name = view.findViewById(R.id.lv_serviceName);
                if (l.isCalendar())
                    holder.showingCal = true;
                else
                    holder.showingCal = false;

                if ((StartActivity.gAppStyle == 1)
                || (StartActivity.gAppStyle == 2))  {
                    holder.name.setTypeface(StartActivity.gLato);
                }
                // Row children are made non-focusable because a focusable child takes the touch,
                // and the ListView's item click listener would no longer fire for the row.
                holder.name.setFocusable(false);
                holder.name.setFocusableInTouchMode(false);

                if (l.isCalendar())  {
                    // Calendar rows carry a date text instead of an icon; the icon reference is
                    // nulled so the later binding code goes through the date branch.
                    holder.icon = null;

                    holder.date = view.findViewById(R.id.iv_date);
                    if (holder.date == null)
                        logger.error("Failed to set date holder for calendar");
                    else  {
                        holder.date.setTypeface(StartActivity.gLato);
                    }

                }
                else  {
                    holder.icon = view.findViewById(R.id.iv_icon);
                    holder.icon.setFocusable(false);
                    holder.icon.setFocusableInTouchMode(false);
                }

                TextView lbl = null;
                lbl = view.findViewById(R.id.lbl_arrow);
                if (lbl != null)  {
                    lbl.setFocusable(false);
                    lbl.setFocusableInTouchMode(false);
                }
                holder.typeIndicator = view.findViewById(R.id.type_indicator);

                // The arrow label, when the layout has one, is always hidden in newly inflated
                // rows.
                if (lbl != null)
                    lbl.setVisibility(View.INVISIBLE);

                view.setTag(holder);
            }
            else  {
                // A reused view already has the right shape, but its date or icon reference is
                // looked up again from the view before binding.
                holder = (ViewHolder) convertView.getTag();

                if (l.isCalendar())  {
                    holder.icon = null;

                    holder.date = convertView.findViewById(R.id.iv_date);
                    if (holder.date == null)
                        logger.error("Failed to set date holder for calendar");
                    else  {
                        holder.date.setTypeface(StartActivity.gLato);
                    }
                }
                else  {
                    holder.icon = convertView.findViewById(R.id.iv_icon);
                    if (holder.icon != null)  {
                        holder.icon.setFocusable(false);
                        holder.icon.setFocusableInTouchMode(false);
                    }
                }
            }

            // Backgrounds are set on every bind because recycled rows keep their old colour. In
            // styles 1 and 2 with choice style 1, even positions get mRowBackground and odd ones
            // are transparent: rows 0 and 2 are tinted, row 1 is not.
            if ((StartActivity.gAppStyle == 1)
                    || (StartActivity.gAppStyle == 2) )  {

                if (StartActivity.gShowChoiceStyle == 1)  {
                    if ((position % 2) == 0)
                        view.setBackgroundColor(mRowBackground);
                    else
                        view.setBackgroundColor(mBackground);
                }
                else  {
                    view.setBackgroundColor(mBackground);
                }
            }

            holder.name.setText(name);
            StartActivity.setDefaultFont(holder.name);
            // The first matching test wins: calendar, note text, children, http, familydocs, call,
            // email, map, showlocation, leaf, then the document indicator. A link with both note
            // text and children therefore shows the note indicator, and "https" URLs match the
            // "http" test.
            if (holder.typeIndicator != null)  {

                if (l.isCalendar())  {
                    holder.typeIndicator.setImageResource(android.R.color.transparent);
                }
                else if ((l.getText() != null) && (l.getText().length() > 0))
                    holder.typeIndicator.setImageResource(R.drawable.ind_note);
                else if ((l.mLinks != null) && (l.mLinks.size() > 0))
                    holder.typeIndicator.setImageResource(R.drawable.nui_folderindicator);
                else if (l.mRelativeUrlString.startsWith("http"))
                    holder.typeIndicator.setImageResource(R.drawable.nui_linkindicator);
                else if (l.mRelativeUrlString.startsWith("app://familydocs"))
                    holder.typeIndicator.setImageResource(R.drawable.ind_note);
                else if (l.mRelativeUrlString.startsWith("app://call"))
                    holder.typeIndicator.setImageResource(R.drawable.ind_phone);
                else if (l.mRelativeUrlString.startsWith("app://email"))
                    holder.typeIndicator.setImageResource(R.drawable.ind_email);
                else if (l.mRelativeUrlString.startsWith("app://map"))
                    holder.typeIndicator.setImageResource(R.drawable.ind_map);
                else if (l.mRelativeUrlString.startsWith("app://showlocation"))
                    holder.typeIndicator.setImageResource(R.drawable.ind_map);
                else if (l.isLeaf())
                    holder.typeIndicator.setImageResource(android.R.color.transparent);
                else
                    holder.typeIndicator.setImageResource(R.drawable.nui_documentindicator);
            }

            if (l.isCalendar())  {
                if (holder.date != null)  {
                    // For calendar links mRelativeIconName holds the date string shown in the date
                    // field, not an icon path.
                    holder.date.setText(l.mRelativeIconName);
                }
                else
                    logger.error("Calendar but date field not available");
            }
            else  {
                // Icons load only when an icon name is present. In styles 1 to 3 the icon is
                // tinted with the nav bar colour when tinting is enabled, and its filter is
                // cleared otherwise so a recycled row drops an old tint.
                if ((l.mRelativeIconName != null) && (l.mRelativeIconName.length() > 0))   {
                    if ((StartActivity.gAppStyle == 1)
                    || (StartActivity.gAppStyle == 2)

                    || (StartActivity.gAppStyle == 3))  {
                        if (StartActivity.gEnableChoiceTinting)
                            holder.icon.setColorFilter(StartActivity.gNavBarColour);
                        else  {
                            if (holder.icon != null)
                                holder.icon.setColorFilter(null);
                        }
                    }

                    // Starts an asynchronous load from the shared cache into this row's icon at 60
                    // by 60, so the bitmap may arrive after getView has returned.
                    mCache.asyncGetBitmap(holder.icon, iconName, 60, 60, 4);
                }
                else
                    holder.icon.setImageDrawable(null);
            }

            return(view);
        }
    }

    /**
     * Calls StartActivity.working with this activity as the cancel listener before launching
     * WebViewActivity with "uri" and "name" extras; onResume calls workFinished when the user
     * returns.
     */
    public void showWebsite(String url, String name)  {

        Logger logger = new Logger(mClass, "showWebsite");
        StartActivity.working(this, "ChoiceActivity", this);
        // Get an existing intent
        Intent intent = new Intent();
        // Split my provided component
        intent.setClass(this, WebViewActivity.class);
        intent.putExtra("uri", url);
        intent.putExtra("name", name);
        logger.info("Called >" + url + "<");

        startActivity(intent);
    }

    /** Callback from the cache for a requested file
     */
    public void eventReceived(int completeness, String filename, String title)  {

        Logger logger = new Logger(mClass, "eventReceived");

        if (completeness > 99)  {

            logger.info(completeness + " >" + filename + "< Title >" + title + "<");
            // The global cache reference is released once delivery is done; the request paths set
            // it again before each new request.
            StartActivity.gCache = null;

            try  {
                // Parse the uri
                Uri uri = Uri.parse(filename);
                Intent intent = new Intent();
                intent.setClass(this, MuPDFActivity.class);

                // The title is passed only when the request supplied one, and the filename is
                // parsed as the intent's data URI.
                if (title != null)
                    intent.putExtra("title", title);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(uri);

                startActivity(intent);
            }
            catch(Exception e)  {

                logger.error("Exc: " + e.getMessage() + " file >" + filename + "<");
                e.printStackTrace();
            }
        }
        else if (completeness < 0)  {
            // Notify the user the file is not there
            logger.warn("Failed to retrieve " + filename + " completeness " + completeness);
            // Notify user
            Toast.makeText(getApplicationContext(),  getString(R.string.notavailable), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)  {

        Logger logger = new Logger(mClass, "onRequestPermissionsResult");

        if (requestCode == REQ_CALL_PERMS)  {

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)  {
                // Granted, place the call
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)  {
                    startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mPhoneNumber)));
                }
                else  {
                    logger.error("Still no permission to call");
                }
            } else  {
                // PERMISSION WAS NOT GRANTED

                Toast.makeText(getApplicationContext(), "The app does not have permission to make a call", Toast.LENGTH_LONG).show();
                logger.error("Permission was not granted");
            }
        }
    }

    /**
     * Stores the number before anything else because, when permission is missing, the call is
     * placed later in onRequestPermissionsResult. With permission already granted the call starts
     * at once. It returns true in every case.
     */
    private boolean makeACall(String phoneNumber)  {

        Logger logger = new Logger(mClass, "makeACall");

        mPhoneNumber = phoneNumber;
        logger.info("PhoneNo >" + StartActivity.gAppContactPhoneNo + "<");


        if (mPhoneNumber != null)  {

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)  {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, REQ_CALL_PERMS);
            }
            else  {
                startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mPhoneNumber)));
            }
        }

        return (true);
    }

    /**
     * Sends ACTION_SEND typed message/rfc822 through a chooser, so the user picks the mail app;
     * the single address goes in EXTRA_EMAIL. It always returns true.
     */
    private boolean sendEmail(String address)  {

        Logger logger = new Logger(mClass, "sendEmail");

        logger.info("address >" + address + "<");
        Intent intent = new Intent(Intent.ACTION_SEND);
        String[] recipients = new String[]{address};
        intent.putExtra(Intent.EXTRA_EMAIL, recipients);
        intent.setType("message/rfc822");
        startActivity(Intent.createChooser(intent, "Send email"));

        return (true);
    }

    /**
     * Started before a cache request for a PDF that is not cached yet, so a progress screen is up
     * while the download runs.
     */
    public void showProgress(String name)  {

        new Logger(mClass, "showProgress");
        // Get an existing intent
        Intent intent = new Intent();
        intent.setClass(this, com.dratavel.edu.ProgressActivity.class);
        intent.setAction(Intent.ACTION_VIEW);

        startActivity(intent);
    }

    /**
     * Dispatch order: exact, case-insensitive matches for showlocation and familydocs, then
     * case-sensitive prefixes for map, gcal, call and email, which need no network. Anything else
     * goes through the network check and is treated as either a PDF or a website.
     */
    private void selectedLeafNode(Link l)  {

        boolean haveNetwork;
        String mapParams;

        Logger logger = new Logger(mClass, "selectedLeafNode");

        logger.info("URL >" + l.mUrlString + "<");
        // Leaf link
        if (l != null)  {
            if (l.mUrlString != null)  {

                if (l.mUrlString.equalsIgnoreCase("app://showlocation"))  {
                    logger.info("Show Location");
                    locationActivity();
                }
                else if (l.mUrlString.equalsIgnoreCase("app://familydocs"))  {
                    logger.info("Family Docs");
                    // Works with no networks
                    familyDocsView();

                }
                else if (l.mUrlString.startsWith("app://map"))  {
                    int i;
                    String mapName;
                    String mapAddress1;
                    String mapAddress2;
                    String mapLatitude;
                    String mapLongitude;
                    String[] items;

                    i = l.mUrlString.indexOf('=');

                    if (i != -1)  {

                        mapParams = l.mUrlString.substring(i+1);
                        // Now get the link name and the url
                        items = mapParams.split(",");

                        if (items.length == 5)  {

                            mapName = items[0];
                            mapAddress1 = items[1];
                            mapAddress2 = items[2];
                            mapLatitude = items[3];
                            mapLongitude = items[4];

                            logger.info("Show map: name >" + mapName + "< addr1 >" + mapAddress1 + "< addr2 >" + mapAddress2 + "< lat >" + mapLatitude + "< lon >" + mapLongitude + "<");
                            // Works with no network
                            mapActivity(mapName, mapAddress1, mapAddress2, mapLatitude, mapLongitude);
                        }
                        else
                            logger.error("undexpected no of map params " + items.length + " expected 5");
                    }
                    else
                        logger.error("Unable to parse any map details");
                }

                else if (l.mUrlString.startsWith("app://gcal"))  {
                    int i;
                    String calId;
                    String calJson;

                    logger.info("Show GCAL ");
                    i = l.mUrlString.indexOf('=');

                    if (i != -1)  {

                        calId = l.mUrlString.substring(i+1);

                        logger.info("CalId >" + calId + "<");

                        if ((calId != null) && (calId.trim().length() > 0))  {
                            calJson = null;
                            logger.info("CalJson >" + calJson + "<");
                        }
                    }
                    else
                        logger.error("Missing calId");

                }
                else if (l.mUrlString.startsWith("app://call"))  {

                    int i;
                    String phoneNumber;

                    // Works in no network
                    i = l.mUrlString.indexOf('=');
                    phoneNumber = l.mUrlString.substring(i+1);
                    logger.info("no >" + phoneNumber + "<");

                    if ((phoneNumber != null) && (phoneNumber.trim().length() > 0))
                        makeACall(phoneNumber.trim());
                    else
                        logger.warn("Empty phone Number");
                }
                else if (l.mUrlString.startsWith("app://email"))  {

                    int i;
                    String address;
                    // Works in no network
                    i = l.mUrlString.indexOf('=');
                    address = l.mUrlString.substring(i+1);
                    logger.info("no >" + address + "<");

                    if ((address != null) && (address.trim().length() > 0))
                        sendEmail(address.trim());
                    else
                        logger.warn("Empty email");
                }
                else  {

                    // Only this branch consults the network; the branches above work offline.
                    haveNetwork = Comms.isNetworkAvailable(Utils.getContext());
                    logger.info("network " + haveNetwork);

                    if (haveNetwork)  {

                        // PDFs are detected by a case-sensitive ".pdf" suffix. The progress screen
                        // is shown only for uncached files, and gProgressActivity is nulled
                        // otherwise. The result comes back through eventReceived with mDocTitle as
                        // its title.
                        if (l.mUrlString.endsWith(".pdf"))  {

                            mDocTitle = l.mName;
                            logger.info("HAS NETWORK and IS PDF >" + l.mUrlString + "< Title " + mDocTitle + "<");
                            // Check if on cache
                            if (!mCache.inCache(l.mUrlString))  {
                                showProgress("selectedLeafNode");
                            }
                            else   {
                                Dratavel.gProgressActivity = null;
                            }
                            // Retrieve and store the view
                            StartActivity.gCache= mCache;
                            // requestFile returning false means the request could not be started,
                            // and the user is told there is no network.
                            if (!StartActivity.gCache.requestFile(l.mUrlString, this, l.mSize, mDocTitle))  {

                                logger.warn("Network coverage lost, failed to retrieve >" + l.mUrlString + "<");
                                // Notify user
                                Toast.makeText(getApplicationContext(),  getString(R.string.nonetwork), Toast.LENGTH_SHORT).show();
                            }
                        }
                        else  {
                            logger.info("WEBSITE >" + l.mUrlString + "<");
                            showWebsite(l.mUrlString, l.mName);
                        }
                    }
                    else  {
                        // Check if PDF is on the cache
                        if (l.mUrlString.endsWith(".pdf"))  {

                            if (mCache.inCache(l.mUrlString))  {

                                StartActivity.gCache = mCache;
                                mSelectedItemTitle = l.mName;
                                mDocTitle = l.mName;
                                logger.info("NO NETWORK,IS PDF >" + l.mUrlString + "< Title " + mDocTitle + "< CHECK CACHE");
                                if (!StartActivity.gCache.requestFile(l.mUrlString, this, l.mSize, l.mName))  {
                                    logger.warn("Network coverage lost, failed to retrieve >" + l.mUrlString + "<");
                                    // Notify user
                                    Toast.makeText(getApplicationContext(),  getString(R.string.nonetwork), Toast.LENGTH_SHORT).show();
                                }
                            }
                            else  {

                                logger.warn("No network coverage to retrieve >" + l.mUrlString + "<");
                                Toast.makeText(getApplicationContext(), getString(R.string.nonetwork), Toast.LENGTH_SHORT).show();
                            }
                        }
                        else  {
                            logger.warn("No network coverage to retrieve >" + l.mUrlString + "<");
                            Toast.makeText(getApplicationContext(), getString(R.string.nonetwork), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
            else  {
                logger.error("Null Leaf String");
            }
        }
    }

    /**
     * Treats mUserTypes as a bit mask. Zero makes a link visible to everyone; otherwise the link
     * is kept when it shares any bit with userType. For example, userType 6 keeps a link with mask
     * 4 and drops one with mask 1. A null input gives an empty vector, and the input vector is not
     * modified.
     */
    Vector <Link> filterLinks(int userType, Vector<Link> input)  {

        Vector<Link>output = new Vector<Link>();

        if (input != null)  {

            for (int i = 0; i < input.size(); i++)  {

               Link l = input.elementAt(i);

               // No user types set means visible to everyone
               if (l.mUserTypes == 0)
                   output.add(l);
               else if ((l.mUserTypes & userType) > 0)
                   output.add(l);
            }
        }

        return(output);
    }

    /**
     * The description comes only from the first link of the current level. An empty or null level
     * returns early and leaves the view as it was; a blank description hides the view.
     */
    void showHideDescription()  {

        Logger logger = new Logger(mClass, "showHideDesc");

        if (mCurrentLinks == null)  {
            logger.warn("mCurrentLinks is null");
            return;
        }

        if (mCurrentLinks.size() < 1)  {
            logger.warn("mCurrentLinks.size <  1");
            return;
        }

        Link firstLink = mCurrentLinks.elementAt(0);

        if ((firstLink != null) && (mDescWV != null))  {

            String html;
            String data = firstLink.getDescription();
            if ((data != null) && (data.trim().length() > 0))  {
                // The fragment is wrapped in a minimal HTML document and loaded with a null base
                // URL, so only absolute links inside it resolve.
                html = "<html><body>" + data + "</body></html>";
                mDescWV.loadDataWithBaseURL(null, html, "text/html; charset=utf-8", "utf-8", null);
                mDescWV.setBackgroundColor(Color.TRANSPARENT);
                mDescWV.setVisibility(View.VISIBLE);
            }
            else
                mDescWV.setVisibility(View.GONE);
        }
        else
            logger.warn("firstlink " + firstLink + " mDescWV " + mDescWV);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)  {

        Logger logger = new Logger(mClass, "onCreateOptionsMenu");

        // Icon alpha 80 + 124 is 204 of 255, roughly 80 percent opaque.
        MenuTint.on(menu).setMenuItemIconColor(StartActivity.gNavBarTextColour).setMenuItemIconAlpha(80 + 124).apply(this);
        try  {

            // Integer.toHexString of an opaque ARGB colour has eight digits, and substring(2)
            // drops the alpha: 0xFF336699 gives "ff336699", then "#336699". Any exception here is
            // caught, so the menu is still created.
            String hexColour = "#" + Integer.toHexString(StartActivity.gNavBarTextColour).substring(2);

            Drawable backArrow = ContextCompat.getDrawable(Utils.getContext(), R.drawable.nui_leftarrow);
            backArrow.setColorFilter(Color.parseColor(hexColour), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(backArrow);
        }
        catch (Exception e)  {
            logger.error("Exc; " + e.getMessage());
        }

        return true;
    }

    /**
     * Title and filename are saved so onCreate can restore them on recreation instead of reading
     * the intent again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)  {
        super.onSaveInstanceState(outState);
        outState.putSerializable("title", mTitle);
        outState.putSerializable("filename", mFilename);
    }

    /** Called when the activity is first created. */

    @Override
    public void onCreate(Bundle savedInstanceState)  {

        super.onCreate(savedInstanceState);

        // Get logger for this class
        Logger logger = new Logger(mClass, "onCreate");

         mShowFile = false;

        // gShowChoiceStyle picks the screen layout here and the row layout in the adapter, so the
        // two stay consistent.
        if (StartActivity.gShowChoiceStyle == 1)  {
            logger.info("USING choicestyle1.xml");
            setContentView(R.layout.choicestyle1);
        }
        else  {
            logger.info("USING services.xml");
            setContentView(R.layout.services);
        }

        // Change colour programmatically
        RelativeLayout rl;
        rl = findViewById(R.id.se_details);

        if (rl != null)
            rl.setBackgroundColor(StartActivity.gChoiceViewBackgroundColour);

        // These statics are set before the adapter is created, because getView reads them for row
        // backgrounds.
        mRowBackground = StartActivity.gMenuButtonBGColour;
        mBackground = Color.TRANSPARENT;

        // First creation reads the intent extras, and a recreation reads the saved bundle. Without
        // extras mTitle is null and mFilename keeps its default.
        if (savedInstanceState == null)  {
            Bundle extras = getIntent().getExtras();
            if (extras == null)  {
                mTitle = null;
            }
            else  {
                mTitle = extras.getString("title");
                mFilename = extras.getString("filename");
            }
        }
        else  {
            mTitle = (String)savedInstanceState.getSerializable("title");
            mFilename = (String)savedInstanceState.getSerializable("filename");
        }

        // Get a reference to the toolbar
        Toolbar toolbar = findViewById(R.id.choicetoolbar);
        if (toolbar != null)  {

            // The status bar colour is applied only above LOLLIPOP, so API 21 itself keeps the
            // theme colour.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)  {
                Window window = getWindow();

                if (window != null)  {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(StartActivity.gNavBarColour);
                }
            }

            StartActivity.applyFontForToolbarTitle(toolbar, StartActivity.gLato);

            // Apply settings
            toolbar.setTitleTextColor(StartActivity.gNavBarTextColour);
            toolbar.setBackgroundColor(StartActivity.gNavBarColour);
            toolbar.setTitle(mTitle);
            StartActivity.applyFontForToolbarTitle(toolbar, StartActivity.gLato);

            // Hook the toolbar with the actionbar activity
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null)  {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }

            // The toolbar's up arrow goes through onBackPressed, so it climbs one level before
            // leaving the screen.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)  {
                    onBackPressed();
                }
            });
        }
        else  {
            logger.error("Unable to retrieve choicetoolbar");
        }

        ListView lv;

        // Create an empty stack of links
        mStack = new Stack<Vector<Link>>();

        // Retrieve and set values for controls
        mDescWV = findViewById(R.id.servicesDesc);
        if (mDescWV != null)
            mDescWV.setBackgroundColor(StartActivity.gChoiceViewBackgroundColour);

        // Filter out the list based on current user type
        mCurrentLinks = filterLinks(StartActivity.getT2UserTypes(), StartActivity.gCurrentChoicesList);

        mFileBeingDownloaded = null;

        // Check if top level choices are available
        if (mCurrentLinks != null)  {
            // Check of there is a description for this list
            showHideDescription();
        }
        else  {
            logger.error("Null choices");
            finish();
            return;
        }

        // Without the list view the method returns early, so the filename handling below does not
        // run.
        lv = findViewById(R.id.servicesList);
        if (lv == null)  {
            logger.error("lv is null");
            return;
        }
        else  {

            mAdapter = new ServicesAdapter(this, android.R.layout.simple_expandable_list_item_1);

            // A visible 2-pixel grey divider when separator lines are on; otherwise a transparent
            // 10-pixel gap between rows.
            if (StartActivity.gShowChoiceSeparatorLine)  {
                lv.setDivider(new ColorDrawable(0xff888888));
                lv.setDividerHeight(2);
            }
            else  {
                lv.setDivider(new ColorDrawable(Color.TRANSPARENT));
                lv.setDividerHeight(10);
            }

            lv.setAdapter(mAdapter);

            lv.setOnItemClickListener(this);
        }

        boolean hasNetwork = Comms.isNetworkAvailable(Utils.getContext());
        logger.info("network " + hasNetwork);

        logger.info("Title >" + mTitle + "< Filename >" + mFilename + "<");
        // A non-blank filename extra opens content straight away. PDFs follow the same cache path
        // as selectedLeafNode, with a fixed size argument, and set mShowFile so onResume closes
        // this list. Other values open as a website.
        if ((mFilename != null) && (mFilename.trim().length() > 0))  {
            if (mFilename.endsWith(".pdf"))  {

                logger.info("IS PDF >" + mFilename + "<");
                // Check if on cache
                if ((!mCache.inCache(mFilename)) && (hasNetwork))  {
                    showProgress("onCreate");
                }
                else   {
                    Dratavel.gProgressActivity = null;
                }
                // Retrieve and store the view
                StartActivity.gCache= mCache;
                mShowFile = true;
                if (!StartActivity.gCache.requestFile(mFilename, this, 82000, mTitle))  {
                    logger.warn("Network coverage lost, failed to retrieve >" + mFilename + "<");
                    // Notify user
                    Toast.makeText(getApplicationContext(), getString(R.string.nonetwork), Toast.LENGTH_SHORT).show();
                }
            }
            else  {
                logger.info("WEBSITE >" + mFilename + "<");
                showWebsite(mFilename, mTitle);
            }
        }
    }

    @Override
    public void onBackPressed() {

        new Logger(mClass, "onBackPressed");

        // If there are more items on the stack
        if ((mStack != null) && (mStack.size() > 0))  {

            mCurrentLinks  = mStack.pop();

            if (mCurrentLinks != null)  {
                showHideDescription();
                mAdapter.notifyDataSetChanged();
            }
        }
        else  {
            finish();
        }
    }

    @Override
    public void onResume()  {
        super.onResume();
        // Notify the activity manager
        StartActivity.workFinished();

        if (mShowFile)
            finish();
    }

    /**
     * Called when a dialog is cancelled
     */
    public void onCancel(DialogInterface dialog)  {

        new Logger(mClass, "onCancel");

        StartActivity.workFinished();
        finish();
    }

    /**
     * Gives a view click the same level-by-level back behaviour as the system back key.
     */
    public void onBackClick(View v)  {
        onBackPressed();
    }

    public void onMenuClick(View v)  {
        new Logger(mClass, "onMenuClick");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)  {

        Logger logger = new Logger(mClass, "onItemClicked");

        Vector<Link> childLinks = mCurrentLinks.elementAt(position).mLinks;

        if (childLinks != null)  {
            // Navigate forward one level remembering we came from where
            mStack.push(mCurrentLinks);
            mCurrentLinks = childLinks;
            mCurrentLinks = filterLinks(StartActivity.getT2UserTypes(), mCurrentLinks);
            if ((mCurrentLinks == null) || ( mCurrentLinks.size() == 0))  {

                logger.warn("No items in current folder >" + mTitle + "<");
                Toast.makeText(getApplicationContext(), R.string.noitems, Toast.LENGTH_LONG).show();
            }

            showHideDescription();
            mAdapter.notifyDataSetChanged();
        }
        else   {

            Link l = mCurrentLinks.elementAt(position);
            if (l == null)
                logger.error("Current link is null");
            else if (l.isLeaf())  {
                logger.info("isLeaf");
            }
            else if (l.mUrlString != null)
                selectedLeafNode(l);
            else if (l.mText != null)  {
                noteView(l.getText(), l.mName);
            }
            else  {
                // Notify the user the link file is not there
                Toast.makeText(getApplicationContext(),  "Missing Document Link", Toast.LENGTH_LONG).show();
                logger.error("Url is null for >" + l.mName + "<");
            }
        }
    }

    /**
     * Note text is passed under the "uri" key, the same key showWebsite uses for URLs.
     */
    public void noteView(String text, String title)  {

        // Get logger for this class
        new Logger(mClass, "urlView");

        // Get an existing intent
        Intent intent = new Intent();
        // Split my provided component
        intent.setClass(this, NoteviewActivity.class);
        intent.putExtra("uri", text);
        intent.putExtra("name", title);
        startActivity(intent);
    }

    /**
     * Builds a single ContactDetails from the app-wide address globals and hands it to
     * ResultMapViewActivity through its static setResultList before starting it, so the list is in
     * place when the map opens.
     */
    public void locationActivity()  {

        new Logger(mClass, "locationActivity");

        ContactDetails contact = new ContactDetails();

        contact.setAddress(StartActivity.gAppAddress1);
        contact.setCity(StartActivity.gAppAddress2);
        contact.setLatitude(StartActivity.gAppLatitude);
        contact.setLongitude(StartActivity.gAppLongitude);
        contact.setCompany(StartActivity.gAppFullName);

        ArrayList<ContactDetails>cdl = new ArrayList<ContactDetails>();
        cdl.add(contact);
        ResultMapViewActivity.setResultList(cdl);
        Intent intent = new Intent();
        intent.setClass(Utils.getContext(), ResultMapViewActivity.class);
        startActivity(intent);
    }


    public void mapActivity(String mapName, String mapAddress1, String mapAddress2, String mapLatitude, String mapLongitude)  {

        new Logger(mClass, "mapActivity");

        ContactDetails contact = new ContactDetails();

        contact.setAddress(mapAddress1);
        contact.setCity(mapAddress2);
        contact.setLatitude(mapLatitude);
        contact.setLongitude(mapLongitude);
        contact.setCompany(mapName);

        ArrayList<ContactDetails>cdl = new ArrayList<ContactDetails>();
        cdl.add(contact);
        ResultMapViewActivity.setResultList(cdl);
        Intent intent = new Intent();
        intent.setClass(Utils.getContext(), ResultMapViewActivity.class);
        startActivity(intent);
    }

    /**
     * Opens DocsLoginActivity with no extras; selectedLeafNode calls this without checking the
     * network.
     */
    public void familyDocsView()  {

        Logger logger = new Logger(mClass, "familyDocsView");

        // Get an existing intent
        Intent intent = new Intent();
        intent.setClass(this, DocsLoginActivity.class);

        logger.info("called");

        startActivity(intent);
    }


    @Override
    public void onTrimMemory (int level)  {

        super.onTrimMemory (level);

        new Logger(mClass, "onTrimMemory");

        try  {

            Runtime rt = Runtime.getRuntime();
            long freeMemory = rt.freeMemory();
            long totalMemory = rt.totalMemory();

        }
        catch (Exception e)  {

            e.printStackTrace();
        }
    }
}
