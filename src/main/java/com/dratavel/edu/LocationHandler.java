/*
 * Declares a class holding only one static Geocoder field and no methods.
 */
package com.dratavel.edu;

import android.location.Geocoder;

public class LocationHandler {
    private static Geocoder mCoder;
}
