/*
 * Turns an image into raw RGBA bytes for a texture. Both loaders decode a bitmap with
 * BitmapFactory, either from the app assets or from a directory plus file name. They read its
 * packed ARGB pixels into an int array and pass them to loadTextureFromIntBuffer, which reorders
 * the channels, flips the rows and fills a new Texture. A read failure is logged and gives null.
 */
package jp.co.elbelia.sanseidoapp.engine.SampleApplication.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Texture {
    private static final String LOGTAG = "Vuforia_Texture";

    public int mWidth;       /* Width of the texture. */
    public int mHeight;      /* Height of the texture. */
    public int mChannels;    /* Number of channels. */

    /**
     * A single id slot; none of the loaders here write it.
     */
    public int[] mTextureID = new int[1];
    /**
     * Set to true only by loadTextureFromIntBuffer, after mData is filled.
     */
    public boolean mSuccess = false;

    /**
     * Holds width*height*4 bytes, rows stored bottom row first, with the position rewound to 0.
     */
    public ByteBuffer mData;

    public String mFileName;

    /**
     * 引数で与えられた文字列はアプリの assets 内に格納された
     * 画像ファイル名
     * loadTextureFromAppStorage と loadTextureFromApk は引数が異なります
     * 同じメソッド名で定義しないこと
     */
    public static Texture loadTextureFromApk(String fileName,
                                             AssetManager assets)
    {
        InputStream inputStream = null;
        try
        {
            inputStream = assets.open(fileName,
                    AssetManager.ACCESS_BUFFER);

            BufferedInputStream bufferedStream = new BufferedInputStream(
                    inputStream);

            // Decodes the whole stream into a bitmap before the stream is closed on the next line.
            Bitmap bitMap = BitmapFactory.decodeStream(bufferedStream);
            bufferedStream.close();

            // One int per pixel, each packed as ARGB in the Bitmap format.
            int[] data = new int[bitMap.getWidth() * bitMap.getHeight()];
            // 画像をピクセルに分解
            bitMap.getPixels(data, 0, bitMap.getWidth(), 0, 0,
                    bitMap.getWidth(), bitMap.getHeight());

            return loadTextureFromIntBuffer(data, fileName,
                    bitMap.getWidth(), bitMap.getHeight());
        }
        catch (IOException e)
        {
            Log.e(LOGTAG, "Failed to log texture '" + fileName + "' from APK");
            Log.i(LOGTAG, e.getMessage());
            return null;
        }
    }

    /**
     * 引数で与えられた文字列は外部ストレージへのファイルパス
     * ディレクトリパスとファイル名を分けて指定すること
     */
    public static Texture loadTextureFromAppStorage(Context context, String path, String fileName) {
        BufferedInputStream inputStream = null;
        try {
            // The directory and name are joined with File.separator, so "a/b" and "c.png" open
            // "a/b/c.png".
            inputStream = new BufferedInputStream(new
                    FileInputStream(new File(path + File.separator + fileName)));

            Bitmap bitMap = BitmapFactory.decodeStream(inputStream);
            int[] data = new int[bitMap.getWidth() * bitMap.getHeight()];
            bitMap.getPixels(data, 0, bitMap.getWidth(), 0, 0, bitMap.getWidth(), bitMap.getHeight());
            inputStream.close();

            return loadTextureFromIntBuffer(data, fileName, bitMap.getWidth(), bitMap.getHeight());
        } catch(FileNotFoundException e) {
            Log.e(LOGTAG, "FILE NOT FOUND!!!"+fileName);
            Log.i(LOGTAG, e.getMessage());
            return null;
        } catch (IOException e) {
            Log.e(LOGTAG, "Failed to log texture '" + fileName);
            Log.i(LOGTAG, e.getMessage());
            return null;
        }
    }

    /**
     * The data array must hold at least width*height ints in row order, top row first.
     */
    public static Texture loadTextureFromIntBuffer(int[] data, String fileName, int width, int height)
    {
        // int の画像データを byte バッファにコピー
        int numPixels = width * height;
        // Four bytes per pixel, one for each of R, G, B and A.
        byte[] dataBytes = new byte[numPixels * 4];

        for (int p = 0; p < numPixels; ++p)
        {
            final int colour = data[p];
            final int colorindex4 = p * 4;
            // The channels are moved from ARGB to RGBA order: 0x80FF4020 gives the bytes FF, 40,
            // 20, 80.
            dataBytes[colorindex4] = (byte) (colour >>> 16); // R

            dataBytes[colorindex4 + 1] = (byte) (colour >>> 8); // G

            dataBytes[colorindex4 + 2] = (byte) colour; // B

            dataBytes[colorindex4 + 3] = (byte) (colour >>> 24); // A

        }

        Texture texture = new Texture();
        texture.mFileName = fileName;
        texture.mWidth = width;
        texture.mHeight = height;
        texture.mChannels = 4;

        // The direct buffer uses native byte order, which matters only for multi-byte reads; the
        // pixel bytes are copied one at a time.
        texture.mData = ByteBuffer.allocateDirect(dataBytes.length)
                .order(ByteOrder.nativeOrder());
        int rowSize = texture.mWidth * texture.mChannels;
        // Copies the rows in reverse to flip the image vertically: with height 2 and width 3
        // (rowSize 12), r=0 copies bytes 12..23, then r=1 copies bytes 0..11.
        for (int r = 0; r < texture.mHeight; r++)
            texture.mData.put(dataBytes, rowSize * (texture.mHeight - 1 - r),
                    rowSize);
        // Resets the position to 0 after the puts, so a reader starts at the first byte.
        texture.mData.rewind();

        texture.mSuccess = true;

        return texture;
    }
}
