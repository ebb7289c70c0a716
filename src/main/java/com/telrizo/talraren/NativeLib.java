/*
 * Loads native-lib when the class loads and exposes its image code scanner and scanner lock calls.
 */
package com.telrizo.talraren;

public class NativeLib {

    static {
        System.loadLibrary("native-lib");
    }

    public static native String scanCode(byte[] image, int width, int height, boolean invert);
    public static native void lockScanner();
    public static native void unlockScanner();
}
