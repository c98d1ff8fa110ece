// Stand-in for the paracamera helper: there is no camera here, so there is never a picture.
package com.mindorks.paracamera;

import android.graphics.Bitmap;

public class Camera {
    public static final int REQUEST_TAKE_PHOTO = 1234;

    public Bitmap getCameraBitmap() {
        return null;
    }

    public void deleteImage() {
    }
}
