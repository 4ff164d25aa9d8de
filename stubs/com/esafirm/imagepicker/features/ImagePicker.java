// Stand-in for the image picker library (a device's gallery, not rebuilt here): start() asks for one
// picture with the system's pick intent under request code 553; the answer (from a test or a try)
// carries "selectedImages", a list of model.Image.
package com.esafirm.imagepicker.features;

import android.app.Activity;
import android.content.Intent;

public class ImagePicker {
    public static final int RC_IMAGE_PICKER = 553;

    public static class ImagePickerWithActivity {
        private final Activity activity;
        private final Intent intent = new Intent(Intent.ACTION_PICK).setType("image/*");

        public ImagePickerWithActivity(Activity activity) {
            this.activity = activity;
        }

        public ImagePickerWithActivity setReturnMode(ReturnMode mode) {
            return this;
        }

        public ImagePickerWithActivity setImageTitle(String title) {
            intent.putExtra(Intent.EXTRA_TITLE, title);
            return this;
        }

        public ImagePickerWithActivity setArrowColor(int color) {
            return this;
        }

        public ImagePickerWithActivity setLimit(int limit) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, limit > 1);
            return this;
        }

        public ImagePickerWithActivity setFolderMode(boolean folderMode) {
            return this;
        }

        public ImagePickerWithActivity setFolderTitle(String title) {
            return this;
        }

        public ImagePickerWithActivity setSavePath(ImagePickerSavePath path) {
            return this;
        }

        public ImagePickerWithActivity setTheme(int theme) {
            return this;
        }

        public void start() {
            activity.startActivityForResult(intent, RC_IMAGE_PICKER);
        }
    }
}
