/*
 * Turns text into a QR code bitmap: ZXing lays out the module grid at the requested size, and each
 * cell of that grid becomes one opaque black or white pixel.
 */
package com.obtenex.utilities;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Draws QR codes with ZXing.
 */
public class BarcodeEncoder {

    public Bitmap encodeBitmap(String contents, int width, int height) throws WriterException {
        BitMatrix matrix = new QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, width, height);
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        // Pixels are stored row by row, so cell (x, y) lands at y * w + x; in a 200-wide matrix,
        // cell (3, 2) is index 403.
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }
}
