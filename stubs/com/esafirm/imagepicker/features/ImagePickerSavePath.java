// Stand-in for the image picker library (not served here): where camera pictures would be saved.
package com.esafirm.imagepicker.features;

public class ImagePickerSavePath {
    private final String path;

    public ImagePickerSavePath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
