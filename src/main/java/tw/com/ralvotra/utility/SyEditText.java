/*
 * An edit text that turns short taps into a lookup over caller-supplied text ranges and reports
 * the hit range to a listener. It also offers line-based scrolling and visibility checks. Both
 * setTextSegments and setClickTextSegmentDelegate must be called before taps are reported.
 * bringPointIntoView is overridden so that cursor changes do not scroll the view, which leaves
 * scrollToOffset as the way to move it.
 */
package tw.com.ralvotra.utility;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.ArrayList;

public class SyEditText extends AppCompatEditText {
    public interface SegmentClickListener {
        void onSegmentClick(int index, boolean selected);
    }

    /**
     * Touch-down coordinates, compared at ACTION_UP to tell a tap from a drag.
     */
    private int downX;
    private int downY;

    ArrayList<SpanRange> textSegments = null;
    SegmentClickListener clickDelegate = null;

    public SyEditText(Context context) {
        super(context);
    }

    public SyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SyEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean scrollToOffset(int offset) {
        Layout layout = getLayout();
        if (layout == null)
            return false;

        int line = layout.getLineForOffset(offset);
        int totalHeight = line * this.getLineHeight();
        if (totalHeight < 0)
            totalHeight = 0;

        this.scrollTo(0, totalHeight);
        return true;
    }

    public boolean isRangeVisible(int start, int end) {
        return isOffsetVisible(start) && isOffsetVisible(end);
    }

    public boolean isOffsetVisible(int offset) {
        Layout layout = this.getLayout();
        if (layout == null)
            return false;

        int line = layout.getLineForOffset(offset);
        int top = layout.getLineTop(line);
        int bottom = layout.getLineBottom(line);
        int rangeHeight = this.getHeight();
        int scrollY = this.getScrollY();

        // The top and bottom of the line must both lie in [scrollY, scrollY + height), so a line
        // that is only partly shown counts as not visible.
        if (top >= scrollY && top < (scrollY + rangeHeight) && bottom >= scrollY && bottom < (scrollY + rangeHeight))
            return true;
        return false;
    }

    @Override
    public boolean bringPointIntoView(int offset) {
        // Returns true without scrolling, so the view is not moved automatically to follow the
        // cursor.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x, y, off;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) event.getX();
                downY = (int) event.getY();
                break;

            case MotionEvent.ACTION_UP:
                x = (int) event.getX();
                y = (int) event.getY();
                // only a short movement counts as a click
                if (Math.abs(x - downX) < 15 && Math.abs(y - downY) < 15) {
                    // Padding is subtracted and scroll is added to convert view coordinates into
                    // layout coordinates, so taps on scrolled text resolve to the right offset.
                    x -= getTotalPaddingLeft();
                    y -= getTotalPaddingTop();
                    x += getScrollX();
                    y += getScrollY();

                    Layout layout = getLayout();
                    // With no layout the tap is consumed and goes no further.
                    if (layout == null)
                        return true;

                    int line = layout.getLineForVertical(y);
                    off = layout.getOffsetForHorizontal(line, x);

                    // Without a listener or ranges, the tap falls through to the superclass
                    // handling.
                    if (clickDelegate == null || textSegments == null)
                        break;

                    // Ranges are checked in list order with an exclusive end, so the first range
                    // containing the offset wins and the rest are skipped.
                    for (int i = 0; i < textSegments.size(); i++) {
                        SpanRange range = textSegments.get(i);
                        if (off >= range.start && off < range.end) {
                            clickDelegate.onSegmentClick(range.index, range.selected);
                            return true;
                        }
                    }
                } else {
                    // A drag is consumed here, so the superclass never receives this UP event.
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    public void setClickTextSegmentDelegate(SegmentClickListener listener) {
        clickDelegate = listener;
    }

    public void setTextSegments(ArrayList<SpanRange> ranges) {
        textSegments = ranges;
    }
}
