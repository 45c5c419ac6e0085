/*
 * Shows the contact results held in a static list, set through setResultList, as red markers on a
 * Google map. onCreate asks the map fragment for the map asynchronously, and onMapReady then
 * places the markers. One result is centred at a fixed zoom; several are de-duplicated by
 * coordinates and fitted into view after the first camera change. When mFromDetailsPage is false,
 * a context menu choice finds the matching result, records its index with Dratavel and registers a
 * detail-page request with the RequestManager. handleRequest stores the returned details in
 * StartActivity and posts a message to its handler. Back and dialog cancel both finish the
 * activity, and the location callbacks do nothing.
 */
package com.dratavel.edu;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.dratavel.dratavel.R;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.request.IRequestHandler;
import com.dratavel.lib.request.RequestDef;
import com.dratavel.lib.request.RequestManager;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ResultMapViewActivity extends Activity
  implements IRequestHandler, LocationListener, Callback,
             OnMapReadyCallback, DialogInterface.OnCancelListener
{
  private GoogleMap mMap;
  private int mRequestIdx;
  private LocationManager mLocationManager;
  private RequestManager mRequestManager = new RequestManager();
  /**
   * Static, so every instance shares it. It must be set through setResultList before onMapReady
   * runs, and onContextItemSelected also reads it.
   */
  private static ArrayList<ContactDetails> mResultList;
  private boolean mFromDetailsPage;

  private static final String mClass = "ResultMapViewActivity";
  private static final float MIN_DISTANCE = 1000;
  private static final long MIN_TIME = 400;


  @Override
  public void onCreate (Bundle icicle)
  {
    mRequestIdx = 0;
    mFromDetailsPage = false;

    super.onCreate (icicle);
    new Logger (mClass, "onCreate").info ("Called");
    setContentView (R.layout.resultmapview);
    // getMapAsync calls onMapReady on the main thread once the map exists; mMap stays null until
    // then.
    MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById (R.id.resultsmap);
    mapFragment.getMapAsync (this);
  }


  @Override
  public void onMapReady (GoogleMap pGoogleMap)
  {
    Logger logger = new Logger (mClass, "onMapReady");
    logger.info ("Called");
    mMap = pGoogleMap;
    mLocationManager = (LocationManager) getSystemService (Context.LOCATION_SERVICE);

    mMap.setMapType (GoogleMap.MAP_TYPE_NORMAL);

    LatLngBounds.Builder builder = new LatLngBounds.Builder();

    // A single result is centred at zoom 14. Otherwise the bounds of all markers are fitted; a null
    // list has none.
    if (mResultList != null && mResultList.size() == 1)
    {
      LatLng latLng = null;
      // The single entry's coordinates are used as given, without the zero check below, and its
      // geo reference becomes the marker title.
      ContactDetails contactDetails = mResultList.get(0);
      logger.info ("SINGLELOCATION: " + contactDetails.getCompany() + "< lat " + contactDetails.getLat() + " lon " + contactDetails.getLong());
      latLng = new LatLng (contactDetails.getLat(), contactDetails.getLong());
      mMap.addMarker (new MarkerOptions().position (latLng).title (contactDetails.getGeoReference()).icon (BitmapDescriptorFactory.defaultMarker (BitmapDescriptorFactory.HUE_RED)));
      CameraUpdate camUpdate = CameraUpdateFactory.newLatLngZoom (latLng, 14);
      mMap.animateCamera (camUpdate);
    }
    else
    {
      // Holds the coordinate keys already marked, so only the first entry at a given point gets a
      // marker and title.
      HashSet <String> seenAddresses = new HashSet <String>();
      for (int scanIdx=0; mResultList != null && scanIdx < mResultList.size(); scanIdx++)
      {
        ContactDetails contactDetails = mResultList.get (scanIdx);
        if (contactDetails != null)
        {
          // An entry with either coordinate exactly zero is skipped and does not extend the
          // bounds; lat 51.5 with lon 0 is dropped.
          if (contactDetails.getLat() == 0f || contactDetails.getLong() == 0f)
          {
            logger.info (scanIdx + " " + contactDetails.getCompany() + "< lat " + contactDetails.getLat() + " lon " + contactDetails.getLong() + " has invalid co-ordinates - ignore");
          }
          else
          {
            // The key is the two values joined by a comma, so 51.5 and -0.12 give "51.5,-0.12",
            // and only exactly equal coordinates merge.
            String uniqueAddress = contactDetails.getLat() + "," + contactDetails.getLong();
            logger.info (scanIdx + " " + contactDetails.getCompany() + "< lat " + contactDetails.getLat() + " lon " + contactDetails.getLong() + " uniqaddr >" + uniqueAddress + "<");
            if (seenAddresses.contains (uniqueAddress))
            {
              logger.info ("Address >" + uniqueAddress + "< already in set");
            }
            else
            {
              // First time for this address so add a marker
              logger.info ("Address >" + uniqueAddress + "< not in set - add it");
              seenAddresses.add (uniqueAddress);
              LatLng latLng = null;
              latLng = new LatLng (contactDetails.getLat(), contactDetails.getLong());
              // Only marked points extend the bounds, so duplicates and skipped entries do not
              // change the fitted view, which later gets 50 pixels of padding.
              builder.include (latLng);
              mMap.addMarker (new MarkerOptions().position (latLng).title (contactDetails.getGeoReference()).icon (BitmapDescriptorFactory.defaultMarker (BitmapDescriptorFactory.HUE_RED)));
            }
          }
        }
      }
      // Fit all markers once the map has laid out, then stop listening
      mMap.setOnCameraChangeListener (new GoogleMap.OnCameraChangeListener()
      {
        @Override
        public void onCameraChange (CameraPosition cameraPosition)
        {
          // newLatLngBounds needs the map to be laid out, hence the wait for the first camera
          // change. With no marker, for example when every entry had zero coordinates, there is
          // nothing to fit.
          if (!seenAddresses.isEmpty())
            mMap.animateCamera (CameraUpdateFactory.newLatLngBounds (builder.build(), 50));
          mMap.setOnCameraChangeListener (null);
        }
      });
    }
  }


  /**
   * Replaces the shared list by reference, even with null, which onMapReady treats as having no
   * markers.
   */
  public static void setResultList (ArrayList<ContactDetails> pResultList)
  {
    Logger logger = new Logger (mClass, "setResultList");
    if (pResultList != null)
    {
      logger.info ("size " + pResultList.size());
    }
    else
    {
      logger.error ("Resultlist is null");
    }
    mResultList = pResultList;
  }


  public void requestDetails()
  {
    new Logger (mClass, "requestDetails").info ("Called");
    // Tags the detail-page request "nexia.MapView"; handleRequest handles
    // REQUEST_NEXIA_DETAIL_PAGE.
    mRequestManager.setRequestHandlerData (mRequestManager.new RequestHandlerData (RequestDef.REQUEST_NEXIA_DETAIL_PAGE, "nexia.MapView"));
  }


  public boolean isFromDetailsPage()
  {
    return (mFromDetailsPage);
  }


  /**
   * When not opened from the details page, finds the result equal to a ContactDetails built from
   * the item id. A match records its index and requests details, and -1 does nothing. From the
   * details page it just finishes. Either way the item is reported as handled.
   */
  @Override
  public boolean onContextItemSelected (MenuItem pItem)
  {
    new Logger (mClass, "onContextItemSelected").info ("Called");

    if (mFromDetailsPage == false)
    {
      int curItemIndex;
      long id = pItem.getItemId();
      curItemIndex = mResultList.indexOf (new ContactDetails (id));
      if (curItemIndex > -1)
      {
        Dratavel.setSelectedRefineIndex (curItemIndex);
        requestDetails();
      }
    }
    else
    {
      finish();
    }
    return (true);
  }


  @Override
  public void handleRequest (int pRequestId, List<Object> pArgs)
  {
    Logger logger = new Logger (mClass, "handleRequest");

    logger.info ("pRequestId " + pRequestId);
    switch (pRequestId)
    {
      case RequestDef.REQUEST_NEXIA_DETAIL_PAGE:
        if (pArgs != null)
        {
          // The first argument becomes StartActivity's ContactDetails. With null args the previous
          // value stays, and the message is still posted.
          StartActivity.gContactDetails = (ContactDetails) pArgs.get(0);
        }
        else
        {
          logger.warn ("pArgs is null");
        }
        // Posts what code 6 to StartActivity's handler with no delay, so it runs on a later pass
        // of that handler's looper, not inside this call.
        StartActivity.getHandler().sendEmptyMessageDelayed (6, 0);
        break;

      default:
        break;
    }
  }


  @Override
  public boolean onKeyDown (int pKeyCode, KeyEvent pEvent)
  {
    // Back finishes the activity and consumes the key; other keys return false without calling
    // super.
    if (pKeyCode == KeyEvent.KEYCODE_BACK)
    {
      finish();
      return (true);
    }
    return (false);
  }


  /**
   * The location callbacks are empty, so location changes have no effect here.
   */
  @Override
  public void onLocationChanged (Location pLocation)
  {
  }


  @Override
  public void onProviderDisabled (String provider)
  {
  }


  @Override
  public void onProviderEnabled (String provider)
  {
  }


  @Override
  public void onStatusChanged (String provider, int status, Bundle extras)
  {
  }


  @Override
  public void onCancel (DialogInterface dialogInterface)
  {
    // Tells StartActivity the work is finished before closing this screen.
    new Logger (mClass, "onCancel").info ("Cancel called");
    StartActivity.workFinished();
    finish();
  }


  @Override
  public void eventReceived (int eventCode, String eventDescription, String eventData)
  {
    // No events are expected here, so any that arrive are only logged as warnings.
    new Logger (mClass, "eventReceived").warn ("Unexpected event " + eventCode + " ref >" + eventDescription + "<");
  }

}
