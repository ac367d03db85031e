/*
 * Shows transcription text inside a ScrollView whose height is fixed to textMaxLines text lines.
 * On the first global layout it measures line height and top offset from the font metrics and sets
 * its own height. On every layout pass it smooth-scrolls so that the last lines stay in view. Text
 * colour and typeface come from the Houndify UI config when set, and touches are swallowed so the
 * user cannot scroll.
 */
package com.landarix.android.fd.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;
import android.widget.TextView;

import com.landarix.android.fd.Houndify;
import com.landarix.android.voicesdk.R;

/**
 * A transcription view whose height is fixed to a number of text lines and
 * which smoothly scrolls to keep the latest lines visible.
 */
public class ScrollingTranscriptionView extends ScrollView {

  private static final int MAX_VISIBLE_LINES_DEFAULT = 2;

  /**
   * Only ever set here, so the view always shows two lines.
   */
  private int textMaxLines = MAX_VISIBLE_LINES_DEFAULT;

  private TextView textView;
  private int textLineHeightPx;
  private int textLineTopOffsetPx;
  /**
   * Set once, so font changes after the first layout do not remeasure the line height.
   */
  private boolean measuredTextLineHeight;

  public ScrollingTranscriptionView(Context context) {
    super(context);
    initialize();
  }

  public ScrollingTranscriptionView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initialize();
  }

  public ScrollingTranscriptionView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initialize();
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public ScrollingTranscriptionView(
      Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    initialize();
  }

  private void initialize() {
    setVerticalScrollBarEnabled(false);

    LayoutInflater inflater = LayoutInflater.from(getContext());
    // Inflated without attaching, then added once by addView, since a ScrollView takes a single
    // child.
    textView = (TextView) inflater.inflate(
        R.layout.houndify_view_scrolling_transcription_text, this, false);
    if(Houndify.get(getContext()).getVoiceSearchUIConfig().getTextColor() != null) {
      textView.setTextColor(Houndify.get(getContext()).getVoiceSearchUIConfig().getTextColor());
    }
    if(Houndify.get(getContext()).getVoiceSearchUIConfig().getTextTypeFace() != null) {
      textView.setTypeface(Houndify.get(getContext()).getVoiceSearchUIConfig().getTextTypeFace());
    }
    addView(textView);
    // This listener is never removed, so it runs on every layout pass of the text.
    textView.getViewTreeObserver().addOnGlobalLayoutListener(textViewLayoutListener);
  }

  private final ViewTreeObserver.OnGlobalLayoutListener textViewLayoutListener
      = new ViewTreeObserver.OnGlobalLayoutListener() {
    @Override
    public void onGlobalLayout() {
      if (!measuredTextLineHeight) {
        calculateInitialMeasurements();
        measuredTextLineHeight = true;
      }
      adjustForNewLineCount(textView.getLineCount());
    }
  };

  private void calculateInitialMeasurements() {
    textLineHeightPx = calculateLineHeightPx(textView);
    textLineTopOffsetPx = calculateFirstLineTopOffset(textView);
    // Example: ascent -30 and descent 8 give a 38 px line, so two lines make the view 76 px tall.
    getLayoutParams().height =  textLineHeightPx * textMaxLines;
    requestLayout();
  }

  private void adjustForNewLineCount(int newLineCount) {
    int totalLinesClipped = Math.max(newLineCount - textMaxLines, 0);
    // Example: with 5 lines, a maximum of 2, a 4 px offset and 38 px lines, 3 lines are clipped
    // and the scroll target is 4 + 114 = 118.
    smoothScrollTo(0, (textLineTopOffsetPx + (textLineHeightPx * totalLinesClipped)));
  }

  public void setText(CharSequence text) {
    textView.setText(text);
  }

  public String getText() {
    return textView.getText().toString();
  }

  // Swallow touches so the user cannot scroll the transcription manually.
  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    return true;
  }

  private static int calculateLineHeightPx(TextView textView) {
    TextPaint textPaint = textView.getPaint();
    Paint.FontMetricsInt fontMetrics = textPaint.getFontMetricsInt();
    // Ascent is negative and descent is positive, so this gives their distance, which excludes the
    // leading.
    return Math.abs(fontMetrics.ascent - fontMetrics.descent);
  }

  private static int calculateFirstLineTopOffset(TextView textView) {
    TextPaint textPaint = textView.getPaint();
    Paint.FontMetricsInt fontMetrics = textPaint.getFontMetricsInt();
    // Top lies at or above ascent, so this is the extra space above the first line's ascent.
    return Math.abs(fontMetrics.top - fontMetrics.ascent);
  }
}
