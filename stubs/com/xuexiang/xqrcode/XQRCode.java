// Stand-in for the XQRCode library (outside code not available here): QR encoding and decoding are
// handed on to zxing core; startScan asks for a scan activity by a stand-in action (no camera
// scanner here), whose result comes back to the fragment's onActivityResult.
package com.xuexiang.xqrcode;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.xuexiang.xqrcode.util.QRCodeAnalyzeUtils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public final class XQRCode {
    private static final String TAG = "XQRCode";
    public static final String ACTION_SCAN = "com.xuexiang.xqrcode.stand_in.SCAN";

    /**
     * This stub asks for whatever activity handles the ACTION_SCAN intent, so the scan depends on
     * such an activity being present; XQRCode itself opens its own camera capture screen.
     */
    public static void startScan(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(new Intent(ACTION_SCAN), requestCode);
    }

    public static Bitmap createQRCodeWithLogo(String content, int width, int height, Bitmap logo) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // High error correction, so the code still reads with the logo over its middle.
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
        } catch (WriterException e) {
            Log.e(TAG, "createQRCodeWithLogo: ", e);
            return null;
        }
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        if (logo != null) {
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            int left = width * 2 / 5;
            int top = height * 2 / 5;
            new Canvas(bitmap).drawBitmap(logo, null, new Rect(left, top, width - left, height - top), null);
        }
        return bitmap;
    }

    public static void analyzeQRCode(String picturePath, QRCodeAnalyzeUtils.AnalyzeCallback callback) {
        // Read through a stream: BitmapFactory.decodeFile fails under Robolectric on Java 17 (its
        // native graphics cannot reach java.io's file descriptors).
        Bitmap bitmap = null;
        try (InputStream in = new FileInputStream(picturePath)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Log.e(TAG, "analyzeQRCode: " + picturePath, e);
        }
        if (bitmap == null) {
            callback.onAnalyzeFailed();
            return;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        String result;
        try {
            result = new MultiFormatReader().decode(binaryBitmap, hints).getText();
        } catch (NotFoundException e) {
            Log.e(TAG, "analyzeQRCode: " + picturePath, e);
            callback.onAnalyzeFailed();
            return;
        }
        callback.onAnalyzeSuccess(bitmap, result);
    }
}
