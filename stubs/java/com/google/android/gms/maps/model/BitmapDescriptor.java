// Stand-in for Google Maps' BitmapDescriptor (needs Play services, which the host lacks): a marker's
// picture, or null for the default marker of a hue.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public class BitmapDescriptor {
    final Bitmap bitmap;
    final float hue;

    BitmapDescriptor(Bitmap bitmap, float hue) {
        this.bitmap = bitmap;
        this.hue = hue;
    }
}
