/*
 * Makes four-character captcha codes and draws them into 200×80 bitmaps so they can be checked on
 * the device. generateCode and createImage are separate calls, so the caller keeps the code it
 * generated, draws it, and later compares it with what the user typed. A single shared instance
 * holds the one Random used for codes, colors and noise.
 */
package com.dramerix.manywine.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

/**
 * 本地图形验证码
 */
public class CaptchaManager {

    /**
     * The alphabet leaves out I, O, i, l, o, 0 and 1.
     */
    private static final String CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghjkmnpqrstuvwxyz23456789";
    private static final int CODE_LENGTH = 4;
    private static final int WIDTH = 200;
    private static final int HEIGHT = 80;

    private static CaptchaManager instance;

    private final Random random = new Random();

    /**
     * Synchronized lazy creation gives one instance per process, even when several threads call it
     * first.
     */
    public static synchronized CaptchaManager getInstance() {
        if (instance == null) {
            instance = new CaptchaManager();
        }
        return instance;
    }

    public String generateCode() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < CODE_LENGTH; i++) {
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return sb.toString();
    }

    public Bitmap createImage(String code) {
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(238, 238, 238));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(HEIGHT * 0.6f);
        paint.setFakeBoldText(true);
        // Example: a 4-character code gives step 200/5 = 40. Characters start at x = 20, 60, 100
        // and 140 on baseline 56 (80 × 0.7), at text size 48.
        int step = WIDTH / (code.length() + 1);
        for (int i = 0; i < code.length(); i++) {
            paint.setColor(Color.rgb(random.nextInt(150), random.nextInt(150), random.nextInt(150)));
            canvas.drawText(String.valueOf(code.charAt(i)), step * i + step / 2, HEIGHT * 0.7f, paint);
        }
        paint.setStrokeWidth(2);
        // Three random lines are drawn as noise, with color components up to 199 so they are
        // lighter on average than the text, whose components stay below 150.
        for (int i = 0; i < 3; i++) {
            paint.setColor(Color.rgb(random.nextInt(200), random.nextInt(200), random.nextInt(200)));
            canvas.drawLine(random.nextInt(WIDTH), random.nextInt(HEIGHT), random.nextInt(WIDTH), random.nextInt(HEIGHT), paint);
        }
        return bitmap;
    }
}
