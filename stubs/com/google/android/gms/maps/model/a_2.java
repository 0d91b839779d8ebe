// Stand-in for a Google Maps icon (BitmapDescriptor): a drawable id or a bitmap.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class a_2 {
    public final int resourceId;
    public final Bitmap bitmap;

    a_2(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }
}
