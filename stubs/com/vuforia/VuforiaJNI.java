package com.vuforia;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Stand-in for the Vuforia engine's native bridge (not served by any registry): only the members
 * RuntimeImageSource calls, with no native library behind them.
 */
class VuforiaJNI {

    static void delete_RuntimeImageSource(long cPtr) {
    }

    static boolean RuntimeImageSource_setImage(long cPtr, RuntimeImageSource self, ByteBuffer pixels, int format,
                                               long sizePtr, Vec2I size, float doubleSize, String name) {
        return pixels != null && size != null && name != null;
    }

    static boolean RuntimeImageSource_setFile(long cPtr, RuntimeImageSource self, String pngFile, int format,
                                              float doubleSize, String name) {
        return pngFile != null && new File(pngFile).isFile() && name != null;
    }
}
