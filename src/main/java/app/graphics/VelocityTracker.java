/*
 * Estimates fling velocity from a stream of movement deltas with decaying history. Each new event
 * halves the distance gathered on each axis and moves that axis's start time halfway toward the
 * last event, and a change of direction restarts the axis. Results are clamped to the view
 * configuration's maximum and set to zero at or below its minimum.
 */
package app.graphics;

import android.view.ViewConfiguration;

public class VelocityTracker
{
    public int maxFlingVelocity;
    public int minFlingVelocity;
    public long lastTime;
    public long pastTimeX, pastTimeY;
    public float deltaX;
    public float deltaY;
    public boolean tracking;

    public VelocityTracker(ViewConfiguration conf)
    {
        minFlingVelocity = conf.getScaledMinimumFlingVelocity();
        maxFlingVelocity = conf.getScaledMaximumFlingVelocity();
    }

    public void reset(long eventTime)
    {
        lastTime = eventTime;
        pastTimeY = eventTime;
        pastTimeX = eventTime;
        deltaX = 0;
        deltaY = 0;
        tracking = true;
    }
    public void addMovement(long eventTime, float dx, float dy)
    {
        if (!tracking)
        {
            reset(eventTime);
        }
        else if (eventTime != lastTime)
        {
            // halve the accumulated history on each new event
            pastTimeX = (pastTimeX + lastTime) / 2;
            deltaX /= 2;
            pastTimeY = (pastTimeY + lastTime) / 2;
            deltaY /= 2;
        }
        // A reversal drops the axis history, and the start time becomes the previous event time.
        // Example: reset at 0 then dx 20 gives deltaX 20; a second event at 10 with dx 20 halves
        // that to 10, keeps pastTimeX at 0 and ends at 30.
        if ((deltaX < 0 && dx > 0) || (deltaX > 0 && dx < 0))
        {
            deltaX = dx;
            pastTimeX = lastTime;
        }
        else
        {
            deltaX += dx;
        }
        if ((deltaY < 0 && dy > 0) || (deltaY > 0 && dy < 0))
        {
            deltaY = dy;
            pastTimeY = lastTime;
        }
        else
        {
            deltaY += dy;
        }
        lastTime = eventTime;
    }
    /**
     * Distance is scaled by 2000 and divided by the span since pastTimeX; with no span, the result
     * saturates to the maximum. Example: deltaX 30 over a span of 10 gives 6000, which is returned
     * if it lies between the limits.
     */
    public float getXVelocity()
    {
        long time = lastTime - pastTimeX;
        float velocity = time > 0 ? 2000 * deltaX / time : Math.signum(deltaX) * maxFlingVelocity;
        if (Math.abs(velocity) > maxFlingVelocity)
        {
            velocity = velocity > 0 ? maxFlingVelocity : -maxFlingVelocity;
        }
        return Math.abs(velocity) > minFlingVelocity ? velocity : 0;
    }
    public float getYVelocity()
    {
        long time = lastTime - pastTimeY;
        float velocity = time > 0 ? 2000 * deltaY / time : Math.signum(deltaY) * maxFlingVelocity;
        if (Math.abs(velocity) > maxFlingVelocity)
        {
            velocity = velocity > 0 ? maxFlingVelocity : -maxFlingVelocity;
        }
        return Math.abs(velocity) > minFlingVelocity ? velocity : 0;
    }
    /**
     * The next addMovement then starts afresh through reset.
     */
    public void clear()
    {
        tracking = false;
    }
}
