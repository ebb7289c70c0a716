/*
 * Sizes a TextureView to a requested width-to-height ratio: setAspectRatio stores the ratio and
 * requests a new layout, and onMeasure then shrinks one side so the measured box keeps that ratio
 * inside the space it is offered.
 */
package com.telrizo.talraren;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

public class AutoFitTextureView extends TextureView
{
    /**
     * Zero in either ratio field means no ratio is set, and onMeasure then uses the offered size
     * unchanged.
     */
    private int m_ratioWidth = 0;
    private int m_ratioHeight = 0;

    public AutoFitTextureView(final Context ctx)
    {
        this( ctx, null);
    }

    public AutoFitTextureView(final Context ctx, final AttributeSet attributes)
    {
       this( ctx, attributes, 0 );
    }

    public AutoFitTextureView( final Context ctx, final AttributeSet attributes, final int defStyle )
    {
        super( ctx, attributes, defStyle );
    }

    public void setAspectRatio( final int width, final int height )
    {
        if ( ( width < 0 ) || ( height < 0 ) )
        {
            throw new IllegalArgumentException( "Size cannot be negative." );
        }

        m_ratioWidth = width;
        m_ratioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure( final int widthMeasureSpec, final int heightMeasureSpec )
    {
        super.onMeasure( widthMeasureSpec, heightMeasureSpec );
        final int width = View.MeasureSpec.getSize( widthMeasureSpec );
        final int height = View.MeasureSpec.getSize( heightMeasureSpec );

        if ( ( m_ratioWidth == 0 ) || ( m_ratioHeight == 0 ) )
        {
            setMeasuredDimension( width, height );
        } else
        {
            // Example with ratio 4:3 and 1080x1920 offered: 1920*4/3 = 2560 exceeds 1080, so width
            // stays 1080 and height becomes 1080*3/4 = 810. Integer division truncates these
            // results.
            if ( width < ( ( height * m_ratioWidth ) / m_ratioHeight ) )
            {
                setMeasuredDimension( width, width * m_ratioHeight / m_ratioWidth );
            } else
            {
                setMeasuredDimension( height * m_ratioWidth / m_ratioHeight, height );
            }
        }
    }
}
