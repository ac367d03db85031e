/*
 * Draws a filled circle whose radius and color follow a smoothed volume level fed in through
 * setVolume, plus fading outline rings that spread out from it. Each onDraw frame ticks the volume
 * function, measures the milliseconds since the previous frame, moves and ages existing rings,
 * then paints the rings and the circle. A new ring is emitted when the volume stops expanding
 * after at least WAVE_INTERVAL ms of expansion. start and stop reset the shared timing, volume and
 * ring state; while enabled, onDraw invalidates itself to keep animating. An optional anchor view
 * moves the drawing center onto that view's center.
 */
package com.landarix.android.fd.view;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.landarix.android.fd.Houndify;
import com.landarix.android.sdk.VoiceSearchUIConfig;
import com.landarix.android.voicesdk.R;

import java.util.ArrayList;

public class SearchPulseView extends View {

    /**
     * Constants
     */
    private static final String LOG_TAG = SearchPulseView.class.getSimpleName();
    private static final boolean LOG_DEBUG = false;

    /**
     * Ring speed in pixels per second at full volume ratio; updateWaves multiplies it by elapsed
     * milliseconds / 1000.
     */
    private static final float WAVE_VELOCITY_MAX = 200;
    /**
     * Minimum milliseconds of continuous expansion needed before a falling edge emits a ring.
     */
    private static final int WAVE_INTERVAL = 50;
    /**
     * Ring lifetime in milliseconds; stroke alpha fades linearly over it.
     */
    private static final int WAVE_LIFESPAN = 1000;
    /**
     * A smoothed volume at or above this value gives a volume ratio of 1.
     */
    private static final int VOLUME_MAX = 70;
    private static final int DEFAULT_CIRCLE_START_COLOR = Color.BLACK;
    private static final int DEFAULT_CIRCLE_END_COLOR = Color.RED;
    private static final int DEFAULT_WAVE_STROKE_COLOR = Color.BLACK;

    /**
     * External dependencies
     */
    private View anchorCircleView;

    /**
     * Internal data structures
     */
    private final ArrayList<Wave> waveList = new ArrayList<Wave>();

    /**
     * Misc Definitions
     */
    private long waveTimer;
    /**
     * Expansion state from the previous frame, kept so onDraw can detect the change from expanding
     * to not expanding.
     */
    private boolean expanding = true;

    /**
     * View attributes
     */
    private int minPulseLength = 50;
    /**
     * A value of 0 or less means the circle's growth range is taken from the view width instead.
     */
    private int maxPulseLength = 100;

    private int circleStartColor = DEFAULT_CIRCLE_START_COLOR;
    private int circleEndColor = DEFAULT_CIRCLE_END_COLOR;

    /**
     * When XML attributes are present, this and both pulse lengths are read with a default of 0,
     * so these field defaults only apply without attributes.
     */
    private int waveStrokeWidth = 2;
    private int waveStrokeColor = DEFAULT_WAVE_STROKE_COLOR;

    private long lastTimeStamp = 0;
    /**
     * Separate from View's own enabled state; isEnabled reports this flag, and onDraw keeps
     * requesting frames only while it is set.
     */
    private boolean enabled = false;

    private VolumeFunction volumeFunction = new VolumeFunction();
    private ArgbEvaluator argbEvaluator = new ArgbEvaluator();

    public SearchPulseView(Context context) {
        this(context, null);
    }

    public SearchPulseView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchPulseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        VoiceSearchUIConfig voiceUiConfig = Houndify.get(getContext()).getVoiceSearchUIConfig();

