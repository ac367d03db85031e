/*
 * Hosts the search button and the pulse view from an inflated layout and moves both between idle,
 * listening and searching as one panel. changeState looks up the new state's entry in a static map
 * of transitions, runs it with the old state, then records the new state. Each transition hands
 * the matching state to the search button, which runs and queues its own animations. Entering
 * listening fades the pulse view in and leaving it fades the view out; both fade animators are
 * kept in fields so each fade can end the other before starting.
 */
package com.landarix.android.fd.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.landarix.android.voicesdk.R;

import java.util.EnumMap;
import java.util.Map;

public class SearchPanelView extends FrameLayout {
    // Debug mode.
    private static final boolean LOG_DEBUG = false;
    // Tag for logs.
    private static final String LOG_TAG = "SearchPanelView";
    // Map of performable transitions.
    private static final Map<State, Transition> transitions = new EnumMap<State, Transition>(
            State.class);

    // The search button.
    private SearchButtonView searchButton;
    // The pulse view shown while listening.
    private SearchPulseView pulseView;

    /**
     * Compared by identity in changeState, so asking for the state already held does nothing and
     * runs no transition.
     */
    private State currentState = null;

    // Durations.
    private static final int FADE_DURATION = 250;

    /**
     * Latest fade-in and fade-out of the pulse view; each is null until its first fade, and every
     * new fade replaces the reference.
     */
    private Animator pulseViewEnterAnim;
    private Animator pulseViewExitAnim;

    static {
        // Every State value gets an entry here, so the lookup in changeState finds a transition
        // for any non-null state.
        transitions.put(State.IDLE, new Transition() {
            @Override
            public void runTransition(State oldState, SearchPanelView panelView, boolean animate) {
                // Only listening shows the pulse view, so only leaving it needs the fade-out;
                // coming from searching, just the button changes.
                if (oldState == State.LISTENING) {
                    panelView.setSearchingClickableState();
                    // Fade out the pulse view.
                    panelView.stopListening(animate);
                }
                panelView.searchButton.setClickable(true);
                panelView.getSearchButton().setCurrentState(SearchButtonView.State.IDLE);
            }
        });

        transitions.put(State.LISTENING, new Transition() {
            @Override
            public void runTransition(State oldState, SearchPanelView panelView, boolean animate) {
                panelView.setListeningClickableState();
                // Fade in the pulse view.
                panelView.startListening(animate);
                panelView.getSearchButton().setCurrentState(SearchButtonView.State.LISTENING);
            }
        });

        transitions.put(State.SEARCHING, new Transition() {
            @Override
            public void runTransition(State oldState, SearchPanelView panelView, boolean animate) {
                if (oldState == State.LISTENING) {
                    panelView.setSearchingClickableState();
                    // Fade out the pulse view.
                    panelView.stopListening(animate);
                }
                panelView.getSearchButton().setCurrentState(SearchButtonView.State.SEARCHING);
            }
        });
    }

    public SearchPanelView(Context context) {
        super(context);
        initialize(context, null);
    }

    public SearchPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public SearchPanelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    private void initialize(Context context, AttributeSet attrs) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.houndify_view_search_panel, this);

        searchButton = findViewById(R.id.search_button);
        pulseView = findViewById(R.id.pulse_view);
        pulseView.setAnchorView(searchButton);

        // Assigned directly, so no transition runs and nothing animates at construction.
        currentState = State.IDLE;
    }

    public void setSearchButtonClickListener(final OnClickListener clickListener) {
        searchButton.setRegularOnClickListener(clickListener);
    }

    public State getState() {
        return currentState;
    }

    /**
     * Change state to the new one.  Also begins the animation that transitions from the old state to new one.
     * @param newState the new state to set
     * @param animate if true the pulse view fades in or out, otherwise it changes at once.
     */
    public void changeState(State newState, boolean animate) {
        State oldState = currentState;
        if (oldState != newState) {
            final Transition transition = transitions.get(newState);
            // Runs before currentState is updated, so the transition learns which state is being
            // left. For example, LISTENING to SEARCHING with animate true fades the pulse view
            // from alpha 1 to 0 over 250 ms, then hides and stops it, and the button enters
            // SEARCHING.
            transition.runTransition(oldState, this, animate);
            currentState = newState;
        }
    }

    public void setVolume(int vol) {
        pulseView.setVolume(vol);
    }

    private void startListening(boolean animate) {
        // Ending the fade-out jumps it to alpha 0 and fires its end listener, which hides and
        // stops the pulse view; showing and starting the view must therefore come after this.
        if (pulseViewExitAnim != null && pulseViewExitAnim.isRunning()) {
            pulseViewExitAnim.end();
        }
        // Show it!
        pulseView.setVisibility(VISIBLE);
        pulseView.start();

        // With animate false the duration is 0 and the alpha jumps straight to 1.
        final int duration = animate ? FADE_DURATION : 0;
        pulseView.setVisibility(VISIBLE);
        // Always fades from alpha 0, whatever alpha a cut-off fade-out left behind.
        pulseViewEnterAnim = ObjectAnimator.ofFloat(pulseView, "alpha", 0f, 1f);
        pulseViewEnterAnim.setDuration(duration);
        pulseViewEnterAnim.start();
    }

    private void stopListening(boolean animate) {
        // Ending the fade-in jumps the alpha to 1, where the fade-out below begins its range.
        if (pulseViewEnterAnim != null && pulseViewEnterAnim.isRunning()) {
            pulseViewEnterAnim.end();
        }
        pulseView.setVolume(0);

        final int duration = animate ? FADE_DURATION : 0;
        pulseViewExitAnim = ObjectAnimator.ofFloat(pulseView, "alpha", 1f, 0f);
        pulseViewExitAnim.setDuration(duration);
        pulseViewExitAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                pulseView.setVisibility(INVISIBLE);
                pulseView.stop();
            }
        });
        pulseViewExitAnim.start();
    }

    private void setListeningClickableState() {
        searchButton.setClickable(true);
    }

    private void setSearchingClickableState() {
        searchButton.setClickable(true);
    }

    public SearchButtonView getSearchButton() {
        return searchButton;
    }

    public SearchPulseView getSearchPulseView() {
        return pulseView;
    }

    /**
     * Implementations get the state being left and reach the panel through its private members;
     * changeState assigns currentState only after they return.
     */
    private interface Transition {
        void runTransition(State oldState, SearchPanelView panelView, boolean animate);
    }

    public static enum State {
        IDLE,
        LISTENING,
        SEARCHING
    }


}
