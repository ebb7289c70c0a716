/*
 * Stand-in for the native library "native-lib" that com.telrizo.talraren.NativeLib loads: the
 * project doesn't hold it and no registry serves it. This Robolectric shadow replaces NativeLib's
 * static block (no library to load) and its three methods. scanCode decodes the luminance plane of
 * an NV21 camera frame with ZXing; lockScanner and unlockScanner are a real lock around it.
 */
package stubs;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.telrizo.talraren.NativeLib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.concurrent.locks.ReentrantLock;

@Implements(NativeLib.class)
public class ShadowNativeLib {
    private static final ReentrantLock gScanner = new ReentrantLock();

    @Implementation
    protected static void __staticInitializer__() {
    }

    /**
     * Returns the text of the code in the frame, or null when it holds none. With rotated set, the
     * frame is turned a quarter clockwise first, as the preview shows it.
     */
    @Implementation
    protected static String scanCode(byte[] image, int width, int height, boolean rotated) {
        byte[] luminance = image;
        if (rotated) {
            luminance = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    luminance[x * height + (height - 1 - y)] = image[y * width + x];
                }
            }
            int w = width;
            width = height;
            height = w;
        }
        PlanarYUVLuminanceSource source =
                new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false);
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
                    Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
        } catch (ReaderException e) {
            return null;
        }
    }

    @Implementation
    protected static void lockScanner() {
        gScanner.lock();
    }

    @Implementation
    protected static void unlockScanner() {
        gScanner.unlock();
    }
}
