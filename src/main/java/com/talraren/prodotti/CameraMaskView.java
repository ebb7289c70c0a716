/*
 * Draws a scanner overlay on top of a camera preview: two translucent black bands across the top
 * and bottom, and a scan icon in the centre. The icon is decoded once in each constructor. The
 * paint and both rectangles are reused on every draw, and onDraw rewrites only the edges that
 * depend on the view's size.
 */
package com.talraren.prodotti;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CameraMaskView extends View {

    private Paint m_paint = new Paint();

    // RectF in alto
    private RectF m_rMsk1 = new RectF(0f,0f,0f,0f);

    // Rect in basso
    private RectF m_rMsk2 = new RectF(0f,0f,0f,0f);

    // Icona barcode scan
    private Bitmap m_icon = null;

    public CameraMaskView(Context context) {
        super(context);
        m_paint.setAntiAlias(true);
        m_icon = BitmapFactory.decodeResource(getResources(), R.mipmap.bar_qr_code_icon);
    }

    public CameraMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_paint.setAntiAlias(true);
        m_icon = BitmapFactory.decodeResource(getResources(), R.mipmap.bar_qr_code_icon);
    }

    public CameraMaskView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        m_paint.setAntiAlias(true);
        m_icon = BitmapFactory.decodeResource(getResources(), R.mipmap.bar_qr_code_icon);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float wPort = canvas.getWidth();
        float hPort = canvas.getHeight();
        // Both band heights come from the width, not the height. For example, a 1080×1920 view
        // gives marg 324, so the top band covers 0–324 and the bottom band covers 1596–1920.
        float marg  = wPort * 0.3f;

        // Rect da 0,0 a wPort,marg, colore semi trasparente nero
        m_paint.setStyle(Paint.Style.FILL);
        // Alpha 84 out of 255 is roughly one third opaque. The same paint is used later for the
        // icon, so the icon is drawn at this alpha too.
        m_paint.setARGB(84, 0, 0, 0);

        m_rMsk1.right  = wPort;
        m_rMsk1.bottom = marg;
        m_rMsk2.top    = (hPort - marg);
        m_rMsk2.right  = wPort;
        m_rMsk2.bottom = hPort;
        canvas.drawRect(m_rMsk1, m_paint);
        canvas.drawRect(m_rMsk2, m_paint);

        // icona barcode scan
        if(m_icon != null) {
            // This centres the icon on both axes. For example, a 200 px icon in a 1080 px width
            // gives xPos 440. If the view is smaller than the icon, the position goes negative and
            // the icon is clipped.
            float xPos = (wPort - m_icon.getWidth()) * 0.5f;
            float yPos = (hPort - m_icon.getHeight()) * 0.5f;
            canvas.drawBitmap(m_icon, xPos, yPos, m_paint);
        }
    }
}
