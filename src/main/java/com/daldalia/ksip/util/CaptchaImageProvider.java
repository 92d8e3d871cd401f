/*
 * Makes the picture captcha of the register, forgot-password and bind-mobile screens: a random
 * four-character code drawn with a few noise lines into a Bitmap.
 */
package com.daldalia.ksip.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

/**
 * Shared by every screen through getInstance: createBitmap makes a new code and getCode returns
 * the last one made, so input must be checked against getCode before the next createBitmap
 * replaces it.
 */
public class CaptchaImageProvider {
    private static final String CHARS = "23456789abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ";
    private static CaptchaImageProvider instance;

    private final Random random = new Random();
    /**
     * Null until createBitmap runs for the first time.
     */
    private String code;

    public static synchronized CaptchaImageProvider getInstance() {
        if (instance == null) {
            instance = new CaptchaImageProvider();
        }
        return instance;
    }

    public Bitmap createBitmap() {
        StringBuilder sb = new StringBuilder();
        // Four independent picks, repeats allowed, giving 55^4 possible codes.
        for (int i = 0; i < 4; i++) {
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        code = sb.toString();

        int width = 200, height = 80;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(238, 238, 238));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(50);
        paint.setFakeBoldText(true);
        for (int i = 0; i < code.length(); i++) {
            // Channels below 150 keep each character darker than the light grey background.
            paint.setColor(Color.rgb(random.nextInt(150), random.nextInt(150), random.nextInt(150)));
            // Characters start 45 px apart from x 20, so the last starts at 155 inside the 200 px
            // width; each baseline is between 55 and 69 in the 80 px height.
            canvas.drawText(String.valueOf(code.charAt(i)), 20 + i * 45, 55 + random.nextInt(15), paint);
        }
        paint.setStrokeWidth(2);
        for (int i = 0; i < 3; i++) {
            paint.setColor(Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256)));
            // Three lines of any colour between random points anywhere in the image, over the
            // text.
            canvas.drawLine(random.nextInt(width), random.nextInt(height), random.nextInt(width), random.nextInt(height), paint);
        }
        return bitmap;
    }

    public String getCode() {
        return code;
    }
}
