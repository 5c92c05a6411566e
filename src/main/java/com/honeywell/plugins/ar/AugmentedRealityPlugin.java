/*
 * Draws a numbered outline over each decoded barcode in the camera view and lets the user pick one
 * with a single tap or, when speech is enabled, by saying its number. onDecode maps barcode
 * corners from image to view coordinates and replaces the frame list; onDraw draws icons, speech
 * text, outlines and labels and then invalidates itself so it redraws continuously. A label stays
 * tied to the same data and symbology until onStart, an unfreeze or a frozen-mode selection resets
 * the numbering. Picking a frame beeps, vibrates, finishes the plugin and passes that one result
 * to the result listeners. In frozen mode a double tap toggles between showing results and
 * resuming the preview.
 */
package com.honeywell.plugins.ar;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.speech.tts.TextToSpeech;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.honeywell.barcode.BarcodeBounds;
import com.honeywell.barcode.DecodeManager;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.barcode.HSMDecoder;
import com.honeywell.camera.CameraController;
import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.BitmapOverlay;
import com.honeywell.plugins.DecodeBasePlugin;
import com.honeywell.plugins.PluginResultListener;
import com.honeywell.plugins.PluginUtils;
import com.honeywell.plugins.SwiftPlugin;
import com.honeywell.plugins.decode.DecodeResultListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

public class AugmentedRealityPlugin extends DecodeBasePlugin implements SpeechListener, TextToSpeech.OnInitListener{

    /**
     * Always replaced by a new list and never changed in place, so a loop over the old list in
     * onDraw or the tap handler is not disturbed by a new decode.
     */
    private ArrayList<BarcodeFrame> overlays;
    private Context context;
    /**
     * Last known view size and the target size for mapping barcode corners; 0 until the first size
     * change or draw.
     */
    private int viewWidth, viewHeight;
    private Paint strokePaint, textPaint, shadowPaint;
    private BitmapOverlay touchIcon;
    private BitmapOverlay speakIcon;
    private TextToSpeech textToSpeech;
    private SpeechInput speechHelper;
    private String speechText;
    /**
     * Failed decodes since the last success; the frames are cleared on the sixth.
     */
    private int failedDecodeCount;
    private GestureDetector gestureDetector;
    /**
     * True once a frame is picked: onDraw then hides every other frame and taps are ignored. Any
     * failed decode clears it.
     */
    private boolean resultSelected;
    private boolean speechEnabled;
    /**
     * Maps barcode data plus symbology to its 1-based label, stored as a decimal string.
     */
    private Hashtable<String, String> codeIndexes;

