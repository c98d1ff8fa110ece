// Stand-in for the cropper's view (the app names only the type and its guidelines option).
package com.theartofdev.edmodo.cropper;

public class CropImageView {
    public enum Guidelines {
        ON
    }
}
