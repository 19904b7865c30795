// Stand-in for com.yzq.zxinglibrary.android.CaptureActivity (yzq's zxing library, not served by any registry): it stands in for the phone camera, and the decoding is done by the served com.google.zxing:core.
package com.yzq.zxinglibrary.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.EnumMap;
import java.util.Map;

/**
 * The scan screen. What the camera would see is the image file (PNG or JPEG) that the system property
 * {@value #IMAGE_PROPERTY} names. On start it decodes the QR code in that image and finishes with RESULT_OK and
 * the text in the extra "codedContent", or with RESULT_CANCELED when no file is named, it cannot be read or no
 * QR code is found in it.
 */
public class CaptureActivity extends Activity {
    public static final String IMAGE_PROPERTY = "ifishtank.qrImage";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = System.getProperty(IMAGE_PROPERTY);
        String text = path != null ? decode(path) : null;
        if (text != null) {
            Intent data = new Intent();
            data.putExtra("codedContent", text);
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private static String decode(String path) {
        Bitmap image = BitmapFactory.decodeFile(path);
        if (image == null)
            return null;
        int width = image.getWidth(), height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
        try {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
            return new QRCodeReader().decode(bitmap, hints).getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}
