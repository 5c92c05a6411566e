/*
 * Base view for decode plugins that draws a crosshair aimer at the centre and a one-line hint near
 * the bottom, and holds feature flags that subclasses consult through beepIfSoundEnabled and
 * vibrateIfEnabled. onDraw recomputes the aimer and text sizes from the view size and orientation
 * on every pass, draws, then calls invalidate so drawing repeats continuously. When auto-contrast
 * is on, onImage sets the hint colour to white or black from the brightness of the frame's bottom
 * rows. onStart obtains the HSMDecoder and turns the flash on if requested, onStop turns it off
 * again, and horizontal flings near the right edge set isSettingsBarOpen.
 */
package com.honeywell.plugins;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.barcode.HSMDecoder;
import com.honeywell.misc.HSMLog;

public abstract class DecodeBasePlugin extends SwiftPlugin implements GestureDetector.OnGestureListener{
    protected String overlayText;
    /**
     * Stay 0 until adjustGUIScalars first runs from onSizeChanged or onDraw.
     */
    private int aimerSize, halfWidth, halfHeight;
    protected boolean enableAimer, enableSound, enableFlash, enableAutoContrast, enableVibrator,
        enableSettingsBar, isSettingsBarOpen, hideAimer, hideOverlayText;
    private HSMDecoder mDecoder;
    private Paint paintAimer, paintText, paintBlack, paintSettingsBar, paintSettingsText;
    private Context appContext;

    /**
     * The defaults set here enable the aimer and sound, disable flash, auto-contrast and the
     * settings bar, and show a hint text. Fields not set here, such as enableVibrator, keep Java's
     * default of false.
     */
    public DecodeBasePlugin(Context context) {
        super(context);

        try {
            appContext = context;

            // Declare the paint used to draw the aimer
            paintAimer = new Paint();
            paintAimer.setStyle(Paint.Style.FILL_AND_STROKE);
            paintAimer.setColor(Color.argb(255, 238, 49, 36));
            paintAimer.setStrokeWidth(2);

            paintBlack = new Paint();
            paintBlack.setStyle(Paint.Style.STROKE);
            paintBlack.setColor(Color.argb(185, 40, 40, 40));
            paintBlack.setStrokeWidth(6);

            paintSettingsText = new Paint();
            paintSettingsText.setStyle(Paint.Style.FILL_AND_STROKE);
            paintSettingsText.setColor(Color.WHITE);
            paintSettingsText.setStrokeWidth(1);
            paintSettingsText.setTextSize(45);
            paintSettingsText.setShadowLayer(2, 2, 2, Color.BLACK);

            // Declare the paint used to draw the text
            paintText = new Paint();
            paintText.setStyle(Paint.Style.FILL);
            paintText.setColor(Color.WHITE);
            paintText.setStrokeWidth(2);
            paintText.setTextSize(35);
            paintText.setShadowLayer(2, 2, 2, Color.BLACK);

            paintSettingsBar = new Paint();
            paintSettingsBar.setStyle(Paint.Style.FILL_AND_STROKE);
            paintSettingsBar.setColor(Color.GRAY);
            paintSettingsBar.setAlpha(75);
            paintSettingsBar.setShadowLayer(6, -6, 0, Color.BLACK);

            enableAimer = true;
            enableSound = true;
            enableFlash = false;
            enableAutoContrast = false;
            enableSettingsBar = false;
            isSettingsBarOpen = false;
            // setText replaces this hint; an empty string hides it, because onDraw draws only when
            // the length is above zero.
            overlayText = "Place barcode completely inside viewfinder";
            hideAimer = false;
            hideOverlayText = false;
        }catch(Exception e){
            HSMLog.e (e);
        }
    }

