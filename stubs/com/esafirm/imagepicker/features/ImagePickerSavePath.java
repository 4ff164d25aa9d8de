// Stand-in for the image picker library (not served here): where camera pictures would be saved; the
// stand-in takes no pictures.
package com.esafirm.imagepicker.features;

public class ImagePickerSavePath {
    public ImagePickerSavePath(String path) {}
}
