/*
 * Draws a vertical list of texts from a StringWheelAdapter around a highlighted middle row, and
 * turns vertical drags into steps of the current item. onTouchEvent adds each drag to
 * scrollingOffset. Each time the offset passes half an item height, it calls setCurrentItem with
 * the previous or next index and takes one item height back off, so onDraw only shifts the rows by
 * what is left. setCurrentItem is where listeners hear of a change; setAdapter clamps the index
 * without telling them. getTextAt and setCurrentItem share the same wrap rule for cyclic wheels.
 */
package widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of texts: the item in the middle is the current one, a drag up or down moves to
 * the next or previous item, one item per item height dragged. Cyclic wheels go round from the last
 * item to the first; each change of the current item is told to the changing listeners.
 */
public class TimeWheelView extends View {

    /**
     * Text size in scale-independent pixels, so the rows follow the user's font scale; the
     * constructor turns it into px.
     */
    private static final int TEXT_SIZE_SP = 18;
    private static final int TEXT_COLOR = 0xFF999999;
    private static final int SELECTED_TEXT_COLOR = 0xFF333333;
    private static final int LINE_COLOR = 0xFFDDDDDD;

    /**
     * Null until setAdapter is called; getItemsCount then reports 0, so touches are refused,
     * setCurrentItem does nothing and onDraw draws no texts.
     */
    private StringWheelAdapter adapter;
    private int visibleItems = 5;
    private boolean cyclic = false;
    private int currentItem = 0;
    private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

    private Paint itemPaint;
    private Paint selectedPaint;
    private Paint linePaint;
    private int itemHeight;

    /**
     * How far the items are dragged from their resting place, in px; less than one item height.
     */
    private float scrollingOffset = 0;
    /**
     * Y of the previous touch event, so each ACTION_MOVE adds only the distance moved since then.
     */
    private float lastY;

    public TimeWheelView(Context context) {
        super(context);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP,
                context.getResources().getDisplayMetrics());
        itemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        itemPaint.setTextSize(textSize);
        itemPaint.setColor(TEXT_COLOR);
        itemPaint.setTextAlign(Paint.Align.CENTER);
        // Copies the anti-aliasing, size and centre alignment set above, so the selected row
        // differs only in colour.
        selectedPaint = new Paint(itemPaint);
        selectedPaint.setColor(SELECTED_TEXT_COLOR);
        linePaint = new Paint();
        linePaint.setColor(LINE_COLOR);
        linePaint.setStrokeWidth(2);
        // Row height is 2.2 times the text height: with 18 sp at 3 px per sp the text is 54 px and
        // a row 118 px (118.8 cut to an int). It sets the measured height, the row spacing and the
        // drag distance per step.
        itemHeight = (int) (textSize * 2.2f);
        setBackgroundColor(Color.WHITE);
    }

    public void setAdapter(StringWheelAdapter adapter) {
        this.adapter = adapter;
        int count = getItemsCount();
        // A new adapter may have fewer items, so the index is clamped to the last one, or 0 when
        // empty, without telling the listeners.
        if (currentItem >= count) {
            currentItem = count > 0 ? count - 1 : 0;
        }
        // Any drag offset belonged to the old items, so the rows start again from their resting
        // place.
        scrollingOffset = 0;
        // The widest text can change with the items, so the view is measured again.
        requestLayout();
        invalidate();
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
        invalidate();
    }

    public void setCyclic(boolean isCyclic) {
        this.cyclic = isCyclic;
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Makes index the current item (a cyclic wheel takes any index round; others ignore one out of
     * range) and tells the listeners when it changed.
     */
    public void setCurrentItem(int index) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        if (index < 0 || index >= count) {
            if (!cyclic) {
                return;
            }
            // Adding count before the second modulo makes negative indexes wrap too: with 12
            // items, -1 gives ((-1 % 12) + 12) % 12 = 11, and 13 gives 1.
            index = ((index % count) + count) % count;
        }
        // Setting the index the wheel already has does nothing, so listeners only hear of real
        // changes, getting the old index first and then the new one.
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            for (OnWheelChangedListener listener : changingListeners) {
                listener.onChanged(this, old, currentItem);
            }
            invalidate();
        }
    }

    private int getItemsCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    /**
     * Text of the item index steps away from the current one, or null where a non-cyclic wheel
     * has none.
     */
    private String getTextAt(int index) {
        int count = getItemsCount();
        if (count == 0) {
            return null;
        }
        // index is an absolute position: onDraw passes currentItem plus the row's distance from
        // the middle. Rows before the first or after the last item are therefore blank on a
        // non-cyclic wheel and wrap round on a cyclic one.
        if (index < 0 || index >= count) {
            if (!cyclic) {
                return null;
            }
            index = ((index % count) + count) % count;
        }
        return adapter.getItem(index);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = 0;
        // Width comes from the widest text in the selected paint, so the view does not change
        // width as the current item moves.
        for (int i = 0; i < getItemsCount(); i++) {
            String text = adapter.getItem(i);
            if (text != null) {
                maxWidth = Math.max(maxWidth, (int) selectedPaint.measureText(text));
            }
        }
        // One item height is added to the text width as side room; resolveSize keeps the result
        // within any limit the parent's spec sets.
        int width = resolveSize(maxWidth + itemHeight + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        // Height fits visibleItems rows: 5 rows of 118 px ask for 590 px plus padding.
        int height = resolveSize(itemHeight * visibleItems + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        // The two lines frame the middle row, half an item height above and below the centre.
        canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
        canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);
        // One row more than half on each side: with 5 visible items, rows -3 to 3 are drawn, so a
        // row sliding in during a drag is already there.
        int half = visibleItems / 2 + 1;
        for (int i = -half; i <= half; i++) {
            String text = getTextAt(currentItem + i);
            if (text == null) {
                continue;
            }
            Paint paint = i == 0 ? selectedPaint : itemPaint;
            // Row i sits i item heights from the centre, shifted by the drag: with an offset of 30
            // and a height of 118, row -1 is drawn at centre minus 88.
            float y = centerY + i * itemHeight + scrollingOffset;
            // Ascent is negative and descent positive, so moving down by minus half their sum puts
            // the text's vertical middle on y.
            float baseline = y - (paint.ascent() + paint.descent()) / 2f;
            canvas.drawText(text, centerX, baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getItemsCount() == 0) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over a drag that started on the wheel.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                scrollingOffset += event.getY() - lastY;
                lastY = event.getY();
                // dragging down brings the previous items into the middle, dragging up the next
                while (scrollingOffset > itemHeight / 2f) {
                    // A non-cyclic wheel has nothing before its first item, so the drag is dropped
                    // and the rows snap back.
                    if (!cyclic && currentItem == 0) {
                        scrollingOffset = 0;
                        break;
                    }
                    // Each pass steps one item and takes one item height off: with a height of
                    // 118, an offset of 130 becomes the previous item and 12.
                    setCurrentItem(currentItem - 1);
                    scrollingOffset -= itemHeight;
                }
                while (scrollingOffset < -itemHeight / 2f) {
                    // Same stop at the last item of a non-cyclic wheel.
                    if (!cyclic && currentItem == getItemsCount() - 1) {
                        scrollingOffset = 0;
                        break;
                    }
                    setCurrentItem(currentItem + 1);
                    scrollingOffset += itemHeight;
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // On release or cancel the rows snap back to rest; the current item stays where
                // the drag left it.
                scrollingOffset = 0;
                invalidate();
                break;
        }
        // Returns true for every action of an accepted gesture, so the view keeps getting the rest
        // of it.
        return true;
    }
}