    public AugmentedRealityPlugin(Context ctx, Boolean withSpeech) {
        super(ctx);
        this.setPluginType(SwiftPlugin.PluginType.AR);
        context = ctx;

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e){

                // A double tap acts only in frozen mode.
                if(DecodeManager.getInstance(context).isFrozen()){

                    // Results off: turn them on and tell the freeze-frame listener the frame is
                    // frozen.
                    if(DecodeManager.getInstance(context).isResultsEnabled() == false) {
                        DecodeManager.getInstance(context).setResultsEnabled(true);
                        if(HSMDecoder.getInstance(context).getFreezeFrameListener() != null) {
                            HSMDecoder.getInstance(context).getFreezeFrameListener().onFreezeFrame();
                        }
                    } else if(DecodeManager.getInstance(context).isResultsEnabled()) {
                        // Results on: turn them off, forget labels, frames and selection, and
                        // restart the camera preview before telling the listener the frame is
                        // unfrozen.
                        DecodeManager.getInstance(context).setResultsEnabled(false);
                        codeIndexes = new Hashtable<>();
                        overlays = new ArrayList<>();
                        resultSelected = false;
                        CameraController.getInstance(context).startPreview();
                        if(HSMDecoder.getInstance(context).getFreezeFrameListener() != null) {
                            HSMDecoder.getInstance(context).getFreezeFrameListener().onUnFreezeFrame();
                        }
                    }

                }

                return super.onDoubleTap(e);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {

                if(resultSelected == false) {

                    // Only a down event is hit-tested; any other action selects nothing.
                    if (e.getAction() == MotionEvent.ACTION_DOWN) {
                        for(BarcodeFrame f : overlays) {
                            int[] location = new int[2];
                            // Frame corners are in view coordinates, so the raw screen touch is
                            // shifted by the view's on-screen origin; e.g. a touch at (500, 900)
                            // on a view placed at (0, 200) tests (500, 700).
                            getLocationOnScreen(location);

                            if(f.contains((int)e.getRawX() - location[0], (int)e.getRawY() - location[1] )) {
                                resultSelected = true;
                                // Only the first frame containing the touch is picked.
                                selectOverlay(f);

                                // In frozen mode the frames and labels are dropped right after
                                // picking, so the next numbering starts again at 1.
                                if (DecodeManager.getInstance(context).isFrozen()) {
                                    overlays = new ArrayList<>();
                                    resultSelected = false;
                                    codeIndexes.clear();
                                }

                                break;
                            }
                        }
                        return super.onSingleTapConfirmed(e);
                    }
                }

                return super.onSingleTapConfirmed(e);

            }

        });

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        strokePaint.setColor(Color.argb(255, 238, 49, 36));
        strokePaint.setStrokeWidth(4);
        strokePaint.setMaskFilter(new BlurMaskFilter(6, BlurMaskFilter.Blur.SOLID));

        textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setColor(Color.argb(255, 238, 49, 36));
        textPaint.setStrokeWidth(4);
        textPaint.setTextSize(60);

        shadowPaint = new Paint();
        shadowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        shadowPaint.setColor(Color.YELLOW);
        shadowPaint.setStrokeWidth(1);
        shadowPaint.setAlpha(100);

        enableSpeech(withSpeech);
        touchIcon = new BitmapOverlay(PluginUtils.loadDrawable(ctx, "hsm_touch"));
        speakIcon = new BitmapOverlay(PluginUtils.loadDrawable(context, "hsm_speak"));
    }

    /**
     * Returns the stored label, or assigns the next number, size + 1, so labels run 1, 2, 3 in
     * first-seen order. Example: with two codes stored, a new code gets 3, and seeing it again
     * returns 3.
     */
    private int codeIndexFor(HSMDecodeResult result){
        String key = result.getBarcodeData() + result.getSymbology();
        String cachedResult = codeIndexes.get(key);
        if(cachedResult != null){
            return Integer.parseInt(cachedResult);
        } else {
            Integer size = codeIndexes.size();
            size += 1;
            codeIndexes.put(key, size.toString());
            return size;
        }
    }

    /**
     * Feedback comes first, then finish, then each result listener gets a one-element array; every
     * listener is cast to DecodeResultListener, so one of another type throws ClassCastException.
     */
    private void selectOverlay(BarcodeFrame f) {

        beepIfSoundEnabled();
        vibrateIfEnabled();

        f.selected = true;
        HSMDecodeResult[] results = { f.result };

        finish();

        for (PluginResultListener l : getResultListeners()) {
            ((DecodeResultListener) l).onHSMDecodeResult(results);
        }

        this.signalResultFound(20);

    }

    private void adjustGUIScalars(int w, int h) {
        viewWidth = w;
        viewHeight = h;
    }

    /**
     * Acts only when the wanted state differs from the current one, so a repeated call with the
     * same value does nothing. The recogniser is created only when recognition is available, while
     * text-to-speech is created on every enable and gets US English in onInit.
     */
    public void enableSpeech(Boolean enable) {
        if(enable && !speechEnabled) {
            if(SpeechInput.isRecognitionAvailable(context)) {
                speechHelper = new SpeechInput(context);
                speechHelper.setContinuous(false);
                speechHelper.setSpeechListener(this);
            }
            textToSpeech = new TextToSpeech(context, this);
            speechEnabled = true;
        } else if(!enable && speechEnabled) {
            // The recogniser and speech engine are released; enabling speech again makes new ones.
            if(speechHelper != null) {
                speechHelper.stopListening();
                speechHelper.destroy();
                speechHelper = null;
            }
            if(textToSpeech != null) {
                textToSpeech.shutdown();
                textToSpeech = null;
            }
            speechEnabled = false;
        }
    }

    public Boolean isSpeechEnabled(){
        return speechEnabled;
    }

    @Override
    public void onBeginningOfSpeech() {
        // Shown centred near the bottom by onDraw until onEndOfSpeech resets it.
        speechText = "Speech detected...";
    }

    @Override
    protected void onDecode(HSMDecodeResult[] result) {
        try {

            // Frozen with results disabled: the decode is dropped and the current frames stay.
            if(DecodeManager.getInstance(context).isFrozen() && !DecodeManager.getInstance(context).isResultsEnabled()) {
                return;
            }

            super.onDecode(result);

            ArrayList<BarcodeFrame> newOverlays = new ArrayList<>();
            for(HSMDecodeResult r : result) {
                BarcodeBounds bb = r.getBarcodeBounds();
                int originalImageWidth = bb.getOriginalImageWidth();
                int originalImageHeight = bb.getOriginalImageHeight();

                int rotate = PluginUtils.getCameraRotation(context);

                // Corners are mapped to the last known view size, so before the first size change
                // or draw every corner maps to (0, 0).
                Point topLeft = PluginUtils.rotatePointInverse(bb.getTopLeft(), viewWidth, viewHeight, originalImageWidth, originalImageHeight, rotate);
                Point topRight = PluginUtils.rotatePointInverse(bb.getTopRight(), viewWidth, viewHeight, originalImageWidth, originalImageHeight, rotate);
                Point bottomLeft = PluginUtils.rotatePointInverse(bb.getBottomLeft(), viewWidth, viewHeight, originalImageWidth, originalImageHeight, rotate);
                Point bottomRight = PluginUtils.rotatePointInverse(bb.getBottomRight(), viewWidth, viewHeight, originalImageWidth, originalImageHeight, rotate);

                // The same barcode keeps the same label across decodes.
                int index = codeIndexFor(r);
                newOverlays.add(new BarcodeFrame(r, topLeft, topRight, bottomLeft, bottomRight, index));
            }
            // Replaces rather than merges, so frames from earlier decodes vanish while their
            // labels stay in codeIndexes.
            overlays = newOverlays;
            failedDecodeCount = 0;
        } catch(Exception e) {HSMLog.e(e);}
    }

    @Override
    protected void onDecodeFailed() {
        super.onDecodeFailed();
        resultSelected = false;
        failedDecodeCount ++;
        // Frames survive up to five failed decodes in a row and are cleared on the sixth, when the
        // count restarts.
        if(failedDecodeCount > 5) {
            overlays = new ArrayList<>();
            failedDecodeCount = 0;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(speechHelper != null) {
            speechHelper.destroy();
        }
        if(textToSpeech != null) {
            textToSpeech.shutdown();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        try {

            // Size is refreshed on every draw as well as in onSizeChanged.
            adjustGUIScalars(getWidth(), getHeight());

            touchIcon.drawAt(canvas, 15 , 15, shadowPaint);
            if(speechEnabled) {
                // The speak icon sits right of the touch icon at x = 25 + its width; e.g. a 64 px
                // touch icon puts it at x 89.
                speakIcon.drawAt(canvas, 10 + touchIcon.getBitmapWidth()  + 15, 15, shadowPaint);

            }

            // Compares references: the empty literals assigned in onStart and onEndOfSpeech are
            // the same interned string, so after either reset nothing is drawn. The text is
            // centred, x = width / 2 - textWidth / 2.
            if(speechText != "") {
                float textWidth = textPaint.measureText(speechText);
                canvas.drawText(speechText, (getWidth() / 2) - (textWidth / 2), getHeight() - 20, textPaint);
            }

            for(BarcodeFrame f : overlays) {

                // A selected frame is filled with the translucent yellow paint under its outline.
                if(f.selected) {
                    Path caption = new Path();
                    caption.moveTo(f.topLeft.x, f.topLeft.y);
                    caption.lineTo(f.topRight.x, f.topRight.y);
                    caption.lineTo(f.bottomRight.x, f.bottomRight.y);
                    caption.lineTo(f.bottomLeft.x, f.bottomLeft.y);
                    caption.lineTo(f.topLeft.x, f.topLeft.y);
                    canvas.drawPath(caption, shadowPaint);
                }

                // While a result is selected only the chosen frame gets an outline and label.
                if(resultSelected && !f.selected) {
                    continue;
                }

                canvas.drawLine(f.topLeft.x, f.topLeft.y, f.topRight.x, f.topRight.y, strokePaint);
                canvas.drawLine(f.topRight.x, f.topRight.y, f.bottomRight.x, f.bottomRight.y, strokePaint);
                canvas.drawLine(f.bottomRight.x, f.bottomRight.y, f.bottomLeft.x, f.bottomLeft.y, strokePaint);
                canvas.drawLine(f.bottomLeft.x, f.bottomLeft.y, f.topLeft.x, f.topLeft.y, strokePaint);

                Point center = f.getCenter();
                // The label is the frame index, centred horizontally on the frame centre as its
                // baseline.
                String label = String.valueOf(f.index);
                float labelWidth = textPaint.measureText(label);
                canvas.drawText(label, center.x - labelWidth / 2, center.y, textPaint);
            }

        } catch(Exception e) {HSMLog.e(e);}

        // Outside the try, so redrawing continues even after a drawing error.
        invalidate();
    }

    @Override
    public void onEndOfSpeech() {
        speechText = "";
    }

    @Override
    protected void onImage(byte[] rgbImage, int width, int height) {
        super.onImage(rgbImage, width, height);
    }

    @Override
    public void onInit(int status) {
        textToSpeech.setLanguage(Locale.US);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        adjustGUIScalars(w,h);
    }

    @Override
    public void onSpeachRecognition(ArrayList<String> speechResults) {
        if(speechResults != null) {
            try {
                for( String transcript : speechResults) {
                    // Only single-digit transcripts are tried, so labels above 9 cannot be
                    // chosen by voice; other transcripts are skipped.
                    if(transcript.length() == 1 && Character.isDigit(transcript.charAt(0))) {
                        int index = Integer.parseInt(transcript);
                        for(BarcodeFrame f : overlays) {
                            if(f.index == index) {
                                // Speaks the digit, flushing queued speech, then picks the first
                                // frame with that label; a later transcript in the same list can
                                // pick again.
                                textToSpeech.speak(transcript, TextToSpeech.QUEUE_FLUSH, null);
                                selectOverlay(f);
                                break;
                            }
                        }
                    }
                }
            } catch(Exception e) {}
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each start resets results to disabled, sets frozen mode from the multi-read setting, and
        // clears labels, frames, selection, speech text and the failure count.
        DecodeManager.getInstance(context).setResultsEnabled(false);
        if(DecodeManager.getInstance(context).isMultiRead()) {
            DecodeManager.getInstance(context).setFrozen(true);
        }else{
            DecodeManager.getInstance(context).setFrozen(false);
        }
        codeIndexes = new Hashtable<>();
        overlays = new ArrayList<>();
        resultSelected = false;
        speechText  = "";
        failedDecodeCount = 0;
        // speechEnabled already holds the wanted value here, so this call does nothing; the speech
        // objects were created when speech was enabled.
        enableSpeech(speechEnabled);
        if(speechHelper != null) {
            // Listening starts only when a recogniser exists, meaning speech is on and recognition
            // is available.
            speechHelper.startListening();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(speechHelper != null) {
            // Listening stops but the speech objects are kept for the next start.
            speechHelper.stopListening();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //Consume Touch Events
        gestureDetector.onTouchEvent(event);
        // Returns true for every event, so the detector receives the whole gesture sequence.
        return true;
    }

    @Override
    public void setAccentColor(int color) {
        // The accent colour replaces the outline and label colour; the yellow fill stays.
        super.setAccentColor(color);
        strokePaint.setColor(color);
        textPaint.setColor(color);
    }

}
