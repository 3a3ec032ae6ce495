/*
 * Builds content URIs for the places collection under one authority, and converts a place ID to
 * its URI and back.
 */
package com.evrovia.allpointsrewards.core.geofence.data;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

public class GeofenceContract {
    public static final Uri AUTHORITY_URI  =  Uri.parse("content://com.evrovia.giant");

    public static final class Places implements BaseColumns {
        public static final Uri CONTENT_URI = AUTHORITY_URI.buildUpon().appendPath("places").build();
        public static Uri getPlaceUriForId(long id) { return ContentUris.withAppendedId(CONTENT_URI, id); }
        public static Uri buildPlaceUri(long id) { return CONTENT_URI.buildUpon().appendPath(Long.toString(id)).build(); }
        public static Uri getContentUri() { return CONTENT_URI; }
        /**
         * Reads the second path segment as the ID, so places/42 gives 42; a non-numeric segment
         * throws NumberFormatException.
         */
        public static long getPlaceId(Uri uri) { return Long.parseLong((uri.getPathSegments().get(1))); }
    }
}
