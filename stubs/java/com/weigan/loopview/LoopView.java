// Stand-in for LoopView's com.weigan.loopview.LoopView (com.weigan:loopView, a wheel picker, not
// served here). Only what the app's code uses: setItems, setInitPosition, setCurrentPosition,
// getSelectedItem, setListener, setCenterTextColor, setDividerColor.
package com.weigan.loopview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel picker: rows of text with the selected item in the middle between two divider lines,
 * the others in grey above and below. The list loops, as the library's does by default (after
 * the last item comes the first). Dragging turns the wheel; when the finger lifts it settles on
 * the middle row and, if that changed, tells the listener. Setting a position does not tell the
 * listener, as in the library.
 */
public class LoopView extends View {

    private static final int VISIBLE_ROWS = 7;
    private static final int OUTER_TEXT_COLOR = 0xFFAFAFAF;

    private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float rowHeight;
    private List<String> items;
    private int selectedItem;
    private float scrollOffset;
    private float lastY;
    private int selectedAtTouch;
    private OnItemSelectedListener listener;

    public LoopView(Context context) {
        this(context, null);
    }

    public LoopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics());
        centerPaint.setTextSize(textSize);
        centerPaint.setTextAlign(Paint.Align.CENTER);
        centerPaint.setColor(Color.BLACK);
        outerPaint.setTextSize(textSize);
        outerPaint.setTextAlign(Paint.Align.CENTER);
        outerPaint.setColor(OUTER_TEXT_COLOR);
        dividerPaint.setColor(OUTER_TEXT_COLOR);
        dividerPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
        rowHeight = textSize * 2.2f;
    }

    public final void setListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Shows these items, keeping the selected index when it is still in the list (else the first).
     */
    public final void setItems(List<String> items) {
        this.items = new ArrayList<>(items);
        if (selectedItem >= this.items.size()) {
            selectedItem = 0;
        }
        scrollOffset = 0;
        requestLayout();
        invalidate();
    }

    /**
     * Selects this index. A negative one selects the first item; one past the items (or any,
     * before setItems) is ignored, as in the library.
     */
    public final void setInitPosition(int initPosition) {
        if (initPosition < 0) {
            select(0);
        } else if (items != null && items.size() > initPosition) {
            select(initPosition);
        }
    }

    /**
     * Turns the wheel to this index when it is one of the items.
     */
    public void setCurrentPosition(int position) {
        if (items != null && position >= 0 && position < items.size()) {
            select(position);
        }
    }

    public final int getSelectedItem() {
        return selectedItem;
    }

    public void setCenterTextColor(int centerTextColor) {
        centerPaint.setColor(centerTextColor);
        invalidate();
    }

    public void setDividerColor(int dividerColor) {
        dividerPaint.setColor(dividerColor);
        invalidate();
    }

    private void select(int index) {
        selectedItem = index;
        scrollOffset = 0;
        invalidate();
    }

    private int wrap(int index) {
        int size = items.size();
        return ((index % size) + size) % size;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = resolveSize((int) (rowHeight * VISIBLE_ROWS), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getHeight() / 2f;
        float centerX = getWidth() / 2f;
        canvas.drawLine(0, centerY - rowHeight / 2, getWidth(), centerY - rowHeight / 2, dividerPaint);
        canvas.drawLine(0, centerY + rowHeight / 2, getWidth(), centerY + rowHeight / 2, dividerPaint);
        if (items == null || items.isEmpty()) {
            return;
        }
        int half = (int) Math.ceil(getHeight() / rowHeight / 2) + 1;
        for (int row = -half; row <= half; row++) {
            float rowCenter = centerY + row * rowHeight + scrollOffset;
            Paint paint = row == 0 ? centerPaint : outerPaint;
            float baseline = rowCenter - (paint.ascent() + paint.descent()) / 2;
            canvas.drawText(items.get(wrap(selectedItem + row)), centerX, baseline, paint);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (items == null || items.isEmpty()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                selectedAtTouch = selectedItem;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                scrollOffset += event.getY() - lastY;
                lastY = event.getY();
                // Dragging down brings earlier items to the middle.
                while (scrollOffset > rowHeight / 2) {
                    scrollOffset -= rowHeight;
                    selectedItem = wrap(selectedItem - 1);
                }
                while (scrollOffset < -rowHeight / 2) {
                    scrollOffset += rowHeight;
                    selectedItem = wrap(selectedItem + 1);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                scrollOffset = 0;
                invalidate();
                if (selectedItem != selectedAtTouch && listener != null) {
                    listener.onItemSelected(selectedItem);
                }
                return true;
            default:
                return true;
        }
    }
}
