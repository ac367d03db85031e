/*
 * Draws the voice search overlay: a tinted scrim over the whole screen, a panel with a search
 * button, abort and help buttons, and a text area that switches between a status title/subtitle
 * pair and a live transcript. The overridden search callbacks onSearchStart, onSearchSearching,
 * onPartialTranscriptUpdate and onSearchEnd move the panel through IDLE, LISTENING and SEARCHING
 * and choose which child of the text area is shown. Colors, typeface, hint texts and help targets
 * are read from the shared VoiceSearchUIConfig when the view is built. One Handler carries both
 * the volume polling loop and the delayed help reveal, and onStop and onDestroyView remove those
 * callbacks before the views they touch go away.
 */
package com.landarix.android.fd;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewAnimator;
import android.widget.ViewSwitcher;

import com.landarix.android.fd.view.ScrollingTranscriptionView;
import com.landarix.android.fd.view.SearchPanelView;
import com.landarix.android.sdk.VoiceSearchUIConfig;
import com.landarix.android.voicesdk.R;
import com.landarix.java.utils.Strings;

public class FancySearchFragment extends AbsSearchFragment {

    /**
     * Milliseconds, because it is passed to postDelayed, so the panel's volume is refreshed about
     * every 5 ms while a search is active.
     */
    private static final int POLL_VOLUME_INTERVAL = 5;
    /**
     * Grace period in milliseconds: search button presses in the SEARCHING state are ignored until
     * more than 500 ms have passed since searchingStartTimestamp.
     */
    private static final int SEARCH_CANCEL_DELAY = 500;

    /**
     * Milliseconds after onCreateView before the help button and hint texts may be shown, and then
     * only if no transcript has arrived.
     */
    private static final int SHOW_HELP_DELAY = 2000;

    /**
     * Shared by the subtitle fade-in and the help button fade-in: each waits 200 ms and then fades
     * over 1000 ms.
     */
    private static final int STATUS_SUBTITLE_ANIM_START_OFFSET = 200;
    private static final int STATUS_SUBTITLE_ANIM_DURATION = 1000;

    public static FancySearchFragment newInstance() {
        return new FancySearchFragment();
    }

    private SearchPanelView searchPanelView;
    private ColorDrawable overlay;
    private View overlayView;
    private ViewAnimator textAreaView;
    private ImageView abortButtonView;
    private ImageView helpButtonView;
    private ScrollingTranscriptionView liveTranscriptTextView;
    private LinearLayout statusView;
    /**
     * Positions of the transcript and status children inside textAreaView, looked up once in
     * onCreateView and passed to setDisplayedChild to flip between them.
     */
    private int liveTranscriptTextViewIdx;
    private int statusTextSwitcherIdx;
    private TextSwitcher statusTextViewSwitcher;

    private TextSwitcher statusTitle;
    private TextSwitcher statusSubtitle;

