package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

// Stand-in for Google Mobile Ads' banner (not served here), not an ad service: once loadAd is
// called it draws a plain placeholder with the word "Ad" on it.
public class AdView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean loaded;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Counts as loaded at once and tells no listener; the real loadAd works asynchronously.
     */
    public void loadAd(AdRequest request) {
        loaded = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (loaded) {
            canvas.drawColor(Color.LTGRAY);
            paint.setColor(Color.DKGRAY);
            paint.setTextSize(getHeight() / 2f);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("Ad", getWidth() / 2f, getHeight() * 0.68f, paint);
        }
    }
}
