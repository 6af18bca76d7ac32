/*
 * Stand-in for the Android-only org.opencv.android.OpenCVLoader (its natives exist only in the Android
 * AAR org.opencv:opencv): loads the desktop natives of org.openpnp:opencv instead. Copied into the
 * build by tools/android-res.sh.
 */
package org.opencv.android;

public class OpenCVLoader {
    public static boolean initLocal() {
        nu.pattern.OpenCV.loadLocally();
        return true;
    }
}