    /**
     * Bound to the looper of the thread that constructs the fragment; it runs pollVolumeRunnable
     * and the delayed help task, which is why onDestroyView clears every callback on it.
     */
    private final Handler handler = new Handler();
    /**
     * SystemClock.uptimeMillis() when SEARCHING began; onSearchStart resets it to 0, which makes
     * the elapsed time huge, so the cancel grace check never blocks in that case.
     */
    private long searchingStartTimestamp = 0L;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resolved once when the fragment is created; runWidgetEntryAnimations starts the text
        // area three quarters of this distance down.
        textAreaAnimTranslate = getResources().getDimensionPixelSize(R.dimen.houndify_search_status_text_translate);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.houndify_fragment_search_styled, container, false);
        // Each appearance option that is null in the config is left at the layout's value or at
        // the fallback chosen below.
        final VoiceSearchUIConfig voiceSearchUIConfig = Houndify.get(container.getContext()).getVoiceSearchUIConfig();

        overlayView = v;
        if (voiceSearchUIConfig.getScrimColor() != null) {
            overlay = new ColorDrawable(voiceSearchUIConfig.getScrimColor());
        } else {
            overlay = new ColorDrawable(Color.BLACK);
        }
        if (voiceSearchUIConfig.getScrimAlpha() != null) {
            overlay.setAlpha(voiceSearchUIConfig.getScrimAlpha());
        } else {
            // Alpha runs from 0 to 255, so 204 is 80% opacity, the default when the config gives
            // no scrim alpha.
            overlay.setAlpha(204);
        }
        // The root view itself is the scrim; the click listener added to it further down makes a
        // tap on the scrim abort the search.
        overlayView.setBackgroundDrawable(overlay);


        View panelView = v.findViewById(R.id.search_content_area);
        if (voiceSearchUIConfig.getPanelColor() != null) {
            panelView.setBackgroundColor(voiceSearchUIConfig.getPanelColor());
        }

        textAreaView = v.findViewById(R.id.search_text_area);

        abortButtonView = v.findViewById(R.id.iv_abort_search);

        if (voiceSearchUIConfig.getButtonColor() != null) {
            abortButtonView.setColorFilter(voiceSearchUIConfig.getButtonColor());
        }

        helpButtonView = v.findViewById(R.id.iv_help);

        if (voiceSearchUIConfig.getButtonColor() != null) {
            helpButtonView.setColorFilter(voiceSearchUIConfig.getButtonColor());
        }

        // The search is always aborted first; a registered help listener then wins over the help
        // URL, and with neither set the tap only aborts.
        helpButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                abortSearch();

                if (voiceSearchUIConfig.getVoiceSearchUIHelpClickListener() != null) {
                    voiceSearchUIConfig.getVoiceSearchUIHelpClickListener().onHelpClicked();
                } else if (voiceSearchUIConfig.getHelpURL() != null) {
                    Uri uri = Uri.parse(voiceSearchUIConfig.getHelpURL());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                    startActivity(intent);
                }
            }
        });

        liveTranscriptTextView = v.findViewById(R.id.tv_live_transcription);
        // These indices only work if both views are direct children of the search_text_area
        // ViewAnimator.
        liveTranscriptTextViewIdx = textAreaView.indexOfChild(liveTranscriptTextView);

        if (voiceSearchUIConfig.isUseBlackAttributionImage()) {
            ImageView attributionView = v.findViewById(R.id.iv_attribution);
            attributionView.setImageResource(R.drawable.ic_search_listening_houndify_attribution_black);
        }

        statusView = v.findViewById(R.id.tv_search_status);
        statusTextSwitcherIdx = textAreaView.indexOfChild(v.findViewById(R.id.tv_search_status));

        statusTitle = v.findViewById(R.id.tv_status_title);
        // A TextSwitcher needs a factory for the two TextViews it alternates between; both are
        // styled from the config so the incoming and outgoing text look the same.
        statusTitle.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                TextView textView = (TextView) inflater.inflate(R.layout.houndify_view_search_status_text, statusTextViewSwitcher, false);

                if (voiceSearchUIConfig.getTextColor() != null) {
                    textView.setTextColor(voiceSearchUIConfig.getTextColor());
                }

                if (voiceSearchUIConfig.getTextTypeFace() != null) {
                    textView.setTypeface(voiceSearchUIConfig.getTextTypeFace());
                }

                return textView;
            }
        });

        statusSubtitle = v.findViewById(R.id.tv_status_subtitle);
        statusSubtitle.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                TextView textView = (TextView) inflater.inflate(R.layout.houndify_view_search_status_subtitle_text, statusTextViewSwitcher, false);

                if (voiceSearchUIConfig.getTextColor() != null) {
                    textView.setTextColor(voiceSearchUIConfig.getTextColor());
                }

                if (voiceSearchUIConfig.getTextTypeFace() != null) {
                    textView.setTypeface(voiceSearchUIConfig.getTextTypeFace());
                }

                return textView;
            }
        });

        // Only the subtitle gets an in-animation here, so a new subtitle fades in 200 ms after the
        // switch and takes 1000 ms to reach full opacity.
        AlphaAnimation subtitleInAnimation = new AlphaAnimation(0, 1);
        subtitleInAnimation.setDuration(STATUS_SUBTITLE_ANIM_DURATION);
        subtitleInAnimation.setStartOffset(STATUS_SUBTITLE_ANIM_START_OFFSET);
        statusSubtitle.setInAnimation(subtitleInAnimation);

        searchPanelView = v.findViewById(R.id.search_panel);
        searchPanelView.setSearchButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same button does different work per state: IDLE starts a search, LISTENING
                // stops recording, and SEARCHING aborts once the grace period has passed; any
                // other state does nothing.
                switch (searchPanelView.getState()) {
                    case IDLE:
                        startSearch();
                        break;

                    case LISTENING:
                        getControls().stopRecording();
                        break;

                    case SEARCHING: {
                        boolean allowCancelSearch = true;
                        // Example: searching began at uptime 10,000 ms; a tap at 10,400 gives 400,
                        // which is at most 500, so it is ignored; a tap at 10,600 gives 600 and
                        // aborts.
                        final long elapsedSearchTime = SystemClock.uptimeMillis() - searchingStartTimestamp;
                        if (elapsedSearchTime <= SEARCH_CANCEL_DELAY) {
                            // too soon to cancel
                            allowCancelSearch = false;
                        }
                        if (allowCancelSearch) {
                            abortSearch();
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        });

        abortButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                abortSearch();
            }
        });

        // Only a freshly created view is forced into IDLE, without animation; when restoring from
        // saved state this step is skipped.
        if (savedInstanceState == null) {
            searchPanelView.changeState(SearchPanelView.State.IDLE, false);
        }

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                abortSearch();
            }
        });

        // Runs once, 2000 ms after the view is built; if the transcript is still empty it shows
        // the help button (only when a help listener or URL exists) and the configured hint texts.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String transcript = liveTranscriptTextView.getText();

                // A null transcript skips everything here; only an empty string counts as nothing
                // spoken yet.
                if (transcript != null && transcript.length() <= 0) {
                    if (voiceSearchUIConfig.getHelpURL() != null || voiceSearchUIConfig.getVoiceSearchUIHelpClickListener() != null) {
                        helpButtonView.setVisibility(View.VISIBLE);

                        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
                        alphaAnimation.setDuration(STATUS_SUBTITLE_ANIM_DURATION);
                        alphaAnimation.setStartOffset(STATUS_SUBTITLE_ANIM_START_OFFSET);

                        helpButtonView.startAnimation(alphaAnimation);
                    }

                    if (voiceSearchUIConfig.getHintTitleText() != null) {
                        // setStatusText below overwrites this title again and sets the subtitle to
                        // the hint subtitle, or to an empty string when there is none.
                        statusTitle.setText(voiceSearchUIConfig.getHintTitleText());

                        if (voiceSearchUIConfig.getHintSubtitleText() != null) {
                            setStatusText(voiceSearchUIConfig.getHintTitleText(), voiceSearchUIConfig.getHintSubtitleText());
                        } else {
                            setStatusText(voiceSearchUIConfig.getHintTitleText(), null);
                        }
                    }
                }
            }
        }, SHOW_HELP_DELAY);

        return v;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops volume polling while the fragment is not visible; the delayed help task stays
        // queued until onDestroyView.
        handler.removeCallbacks(pollVolumeRunnable);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Passing null removes every pending callback, including the help task whose closure reads
        // views that are nulled right below.
        handler.removeCallbacksAndMessages(null); // remove all handler callbacks
        searchPanelView = null;
        overlay = null;
        textAreaView = null;
        abortButtonView = null;
        statusTextViewSwitcher = null;
        liveTranscriptTextView = null;
    }

    @Override
    protected void onSearchStart(boolean fromRestore) {
        final VoiceSearchUIConfig voiceSearchUIConfig = Houndify.get(getActivity()).getVoiceSearchUIConfig();
        // Blanking both lines first means the prompt set below arrives as a fresh switch on each
        // TextSwitcher.
        setStatusText(null, null);
        searchPanelView.changeState(SearchPanelView.State.LISTENING, true);

        Animation inAnimation = textAreaView.getInAnimation();
        textAreaView.setInAnimation(null);
        textAreaView.setInAnimation(inAnimation);

        // A custom title from the config brings its own subtitle, which may be null; otherwise the
        // built-in speak-now string is shown with no subtitle.
        if (voiceSearchUIConfig.getTitleText() != null) {
            setStatusText(voiceSearchUIConfig.getTitleText(), voiceSearchUIConfig.getSubtitleText());
        } else {
            setStatusText(getString(R.string.houndify_search_speak_now), null);
        }

        // A new search always begins on the status child so the prompt is visible, even if the
        // previous search ended on the transcript.
        checkedViewAnimatorSwitch(textAreaView, statusTextSwitcherIdx);

        // Clears the previous search's timestamp so the grace window is only measured from this
        // search's SEARCHING state.
        searchingStartTimestamp = 0L;
        liveTranscriptTextView.setText(null);
        searchPanelView.changeState(SearchPanelView.State.LISTENING, !fromRestore);
        // Starts the self-reposting volume loop; it stops on its own once isActive() returns
        // false.
        handler.post(pollVolumeRunnable);
        if (!fromRestore) {
            runWidgetEntryAnimations();
        }
    }

    @Override
    protected void onSearchSearching(boolean fromRestore) {

        // Volume is only polled while listening, so the loop is stopped as soon as searching
        // begins.
        handler.removeCallbacks(pollVolumeRunnable);
        searchPanelView.changeState(SearchPanelView.State.SEARCHING, !fromRestore);
        // If partial text has already switched the area to the transcript, it stays there;
        // otherwise the status child is made sure to be showing.
        if(textAreaView.getDisplayedChild() != liveTranscriptTextViewIdx) {
            checkedViewAnimatorSwitch(textAreaView, statusTextSwitcherIdx);
        }

        // Opens the 500 ms window during which the search button cannot cancel.
        searchingStartTimestamp = SystemClock.uptimeMillis();
    }

    @Override
    protected void onPartialTranscriptUpdate(String partialTranscription) {
        // Null or empty partial text leaves the displayed child as it is, but the line below still
        // copies it into the transcript view.
        if (!Strings.isNullOrEmpty(partialTranscription)) {
            checkedViewAnimatorSwitch(textAreaView, liveTranscriptTextViewIdx);
        }
        liveTranscriptTextView.setText(partialTranscription);
    }

    @Override
    protected void onSearchEnd(boolean fromRestore) {
        // The panel returns to IDLE with animation whether or not the end came from a restore.
        handler.removeCallbacks(pollVolumeRunnable);
        searchPanelView.changeState(SearchPanelView.State.IDLE, true);
    }

    /**
     * Null arguments become empty strings, so each TextSwitcher is always given a value and
     * switches to its other view on every call.
     */
    protected void setStatusText(String title, String subTitle) {

        if (title != null) {
            statusTitle.setText(title);
        } else {
            statusTitle.setText("");
        }

        if (subTitle != null) {
            statusSubtitle.setText(subTitle);
        } else {
            statusSubtitle.setText("");
        }
    }

    private void checkedViewAnimatorSwitch(ViewAnimator viewAnimator, int index) {
        // Only switch when the displayed child actually changes.
        if (viewAnimator.getDisplayedChild() != index) {
            viewAnimator.setDisplayedChild(index);
        }
    }

    /**
     * Each run reads the current volume, passes it to the panel and reposts itself 5 ms later; the
     * chain ends when isActive() is false or the callback is removed.
     */
    private final Runnable pollVolumeRunnable = new Runnable() {
        @Override
        public void run() {
            if (isActive()) {
                searchPanelView.setVolume(getControls().getCurrentVolume());
                handler.postDelayed(pollVolumeRunnable, POLL_VOLUME_INTERVAL);
            }
        }
    };

    private int textAreaAnimTranslate;

    private void runWidgetEntryAnimations() {
        textAreaView.setAlpha(0);
        // Example: with a 40 px dimension the area starts 30 px low and transparent, then after
        // 200 ms slides up to 0 and fades in over 100 ms with deceleration.
        textAreaView.setTranslationY((3 * textAreaAnimTranslate) / 4f);
        textAreaView.animate()
                .translationY(0f)
                .alpha(1)
                .setStartDelay(200)
                .setDuration(100)
                .setInterpolator(new DecelerateInterpolator())
                .start();
    }
}
