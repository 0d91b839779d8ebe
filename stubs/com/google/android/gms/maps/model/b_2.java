// Stand-in for the Google Maps icon factory (BitmapDescriptorFactory).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class b_2 {
    public static a_2 a(int resourceId) {
        return new a_2(resourceId, null);
    }

    public static a_2 a(Bitmap bitmap) {
        return new a_2(0, bitmap);
    }
}
