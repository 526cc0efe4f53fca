/*
 * Extends the design-library floating action button so that, when the view's animation ends, the
 * superclass handling runs first and then one optional listener is notified.
 */
package fc.manager.view;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.animation.Animation;

public class MyFloatingActionButton extends FloatingActionButton
{

    private Animation.AnimationListener animationListener;

    public MyFloatingActionButton(Context context)
    {
        super(context);
    }

    public MyFloatingActionButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MyFloatingActionButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Replaces any earlier listener; passing null stops the notifications.
     */
    public void setAnimationListener(Animation.AnimationListener l)
    {
        this.animationListener = l;
    }

    @Override
    protected void onAnimationEnd()
    {
        try
        {
            super.onAnimationEnd();
            // The listener gets null instead of the finished Animation, so it must not use its
            // argument.
            if (animationListener != null)
                animationListener.onAnimationEnd(null);
        } catch (Exception e)
        {
        }
    }
}