        if (attrs != null) {
            TypedArray a = context.getTheme()
                    .obtainStyledAttributes(attrs, R.styleable.houndify_SearchPulse, 0, 0);
            waveStrokeWidth = a.getDimensionPixelSize(
                    R.styleable.houndify_SearchPulse_hsdk_SearchPulse_waveStrokeWidth, 0);
            minPulseLength = a.getDimensionPixelSize(
                    R.styleable.houndify_SearchPulse_hsdk_SearchPulse_minPulseLength, 0);
            maxPulseLength = a.getDimensionPixelSize(
                    R.styleable.houndify_SearchPulse_hsdk_SearchPulse_maxPulseLength, 0);

            circleStartColor = a.getColor(
                    R.styleable.houndify_SearchPulse_hsdk_SearchPulse_circleStartColor,
                    DEFAULT_CIRCLE_START_COLOR);
            circleEndColor = a.getColor(
                    R.styleable.houndify_SearchPulse_hsdk_SearchPulse_circleEndColor,
                    DEFAULT_CIRCLE_END_COLOR);

            waveStrokeColor = a.getColor(
                    R.styleable.houndify_SearchPulse_hsdk_SearchPulse_waveStrokeColor,
                    DEFAULT_WAVE_STROKE_COLOR);
            // A search button color in the shared UI config overrides the XML stroke color.
            if(voiceUiConfig.getSearchButtonColor() != null) {
                waveStrokeColor =  voiceUiConfig.getSearchButtonColor();
            }

            // Checked only when a maximum is given, since 0 selects the width-based range.
            if (maxPulseLength > 0 && maxPulseLength < minPulseLength) {
                throw new IllegalArgumentException("maxPulseLength(" + maxPulseLength
                        + ") must be greater than minPulseLength(" + minPulseLength + ")");
            }
            a.recycle();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Only becoming VISIBLE requests a redraw, which restarts the self-invalidating loop if
        // enabled.
        switch (visibility) {
            case VISIBLE:
                invalidate();
                break;
        }
    }

    public void setVolume(int vol) {
        volumeFunction.give(vol);
    }

    private double getVolumeRatio() {
        // Capped at 1, so volumes beyond VOLUME_MAX do not grow the circle further.
        return Math.min(1, volumeFunction.getSmoothed() / VOLUME_MAX);
    }

