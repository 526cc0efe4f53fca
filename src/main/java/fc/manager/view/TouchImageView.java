package fc.manager.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view with pinch and double-tap zoom and panning. A single tap reaches the click
 * listener. While not zoomed (or at an edge) it cannot scroll, so the ViewPager takes the swipe.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_SCALE = 4f;

    private Matrix matrix = new Matrix();
    private float scale = 1f;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                zoom(scale > 1f ? 1f / scale : 2f, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                matrix.postTranslate(-dx, -dy);
                fit();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        reset();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        reset();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress())
            gestureDetector.onTouchEvent(event);
        // Two fingers belong to the pinch, not to the pager.
        if (event.getPointerCount() > 1)
            getParent().requestDisallowInterceptTouchEvent(true);
        return true;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        RectF r = bounds();
        return scale > 1f && r != null && (direction < 0 ? r.left < -1 : r.right > getWidth() + 1);
    }

    /**
     * Fits the image centred in the view, unzoomed. Also called by the super constructor, before
     * the fields are set.
     */
    private void reset() {
        Drawable d = getDrawable();
        if (matrix == null)
            return;
        matrix.reset();
        scale = 1f;
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && getWidth() > 0) {
            matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        setImageMatrix(matrix);
    }

    private void zoom(float factor, float x, float y) {
        float target = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
        matrix.postScale(target / scale, target / scale, x, y);
        scale = target;
        fit();
    }

    /**
     * Centres the image along a side where it is smaller than the view, and keeps its edges on
     * the view's edges where it is larger.
     */
    private void fit() {
        RectF r = bounds();
        if (r == null)
            return;
        matrix.postTranslate(offset(r.left, r.right, getWidth()), offset(r.top, r.bottom, getHeight()));
        setImageMatrix(matrix);
    }

    private static float offset(float start, float end, int size) {
        if (end - start <= size)
            return (size - (end - start)) / 2 - start;
        if (start > 0)
            return -start;
        return end < size ? size - end : 0;
    }

    private RectF bounds() {
        Drawable d = getDrawable();
        if (d == null)
            return null;
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        matrix.mapRect(r);
        return r;
    }
}
