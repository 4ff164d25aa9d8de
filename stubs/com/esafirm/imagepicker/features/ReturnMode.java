// Stand-in for the image picker library (not served here).
package com.esafirm.imagepicker.features;

public enum ReturnMode {
    NONE
}
