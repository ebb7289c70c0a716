/*
 * Image button that paints a count badge over its normal image. When the count is 1 or more, a
 * yellow rounded box holding the number in black is drawn at the top-left corner. setNotifyCount
 * stores the count and invalidates the view, so the next onDraw shows, updates or hides the badge.
 */
package com.talraren.prodotti;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import androidx.appcompat.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.util.TypedValue;

public class VNotifyButton extends AppCompatImageButton {
    private Paint m_paint = new Paint();
    private Rect m_txtR = new Rect();
    /**
     * Left and top stay 0; right and bottom are set again on every draw, so a widened box never
     * carries over.
     */
    private RectF m_drwR = new RectF(0.0f, 0.0f, 0.0f, 0.0f);
    private int m_notifyCount = 0;

    public VNotifyButton(Context context) {
        super(context);
        m_paint.setAntiAlias(true);
    }

    public VNotifyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_paint.setAntiAlias(true);
    }

    public VNotifyButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        m_paint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        if (m_notifyCount < 1)
            return;

        // The badge side is 62.5% of the canvas height minus 6 px: a 96 px tall button gets a 54 x
        // 54 box.
        m_drwR.right = canvas.getHeight() * 0.625f - 6.0f;
        m_drwR.bottom = m_drwR.right;
        String text = String.valueOf(m_notifyCount);
        float posx, posy;
        m_paint.setTextAlign(Paint.Align.LEFT);

        int txtSize = 10;
        m_paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, txtSize, getResources().getDisplayMetrics()));
        m_paint.getTextBounds(text, 0, text.length(), m_txtR);
        float wret = m_drwR.right - m_drwR.left - 12.0f;    //margin
        // When the text is wider than the box less its 12 px margin, only the width grows, to the
        // text bounds' right plus 12.
        if (wret < (m_txtR.right - m_txtR.left)) {
            m_drwR.right = m_txtR.right + 12;
        }
        posx = m_drwR.width();
        posy = m_drwR.height();
        m_paint.setStyle(Paint.Style.FILL);
        m_paint.setARGB(255, 230, 205, 0);
        // Half the height as radius makes the ends round: a circle when square, a pill when
        // widened.
        float radX = m_drwR.height() * 0.5f;
        float radY = radX;
        canvas.drawRoundRect(m_drwR, radX, radY, m_paint);
        // Taking off the bounds' left and bottom offsets turns the centred box into the start
        // point and baseline that drawText expects.
        posx = posx * 0.5f - m_txtR.width() * 0.5f - m_txtR.left;
        posy = posy * 0.5f + m_txtR.height() * 0.5f - m_txtR.bottom;
        m_paint.setColor(Color.BLACK);
        canvas.drawText(text, posx, posy, m_paint);
    }

    public void setNotifyCount(int count) {

        m_notifyCount = count;
        invalidate();
    }

    public int getNotifyCount() {

        return m_notifyCount;
    }
}
