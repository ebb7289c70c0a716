/*
 * Draws a yellow rounded badge with a black count at the top-left of an image button whenever the
 * count is at least one. setNotifyCount stores the value and invalidates the view. onDraw then
 * recomputes the badge size and text position on every draw, reusing one Paint and two rectangles.
 */
package com.telrizo.talraren;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatImageButton;

public class VNotifyButton extends AppCompatImageButton {

    private final Paint         m_paint = new Paint();
    private final Rect          m_txtR  = new Rect();
    /**
     * Left and top stay 0, so the badge is anchored at the top-left corner and its width and
     * height equal right and bottom.
     */
    private final RectF         m_drwR  = new RectF(0.0F, 0.0F, 0.0F, 0.0F);
    private int                 m_notifyCount = 0;

    public VNotifyButton(Context context) {
        super(context);
        this.m_paint.setAntiAlias(true);
    }
    public VNotifyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.m_paint.setAntiAlias(true);
    }
    public VNotifyButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.m_paint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.m_notifyCount < 1)
            return;
        // The side is 62.5% of the canvas height minus 6px, so a 48px tall canvas gives a 24x24
        // square.
        this.m_drwR.right = (canvas.getHeight() * 0.625F) - 6.0F;
        this.m_drwR.bottom = this.m_drwR.right;

        String sCount = String.valueOf(this.m_notifyCount);

        this.m_paint.setTextAlign(Paint.Align.LEFT);
        this.m_paint.setTextSize(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                10.0F,
                this.getResources().getDisplayMetrics()));
        this.m_paint.getTextBounds(
                sCount,
                0,
                sCount.length(),
                this.m_txtR);

        // If the text plus 12px of padding does not fit, only the width grows. For example, text
        // bounds 1..21 set right to 33, giving a 33x24 pill with corner radius 12.
        if (this.m_drwR.right - this.m_drwR.left - 12.0F < (this.m_txtR.right - this.m_txtR.left))
            this.m_drwR.right = this.m_txtR.right + 12;

        float yPos = this.m_drwR.height();
        float xSize = this.m_drwR.width();

        this.m_paint.setStyle(Paint.Style.FILL);
        this.m_paint.setARGB(255, 230, 205, 0);
        float x = this.m_drwR.height() * 0.5F;
        canvas.drawRoundRect(this.m_drwR, x, x, this.m_paint);

        // Centres the text in the badge. drawText positions by baseline, so the bounds' left and
        // bottom offsets are subtracted to move the bounds' centre onto the badge centre.
        x = (xSize * 0.5F) - (this.m_txtR.width() * 0.5F) - this.m_txtR.left;
        float y = (yPos * 0.5F) + (this.m_txtR.height() * 0.5F) - this.m_txtR.bottom;
        this.m_paint.setColor(Color.BLACK);
        canvas.drawText(sCount, x, y, this.m_paint);
    }

    public void setNotifyCount(int count) {
        this.m_notifyCount = count;
        this.invalidate();
    }
    public int getNotifyCount() {
        return this.m_notifyCount;
    }

}