    /**
     * Start does not invalidate by itself; animation runs from the next onDraw, which then keeps
     * invalidating. Setting lastTimeStamp here keeps the first frame's diff small.
     */
    public void start() {
        enabled = true;
        volumeFunction.reset();
        lastTimeStamp = SystemClock.elapsedRealtime();
        waveTimer = 0;
        expanding = true;
        for (Wave w : waveList) {
            Wave.release(w);
        }
        waveList.clear();
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Clearing enabled makes the current onDraw the last one that schedules another.
     */
    public void stop() {
        enabled = false;
        volumeFunction.reset();
        lastTimeStamp = 0;
        waveTimer = 0;
        expanding = true;
        for (Wave w : waveList) {
            Wave.release(w);
        }
        waveList.clear();
    }

    public void setAnchorView(View circle) {
        anchorCircleView = circle;
    }

    private void updateWaves(long diff) {
        // Stepping i back after a removal keeps the element that shifted into slot i from being
        // skipped.
        for (int i = 0; i < waveList.size(); i++) {
            Wave wave = waveList.get(i);
            // Example: velocity 100 and diff 16 ms move the ring outward by 1.6 pixels.
            wave.setDistance(wave.getDistance() + wave.getVelocity() * diff / 1000.0);
            wave.setLifespan(wave.getLifespan() - diff);
            if (wave.getLifespan() <= 0) {
                waveList.remove(i);
                i--;
                Wave.release(wave);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        VoiceSearchUIConfig voiceUiConfig = Houndify.get(getContext()).getVoiceSearchUIConfig();

        // The layout editor has no audio, so a fixed volume is fed to show a visible pulse.
        if (isInEditMode()) {
            volumeFunction.give(50);
        }

        volumeFunction.tick();

        long newTimestamp = SystemClock.elapsedRealtime();
        long diff = newTimestamp - lastTimeStamp;
        lastTimeStamp = newTimestamp;

        // Captured before isExpanding is read, for the falling-edge check below.
        boolean wasExpanding = expanding;
        expanding = volumeFunction.isExpanding();

        double volume = volumeFunction.getSmoothed();
        double volumeRatio = getVolumeRatio();

        // calc relative bounds
        getDrawingRect(drawRect);

        // Offset is the difference of the two centers in window coordinates; e.g. anchor center
        // (300,500) and own center (250,400) shift the local rect by (50,100).
        if (anchorCircleView != null) {
            fillRectAbs(drawRect, anchorCircleView);
            fillRectAbs(selfRect, this);
            int centerXDiff = drawRect.centerX() - selfRect.centerX();
            int centerYDiff = drawRect.centerY() - selfRect.centerY();
            getDrawingRect(drawRect);
            drawRect.offset(centerXDiff, centerYDiff);
        }

        // Half the lengths are used because they are diameters and circles are drawn by radius;
        // e.g. min 50, max 100 and ratio 0.5 give 25 + 12 = 37.
        int minPulseDiff = minPulseLength / 2;
        int radiusDiffTotal;
        if (maxPulseLength > 0) {
            radiusDiffTotal = (maxPulseLength - minPulseLength) / 2;
        } else {
            radiusDiffTotal = (getWidth() - minPulseLength) / 2;
        }
        int targetLength = (int) (radiusDiffTotal * volumeRatio) + minPulseDiff;

        // Rings are advanced and expired before drawing so dead rings are not painted.
        updateWaves(diff);

        // Draw the waves!

        paint.reset();
        paint.setAntiAlias(true);

        for (int i = 0; i < waveList.size(); i++) {
            Wave wave = waveList.get(i);
            // Example: stroke alpha 255 with 500 ms of life left gives 127.
            int alphaStroke = (int) (Color.alpha(waveStrokeColor) * wave.getLifespan() / WAVE_LIFESPAN);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(waveStrokeWidth);
            paint.setColor(waveStrokeColor);
            paint.setAlpha(alphaStroke);
            canvas.drawCircle(drawRect.centerX(), drawRect.centerY(), (float) wave.getDistance(),
                    paint);
        }

        // Draw the main circle
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        // Color blends from the start to the end color by the volume ratio unless the UI config
        // supplies a fixed button color.
        int targetColor = (Integer) argbEvaluator.evaluate((float) volumeRatio,
                circleStartColor, circleEndColor);
        if(voiceUiConfig.getSearchButtonColor() != null){
            targetColor =voiceUiConfig.getSearchButtonColor();
        }
        paint.setColor(targetColor);
        canvas.drawCircle(drawRect.centerX(), drawRect.centerY(), targetLength, paint);

        // The timer accumulates only during expansion and is cleared on any non-expanding frame,
        // so a ring appears only at the frame where expansion ends after lasting at least
        // WAVE_INTERVAL ms. The new ring starts from the circle's current radius; at ratio 0.5 its
        // speed is 100 pixels per second.
        if (expanding) {
            waveTimer += diff;
        } else {
            if (waveTimer >= WAVE_INTERVAL && wasExpanding && !expanding) {
                waveList.add(Wave
                        .create(WAVE_VELOCITY_MAX * volumeRatio, volume, targetLength, WAVE_LIFESPAN));
            }
            waveTimer = 0;
        }

        if (enabled) {
            invalidate();
        }
    }

    /**
     * Re-usable 
     */
    private final Rect drawRect = new Rect();
    /**
     * Drawing objects are kept as fields so onDraw allocates nothing per frame.
     */
    private final Rect selfRect = new Rect();
    private final Paint paint = new Paint();
    private final int[] coords = new int[2];

    // Fills rect with the view's scaled bounds in window coordinates
    private void fillRectAbs(final Rect rect, View view) {
        view.getLocationInWindow(coords);
        // Scale changes only the width and height; e.g. a width of 100 at scaleX 0.5 gives a rect
        // 50 wide from the same top-left.
        rect.set(coords[0], coords[1],
                coords[0] + (int) (view.getWidth() * view.getScaleX()),
                coords[1] + (int) (view.getHeight() * view.getScaleY()));
    }

}
