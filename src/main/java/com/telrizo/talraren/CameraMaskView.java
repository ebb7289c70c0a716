/*
 * Draws a translucent overlay on a camera preview: onDraw darkens a band at the top and another at
 * the bottom, then centres a bitmap decoded from a mipmap resource. The three constructors set up
 * the same anti-aliased paint and bitmap, and the two rectangles are reused across draws with only
 * their edges updated.
 */
package com.telrizo.talraren;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CameraMaskView extends View {
    private final Paint m_paint;
    private final Bitmap m_icon;
    /**
     * Left and top stay at zero for the top band, so only its right and bottom edges are set while
     * drawing.
     */
    private final RectF m_rMsk1 = new RectF(0.0f, 0.0f, 0.0f, 0.0f);
    private final RectF m_rMsk2 = new RectF(0.0f, 0.0f, 0.0f, 0.0f);

    public CameraMaskView(Context context) {
        super(context);
        m_paint = new Paint();
        m_paint.setAntiAlias(true);
        m_icon = BitmapFactory.decodeResource(getResources(), R.mipmap.bar_qr_code_icon);
    }

    public CameraMaskView(Context context, AttributeSet attributes) {
        super(context, attributes);
        m_paint = new Paint();
        m_paint.setAntiAlias(true);
        m_icon = BitmapFactory.decodeResource(getResources(), R.mipmap.bar_qr_code_icon);
    }

    public CameraMaskView(Context context, AttributeSet attributes, int defStyle) {
        super(context, attributes, defStyle);
        m_paint = new Paint();
        m_paint.setAntiAlias(true);
        m_icon = BitmapFactory.decodeResource(getResources(), R.mipmap.bar_qr_code_icon);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final float width = canvas.getWidth();
        final float height = canvas.getHeight();
        // The band height comes from the width, not the height: a width of 1080 gives y = 324, so
        // one band covers 0 to 324 and the other covers height - 324 to height.
        final float y = 0.30f * width;

        m_paint.setStyle(Paint.Style.FILL);
        m_paint.setARGB(84, 0, 0, 0);
        m_rMsk1.right = width;
        m_rMsk1.bottom = y;
        m_rMsk2.top = height - y;
        m_rMsk2.right = width;
        m_rMsk2.bottom = height;
        canvas.drawRect(m_rMsk1, m_paint);
        canvas.drawRect(m_rMsk2, m_paint);
        // BitmapFactory.decodeResource returns null when the resource cannot be decoded, so the
        // icon is drawn only when it loaded.
        if (m_icon != null) {
            canvas.drawBitmap(m_icon, 0.5F * (width - m_icon.getWidth()), 0.5F * (height - m_icon.getHeight()), m_paint);
        }
    }
}
