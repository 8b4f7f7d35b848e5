/*
 * Overlay drawn over the camera preview. The frame is the middle third of the screen height across
 * the full width, computed once from the default display. Each onDraw draws a 2-pixel-high
 * horizontal red line through the frame's middle in three segments with gaps, plus a short
 * vertical cross mark at the center. The alpha steps through LASER_ALPHA on each draw, and a
 * redraw of the frame area is scheduled after LASER_DELAY, which makes the lines pulse.
 */
package com.alrivia.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

/**
 * This view is overlaid on top of the camera preview. It draws the pulsing
 * laser lines and cross mark across the middle of the viewfinder frame.
 */
public class ViewfinderView extends View {
    /**
     * Eight steps ramp up to opaque and back down; at 100 ms per step, one pulse takes about 800
     * ms.
     */
    protected static final int[]  LASER_ALPHA = { 0x00, 0x40, 0x80, 0xc0, 0xff, 0xc0, 0x80, 0x40 };
    protected static final long   LASER_DELAY = 100L;

    protected final Paint paint;
    protected final Rect  frame;
    protected final int   maskColor = 0x60000000;
    protected final int   laserColor = 0xffff0015;
    protected int         laserAlpha;
    protected int         width;
    protected int         height;

    // This constructor is used when the class is built from an XML resource.
    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);

    	WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    	Display display = windowManager.getDefaultDisplay();

        width = display.getWidth();
        height = display.getHeight();

        // Example: a height of 480 gives frameHeight 160, so the frame spans from y 160 to y 320.
        int  frameHeight = height / 3;
        frame = new Rect(0, frameHeight, width, height - frameHeight);

        // Initialize these once for performance rather than calling them every time in onDraw().
        paint = new Paint();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (frame == null) return;

        paint.setColor(laserColor);
        paint.setAlpha(LASER_ALPHA[laserAlpha]);
        // The index wraps from 7 back to 0, so it always stays within the array.
        laserAlpha = (laserAlpha + 1) % LASER_ALPHA.length;

        int  middle = frame.height() / 2 + frame.top;
        int  center = frame.width()  / 2;

        // Example with width 480: the segments span x 0–224, 232–247 and 256–480, leaving gaps
        // around the center.
        canvas.drawRect(frame.left,      middle - 1, width * 7 / 15, middle + 1, paint);
        canvas.drawRect(width * 15 / 31, middle - 1, width * 16 / 31, middle + 1, paint);
        canvas.drawRect(width * 8 / 15, middle - 1, frame.right, middle + 1, paint);

        // The cross mark is 2 pixels wide and 2 × width / 62 tall; a width of 480 gives 7 above
        // and 7 below the middle. Because frame.left is 0, center equals width / 2.
        canvas.drawRect(center - 1, middle - width / 62, center + 1, width / 62 + middle, paint);

        // Request another update at the animation interval, repainting only the frame area.
        postInvalidateDelayed(LASER_DELAY,
                frame.left,
                frame.top,
                frame.right,
                frame.bottom);
    }

    public void drawViewfinder() {
        // Called through the activity when scanning restarts; each draw schedules the next, so
        // this one invalidate restarts the animation chain.
        invalidate();
    }
}