    /**
     * Derives drawing sizes from the view size. Example: a portrait view 1080 wide gives aimerSize
     * 72, text size min(43,43)=43, settings text 25 and halfWidth 540. A landscape view 1920 wide
     * gives aimerSize 101, text size 43 and settings text 45.
     */
    private void adjustGUIScalars(int width, int height){
        try {
            int orientation = getResources().getConfiguration().orientation;

            //Scale proportionally
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                aimerSize = width / 15;
            } else {
                aimerSize = width / 19;
            }
            // The cap of 43 keeps the hint from growing on wide views; widths below 1075 scale it
            // down, for example 720/25=28.
            paintText.setTextSize(Math.min(width / 25, 43));
            paintSettingsText.setTextSize(width / 42);

            //These are used for frequent draw calls
            halfWidth = width / 2;
            halfHeight = height / 2;
        }catch(Exception e){
            HSMLog.e (e);
        }
    }

    protected void beepIfSoundEnabled() {
        if (isSoundEnabled()) {
            PluginUtils.playBeep(appContext);
        }
    }

    public void enableAimer(boolean enable) {
        enableAimer = enable;
    }

    public void enableAutoContrastText(boolean enable) {
        enableAutoContrast = enable;
    }

    public void enableFlash(boolean enable) {
        enableFlash = enable;
    }

    public void enableSound(boolean enable) {
        enableSound = enable;
    }

    public void enableVibrator(boolean enable) {
        enableVibrator = enable;
    }

    public boolean isFlashEnabled() { return enableFlash; }

    public boolean isSoundEnabled(){return enableSound;}

    public boolean isVibrationEnabled(){
        return enableVibrator;
    }

    @Override
    protected void onDecode(HSMDecodeResult[] results) {
        super.onDecode(results);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        try {
            // Recomputing on every draw picks up an orientation change even when the view size
            // itself did not change.
            adjustGUIScalars(getWidth(), getHeight());

            // Draw the aimer in the center of the screen
            if (enableAimer && !hideAimer) {
                PluginUtils.drawCrosshair(canvas, halfWidth, halfHeight, aimerSize, paintAimer);
            }

            //Draw the overlay text on the bottom of the screen
            if (overlayText.length() > 0 && !hideOverlayText) {
                int measuredTextSize = (int) paintText.measureText(overlayText);
                // Centres the text horizontally and places its baseline one text-height above the
                // bottom edge. Example: view width 1080 and text width 600 put the text at x=240.
                canvas.drawText(overlayText, halfWidth - (measuredTextSize / 2), getHeight() - paintText.getTextSize(), paintText);
            }
        }catch(Exception e){
            HSMLog.e (e);
        }

        // Sits outside the try, so the next redraw is scheduled even when drawing threw.
        invalidate();
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Uses a band 100 px wide at the right edge; with a view 1080 wide the band starts at 980.
        // A rightward fling ending at or beyond 980 closes the bar, and a leftward fling starting
        // there opens it. Returns false, so the gesture is not consumed.
        try {
            float startX = e1.getRawX();
            float endX = e2.getRawX();

            //Swiped to the right near the right edge closes the bar, to the left opens it
            if (startX < endX && endX >= (halfWidth * 2) - 100) {
                isSettingsBarOpen = false;
            } else if (startX > endX && startX >= (halfWidth * 2) - 100) {
                isSettingsBarOpen = true;
            }
        } catch (Exception e) {
            HSMLog.e (e);
        }

        return false;
    }

    @Override
    protected void onImage(byte[] byteData, int width, int height) {
        try {
            super.onImage(byteData, width, height);

            if (enableAutoContrast) {
                //Get the average brightness
                int temp = 0;
                // Treats the data as rows of width bytes and starts at the first of the last
                // textSize rows; the paint's text size, a view measurement, is used here as an
                // image row count. Example: a 640×480 frame with text size 35 starts at 640×445 =
                // 284800.
                int start = (int) (width * (height - paintText.getTextSize()));
                // Sums up to the end of the array, so any bytes past width × height are included
                // in the average.
                for (int i = start; i < byteData.length; i++) {
                    temp += (byteData[i] & 0xFF);
                }

                // The average brightness of those rows: white text on a dark background, black
                // text on a bright one.
                temp = temp / (byteData.length - start);
                if (temp <= 127) {
                    paintText.setColor(Color.WHITE);
                } else {
                    paintText.setColor(Color.BLACK);
                }
            }
        } catch(Exception e){
            HSMLog.e (e);
        }
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        adjustGUIScalars(width, height);
    }

    @Override
    protected void onStart() {
        try {
            super.onStart();
            // Assigned only here; onStop checks for null because it can run without this
            // assignment having succeeded.
            mDecoder = HSMDecoder.getInstance (appContext);
            if(enableFlash)
                mDecoder.toggleFlash(true);
        } catch(Exception e){
            HSMLog.e (e);
        }
    }

    @Override
    protected void onStop() {
        try {
            super.onStop();
            if (mDecoder != null) {
                // Switches the flash off only when it is currently on.
                if (mDecoder.isFlashToggled()) {
                    mDecoder.toggleFlash(false);
                }
            }
        } catch(Exception e){
            HSMLog.e (e);
        }
    }

    public void setAccentColor(int accentColor) {}

    public void setAimerColor(int aimerColor) {
        paintAimer.setColor(aimerColor);
    }

    public void setHideAimer(boolean hide) {
        hideAimer = hide;
    }

    public void setText(String text) {
        overlayText = text;
    }

    /**
     * With auto-contrast enabled, the next onImage overwrites this colour with white or black.
     */
    public void setTextColor(int textColor) {
        paintText.setColor(textColor);
    }

    protected void vibrateIfEnabled() {
        if (isVibrationEnabled())
            PluginUtils.vibrate(appContext);
    }
}
