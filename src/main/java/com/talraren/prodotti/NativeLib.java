/*
 * Loads native-lib on first use of the class and exposes its scanner locking and code-scanning
 * entry points.
 */
package com.talraren.prodotti;

public class NativeLib {

    static {
        System.loadLibrary("native-lib");
    }

    public static native void lockScanner();
    public static native void unlockScanner();
    public static native String scanCode(byte[] imgData,int width, int height,boolean crop);
}
