/*
 * TextView that outlines its text. When a stroke width is set, it first draws the laid-out text
 * with a stroked paint in the outline color. Then TextView draws the normal filled text on top of
 * it.
 */
package com.kq.kanqiu.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 描边文字：先用描边色画一遍文字轮廓，再正常画文字
 */
public class StrokeTextView extends TextView {
    /**
     * Both start at 0, so no outline is drawn until setStrokeWdith sets a positive width.
     */
    int strokeColor;
    int strokeWidth;

    public StrokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColorStroke(int color) {
        strokeColor = color;
        invalidate();
    }

    public void setStrokeWdith(int width) {
        strokeWidth = width;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        // getLayout is null before the first layout pass, so the outline is skipped until then.
        if (strokeWidth > 0 && layout != null) {
            TextPaint paint = getPaint();
            // The paint is shared with TextView, so its color is saved here. Style, width and
            // color are put back after the outline, or super.onDraw would draw stroked text too.
            int color = paint.getColor();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(strokeColor);
            canvas.save();
            // Moves to where TextView places its layout, so the outline lines up with the text
            // drawn by super.
            canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
            layout.draw(canvas);
            canvas.restore();
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(0);
            paint.setColor(color);
        }
        super.onDraw(canvas);
    }
}
