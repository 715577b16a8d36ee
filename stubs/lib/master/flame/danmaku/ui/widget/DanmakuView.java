/*
 * Stand-in for DanmakuView of DanmakuFlameMaster (master.flame.danmaku), which is not served.
 * A plain View that keeps the added texts and scrolls each once from right to left over its own
 * line; a text with a border colour is framed. Only the members that BarrageManager calls, and
 * getTexts to read the shown texts back.
 */
package master.flame.danmaku.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DanmakuView extends View {
    /**
     * Every text scrolls for this fixed time, at the fixed size set in the constructor; the
     * library takes duration and text size from its DanmakuContext and from each BaseDanmaku.
     */
    private static final long DURATION = 6000;
    private final List<Item> items = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean prepared;
    private int nextLine;

    public DanmakuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
    }

    /** Clears the texts and starts taking new ones. */
    public void prepare() {
        items.clear();
        nextLine = 0;
        prepared = true;
        invalidate();
    }

    /** Adds a text; borderColor 0 draws no frame. Ignored until prepare(). */
    public void addDanmaku(CharSequence text, int textColor, int borderColor) {
        // The library's prepare takes a BaseDanmakuParser and a DanmakuContext, and its addDanmaku
        // takes a BaseDanmaku; these simpler signatures exist only in this stub.
        if (!prepared || text == null) {
            return;
        }
        items.add(new Item(text.toString(), textColor, borderColor, SystemClock.uptimeMillis(), nextLine++));
        invalidate();
    }

    /** The texts added since prepare() that have not yet scrolled off. */
    public List<String> getTexts() {
        List<String> texts = new ArrayList<>();
        for (Item item : items) {
            texts.add(item.text);
        }
        return texts;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long now = SystemClock.uptimeMillis();
        float lineHeight = paint.getFontSpacing();
        int lines = Math.max(1, (int) (getHeight() / lineHeight));
        for (Iterator<Item> it = items.iterator(); it.hasNext(); ) {
            Item item = it.next();
            float width = paint.measureText(item.text);
            float x = getWidth() - (getWidth() + width) * (now - item.time) / DURATION;
            if (x < -width) {
                it.remove();
                continue;
            }
            float y = (item.line % lines + 1) * lineHeight;
            if (item.border != 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(item.border);
                canvas.drawRect(x - 4, y - lineHeight + paint.descent(), x + width + 4, y + paint.descent(), paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(item.color);
            canvas.drawText(item.text, x, y, paint);
        }
        if (!items.isEmpty()) {
            postInvalidateOnAnimation();
        }
    }

    private static class Item {
        final String text;
        final int color, border, line;
        final long time;

        Item(String text, int color, int border, long time, int line) {
            this.text = text;
            this.color = color;
            this.border = border;
            this.time = time;
            this.line = line;
        }
    }
}
