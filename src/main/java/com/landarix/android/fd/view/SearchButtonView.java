package com.landarix.android.fd.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.landarix.android.fd.Houndify;
import com.landarix.android.sdk.VoiceSearchUIConfig;
import com.landarix.android.voicesdk.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Encapsulates all logic for showing the appropriate animations and images for the large main button in search view.
 *
 * This view will automatically take care of waiting for animations to complete before moving to the next state when transitioning between states.
 *
 * While an exit transition is running, only the most recently requested state is entered once it completes.
 */
public class SearchButtonView extends ImageView {
    /**
     * The amount of time, in milliseconds, to complete rotation. (rotate 360 degrees).
     */
    private static final int SEARCHING_ROTATION_DURATION_MS = 500;

    /**
     * Base unit for the idle timings: the check mark waits 450 ms (1.5x) and grows for 150 ms
     * (1/2x). The idle exit uses 37 ms (1/8) and then 112 ms (3/8), since integer division drops
     * the halves.
     */
    private static final int MAIN_TRANSITION_DURATION_MS = 300;


    /**
     * The current state, and the state queued to be entered once the current exit transition completes.
     * <p>
     * Only one state is queued; a newer request replaces the queued one.
     */
    private State currentState, pendingNextState;
    /**
     * Contains all the drawables for the states. Convenience mapping to be indexed with the states.
     * <p/>
     * IDLE drawable is a state list drawable that selects between the pressed image and other images.
     */
    private Map<State, Drawable> stateDrawables = new HashMap<State, Drawable>();

    /**
     * The container for the idle state drawable.
     */
    private PressableButtonDrawable idleDrawableContainer;

    /**
     * The container for the tts playing drawable.
     */
    private PressableButtonDrawable ttsDrawableContainer;

    /**
     * Click listener per state. A click in a state with no entry does nothing.
     */
    private Map<State, View.OnClickListener> stateClickListeners = new HashMap<State, View.OnClickListener>();

    /**
     * The set of animators that are currently active.
     */
    private final Set<Animator> activeAnimators = Collections.synchronizedSet(new HashSet<Animator>());

    public SearchButtonView(Context context) {
        super(context);
        initialize();
    }

    public SearchButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public SearchButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SearchButtonView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    /**
     * Every constructor ends here, so each state has its drawable before the first setCurrentState
     * call.
     */
    private void initialize() {
        VoiceSearchUIConfig config = Houndify.get(getContext()).getVoiceSearchUIConfig();
        /*
         * Drawables to use for each button state.
         */

        stateDrawables.put(State.LISTENING, getContext().getResources().getDrawable(R.drawable.houndify_btn_search_listening_state));

        Drawable searchBackground = getContext().getResources().getDrawable(R.drawable.houndify_btn_search_background);
        // Tinted only when a button color is configured. SRC_ATOP colors the background's visible
        // pixels and keeps its transparent ones.
        if (config.getSearchButtonColor() != null) {
            searchBackground.setColorFilter(config.getSearchButtonColor(), PorterDuff.Mode.SRC_ATOP);
        }
        // Layer order is draw order: the tinted background at index 0 sits under the loader at
        // index 1.
        Drawable[] searchingDrawables = new Drawable[2];
        searchingDrawables[0] = searchBackground;
        searchingDrawables[1] = getContext().getResources().getDrawable(R.drawable.houndify_btn_search_loader);

        //now that both layers are added, set the LayerDrawable;
        LayerDrawable searchingDrawable = new LayerDrawable(searchingDrawables);
        stateDrawables.put(State.SEARCHING, searchingDrawable);

        idleDrawableContainer = createIdleDrawable(getContext());
        // The view shows the state list drawable so the pressed image appears on touch. The
        // unpressed layers are kept separately for the idle animations.
        stateDrawables.put(State.IDLE, idleDrawableContainer.completeDrawable);

        setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onClickInternal();
            }
        });

        // currentState is still null here, so no exit transition runs and LISTENING is entered at
        // once with a null previous state.
        setCurrentState(State.LISTENING);
    }

    private void onClickInternal() {
        // The listener is picked by the state at click time.
        View.OnClickListener listener = stateClickListeners.get(currentState);
        if (listener != null) {
            listener.onClick(this);
        }
    }

    /**
     * Sets the click listener for all states to use
     *
     * @param clickListener the {@link View.OnClickListener} to be notified when the search button is clicked.
     */
    public void setRegularOnClickListener(final View.OnClickListener clickListener) {
        stateClickListeners.put(State.IDLE, clickListener);
        stateClickListeners.put(State.LISTENING, clickListener);
        stateClickListeners.put(State.SEARCHING, clickListener);
    }

    /**
     * Changes the current state
     *
     * @param newState the new {@link State} to set in this view
     */
    public void setCurrentState(State newState) {
        // An exit transition is still running. The new request takes the queued one's place, so
        // only the latest request is entered when the exit completes; currentState stays the state
        // being left until then.
        if (pendingNextState != null) {
            pendingNextState = newState;

            return;
        }

        //stop any animations;
        final Set<Animator> copyOfActiveAnimators = new HashSet<Animator>(activeAnimators);
        for (final Animator a : copyOfActiveAnimators) {
            if (a.isRunning()) {
                a.cancel();
            }
        }

        //if any transition behaviors need to be done on exit from the state do them.
        if (currentState != null && currentState.hasExitTransition()) {
            //set the pending next state.
            pendingNextState = newState;

            // pendingNextState must be set before onExit. SEARCHING's exit, and IDLE's exit for
            // any target but LISTENING, call the listener before onExit returns, and the listener
            // enters pendingNextState.
            currentState.exitTransition.onExit(new StateExitTransitionCompleteListener() {
                @Override
                public void onExitTransitionComplete() {
                    // Enter first, then clear: enterState reads pendingNextState, and clearing it
                    // reopens the direct path in setCurrentState.
                    enterState(pendingNextState);
                    //to indicate there is nothing left. Any new states triggered from here on will just set themselves as the next state.
                    pendingNextState = null;
                }
            }, newState, this, activeAnimators);

            return;
        }

        // No exit transition (LISTENING, or the very first call), so the new state is entered at
        // once.
        enterState(newState);
    }

    private void enterState(final State newState) {
        // The drawable is set before onEnter so enter transitions can animate the new drawable's
        // layers.
        setImageDrawable(stateDrawables.get(newState));

        //do the transition
        if (newState.hasEnterTransition()) {
            // currentState still holds the state being left, which is how onEnter receives it. It
            // is replaced only after the enter transition has started.
            newState.enterTransition.onEnter(currentState, this, activeAnimators);
        }

        //set state
        currentState = newState;
    }

    /**
     * constructs an IDLE drawable. This is a state list drawable with a pressed image and a normal one.
     *
     * @param ctx the context to use when getting drawable resources.
     *
     * @return the {@link PressableButtonDrawable} that contains two copies of the drawable for idle state, one normal and another that is pressed.
     */
    private static PressableButtonDrawable createIdleDrawable(final Context ctx) {
        //create the 'idle' state drawable
        LayerDrawable unpressedStateDrawable = new LayerDrawable(
                new Drawable[] {ctx.getResources().getDrawable(R.drawable.houndify_btn_search_bg),
                                new SimpleAdjustableDrawable(ctx.getResources().getDrawable(R.drawable.houndify_btn_search_s_default)),
                                new SimpleAdjustableDrawable(ctx.getResources().getDrawable(R.drawable.houndify_btn_search_mic))});

        //create pressed drawable
        Drawable pressedDrawable = ctx.getResources().getDrawable(R.drawable.houndify_btn_search_pressed);

        //create a container that will return the pressed drawable when this view is in the 'state_pressed' state
        StateListDrawable idleStateDrawable = new StateListDrawable();

        // Order matters: a StateListDrawable picks the first matching entry, and the empty set
        // matches every state, so the pressed entry must be added first.
        idleStateDrawable.addState(new int[] {android.R.attr.state_pressed}, pressedDrawable);
        idleStateDrawable.addState(new int[] {}, unpressedStateDrawable);

        //return all items tracked as a an object;
        return new PressableButtonDrawable(idleStateDrawable, unpressedStateDrawable);
    }

    /**
     * Called when an exit transition is done, either before onExit returns or later from an
     * animator callback.
     */
    private interface StateExitTransitionCompleteListener {
        void onExitTransitionComplete();
    }

    /**
     * Represents the transition made when the button enters a new state.
     */
    private interface StateEnterTransition {

        /**
         * Called when the button enters the active state. The state's drawable is set on the view before calling this method.
         */
        void onEnter(State previousState, SearchButtonView targetView, Set<Animator> activeAnimators);
    }

    /**
     * Represents the transition made when the button leaves the active state.
     */
    private interface StateExitTransition {

        /**
         * Called when the button leaves the active state. The state is not set on the view until the parameter {@code onCompleteListener} is called, so the view may be in the previous state when this method is called.
         */
        void onExit(StateExitTransitionCompleteListener onCompleteListener, State newState, SearchButtonView forView, Set<Animator> activeAnimators);
    }

    /**
     * The states the button can be in, each with its enter and exit transitions.
     */
    public enum State {
        /**
         * LISTENING has no exit transition, so leaving it enters the next state immediately. Each
         * transition instance is shared by every SearchButtonView, so it keeps no per-view fields.
         */
        IDLE(new IdleStateEnterTransition(), new IdleStateExitTransition()), LISTENING(new ListeningStateEnterTransition(), null), SEARCHING(new SearchingStateEnterTransition(), new SearchingStateExitTransition());

        /**
         * The transition triggered when the button enters this state.
         */
        private final StateEnterTransition enterTransition;
        /**
         * The transition triggered when the button leaves this state.
         */
        private final StateExitTransition exitTransition;

        private State(final StateEnterTransition enterTransition, final StateExitTransition exitTransition) {
            this.enterTransition = enterTransition;
            this.exitTransition = exitTransition;
        }

        private boolean hasEnterTransition() {
            return enterTransition != null;
        }

        private boolean hasExitTransition() {
            return exitTransition != null;
        }
    }

    /**
     * Holder for the pressable button drawable and the layers of its unpressed version.
     */
    private static class PressableButtonDrawable {
        /**
         * The complete drawable made up of a pressed version and an idle version.
         */
        private final StateListDrawable completeDrawable;
        /**
         * The layers of the unpressed version.
         */
        private final LayerDrawable unpressedLayers;

        private PressableButtonDrawable(final StateListDrawable completeDrawable, final LayerDrawable unpressedLayers) {
            this.completeDrawable = completeDrawable;
            this.unpressedLayers = unpressedLayers;
        }
    }

    /**
     * Transition entered when the button enters {@link State#IDLE}.
     */
    private static class IdleStateEnterTransition implements StateEnterTransition {

        /**
         * Animates only when coming from another state. Layers 1 and 2 of the unpressed drawable
         * must be SimpleAdjustableDrawable: ObjectAnimator drives them through setRotation and
         * setScale by name, and layer 2 is cast.
         */
        @Override
        public void onEnter(final State previousState, final SearchButtonView targetView, final Set<Animator> activeAnimators) {
            //do the idle state animation
            if (previousState != null && previousState != State.IDLE) {
                //animate
                final LayerDrawable unpressedDrawable = targetView.idleDrawableContainer.unpressedLayers;

                //construct animators
                //the spinning layer of the unpressed drawable
                Drawable spinningPart = unpressedDrawable.getDrawable(1);

                // Two full turns (720 degrees) in 600 ms, slowing toward the end.
                final ObjectAnimator rotationAnimation = ObjectAnimator.ofFloat(spinningPart, "rotation", 0f, 720f);
                rotationAnimation.setDuration(600);
                rotationAnimation.setInterpolator(new DecelerateInterpolator());
                rotationAnimation.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // Animators join activeAnimators on start and leave on end, so
                        // setCurrentState can cancel them.
                        activeAnimators.add(rotationAnimation);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        activeAnimators.remove(rotationAnimation);
                    }
                });
                rotationAnimation.start();
                // Shrinks the layer to nothing and back to full size over the same 600 ms as the
                // rotation.
                final ObjectAnimator scaleAnimation = ObjectAnimator.ofFloat(spinningPart, "scale", 1.0F, 0.0F, 1.0F);
                scaleAnimation.setDuration(600);
                scaleAnimation.setInterpolator(new DecelerateInterpolator());
                scaleAnimation.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        activeAnimators.add(scaleAnimation);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        activeAnimators.remove(scaleAnimation);
                    }
                });
                scaleAnimation.start();

                //find the icon layer
                //animate the icon
                SimpleAdjustableDrawable completeMark = (SimpleAdjustableDrawable) unpressedDrawable.getDrawable(2);
                // Hidden before the start delay so the mark does not show at full size while
                // waiting.
                completeMark.setScale(0f);
                final ObjectAnimator checkMarkAnimator = ObjectAnimator.ofFloat(completeMark, "scale", 0.0F, 1.0F);
                // 150 ms after a 450 ms delay, so the mark finishes at 600 ms together with the
                // rotation and the scale.
                checkMarkAnimator.setDuration(MAIN_TRANSITION_DURATION_MS / 2);
                checkMarkAnimator.setStartDelay((long) (MAIN_TRANSITION_DURATION_MS * 1.5));
                // Tension 1.15 lets the mark grow slightly past full size before settling.
                checkMarkAnimator.setInterpolator(new OvershootInterpolator(1.15f));
                checkMarkAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        activeAnimators.add(checkMarkAnimator);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        activeAnimators.remove(checkMarkAnimator);
                    }
                });
                checkMarkAnimator.start();

                if (previousState != null && (previousState == State.SEARCHING || previousState == State.LISTENING)) {
                    //animate the button size changes
                    final AnimatorSet animatorSet = new AnimatorSet();
                    // ofFloat with a single value animates from the view's current scale, here
                    // back to 1.
                    animatorSet.playTogether(ObjectAnimator.ofFloat(targetView, "scaleX", 1f),
                                             ObjectAnimator.ofFloat(targetView, "scaleY", 1f));
                    animatorSet.setDuration(200);
                    animatorSet.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            activeAnimators.remove(animatorSet);
                        }

                        // On cancel the view is snapped to the target scale, so an interrupted
                        // animation never leaves it half-sized. onAnimationEnd then removes the
                        // set.
                        @Override
                        public void onAnimationCancel(Animator animation) {
                            targetView.setScaleX(1f);
                            targetView.setScaleY(1f);
                        }
                    });
                    // Added before start, so the set can be cancelled from the moment it exists.
                    activeAnimators.add(animatorSet);
                    animatorSet.start();
                }
            }
        }
    }

    /**
     * Transition triggered when the button leaves {@link State#IDLE}.
     */
    private static class IdleStateExitTransition implements StateExitTransition {

        @Override
        public void onExit(final StateExitTransitionCompleteListener onCompleteListener, final State newState, final SearchButtonView forView, final Set<Animator> activeAnimators) {
            // Only the move to LISTENING animates. For any other target the listener is called
            // before onExit returns.
            if (newState == State.LISTENING) {
                final LayerDrawable unpressedStateLayers = forView.idleDrawableContainer.unpressedLayers;
                final SimpleAdjustableDrawable completionMarkDrawable = (SimpleAdjustableDrawable) unpressedStateLayers.getDrawable(2);

                //scale out the top level
                final ObjectAnimator scaleUpAnimator = ObjectAnimator.ofFloat(completionMarkDrawable, "scale", 1F, 1.15F);
                // Scale goes from 1 to 1.15 in 37 ms (300 / 8), then from 1.15 to 0 in 112 ms (900
                // / 8).
                scaleUpAnimator.setDuration(MAIN_TRANSITION_DURATION_MS / 8);
                scaleUpAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        activeAnimators.add(scaleUpAnimator);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        activeAnimators.remove(scaleUpAnimator);

                        // The second step is built only once the first ends. onAnimationEnd also
                        // runs after cancel, so a cancelled first step still leads into this one.
                        final ObjectAnimator scaleDownAnimator = ObjectAnimator.ofFloat(completionMarkDrawable, "scale", 1.15F, 0F);
                        scaleDownAnimator.setDuration((MAIN_TRANSITION_DURATION_MS * 3) / 8);
                        scaleDownAnimator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                activeAnimators.add(scaleDownAnimator);
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                activeAnimators.remove(scaleDownAnimator);
                                // The next state is entered only after the mark has shrunk to 0.
                                // Cancelling scaleDownAnimator still reaches this line through
                                // onAnimationEnd. The mark is then set back to full size: the next
                                // state's drawable hides it, unless that state is an IDLE request
                                // queued meanwhile, which enters from IDLE with no animation.
                                completionMarkDrawable.setScale(1F);
                                onCompleteListener.onExitTransitionComplete();
                            }
                        });
                        scaleDownAnimator.start();
                    }
                });
                scaleUpAnimator.start();

                return;
            }

            //default to not waiting.
            onCompleteListener.onExitTransitionComplete();
        }
    }


    /**
     * Transition triggered when the button enters {@link State#SEARCHING}.
     */
    private static class SearchingStateEnterTransition implements StateEnterTransition {

        @Override
        public void onEnter(State previousState, SearchButtonView targetView, Set<Animator> activeAnimators) {
            //do the searching state animation
            final RotateAnimation rotateAnimation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            // This is a view Animation, not an Animator, so it is not in activeAnimators and the
            // cancel loop in setCurrentState leaves it alone. SearchingStateExitTransition
            // detaches it. Pivots at 0.5 of the view's own size turn it about its center, one turn
            // per 500 ms, forever, at constant speed.
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            rotateAnimation.setDuration(SEARCHING_ROTATION_DURATION_MS);
            rotateAnimation.setInterpolator(new LinearInterpolator());

            targetView.startAnimation(rotateAnimation);

            // The view shrinks to 0.652 only when coming from IDLE. From LISTENING it is already
            // at that scale, since a cancel there also snaps to 0.652.
            if (previousState != null && previousState == State.IDLE) {
                //animate the button size changes
                final AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(ObjectAnimator.ofFloat(targetView, "scaleX", 0.652f),
                                         ObjectAnimator.ofFloat(targetView, "scaleY", 0.652f));
                animatorSet.setDuration(200);
                animatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        activeAnimators.remove(animatorSet);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        targetView.setScaleX(0.652f);
                        targetView.setScaleY(0.652f);
                    }
                });
                activeAnimators.add(animatorSet);
                animatorSet.start();
            }
        }
    }


    /**
     * Transition triggered when the button leaves {@link State#SEARCHING}.
     */
    private static class SearchingStateExitTransition implements StateExitTransition {

        /**
         * Completes synchronously, so the next state is entered before onExit returns.
         */
        @Override
        public void onExit(StateExitTransitionCompleteListener onExitTransitionCompleteListener, State newState, SearchButtonView forView, Set<Animator> activeAnimators) {
            //remove any searching state animation
            forView.setAnimation(null);

            //default to not waiting.
            onExitTransitionCompleteListener.onExitTransitionComplete();
        }
    }

    /**
     * Transition triggered when the button enters {@link State#LISTENING}.
     */
    private static class ListeningStateEnterTransition implements StateEnterTransition {

        /**
         * Runs on every entry, including the first from initialize, where previousState is null.
         * The view reaches 0.652 in 100 ms.
         */
        @Override
        public void onEnter(State previousState, SearchButtonView targetView, Set<Animator> activeAnimators) {
            //animate the button size changes
            final AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(ObjectAnimator.ofFloat(targetView, "scaleX", 0.652f),
                                     ObjectAnimator.ofFloat(targetView, "scaleY", 0.652f));
            animatorSet.setDuration(100);
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    activeAnimators.remove(animatorSet);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    targetView.setScaleX(0.652f);
                    targetView.setScaleY(0.652f);
                }
            });
            activeAnimators.add(animatorSet);
            animatorSet.start();
        }
    }

    /**
     * A drawable wrapper that supports scale and rotation adjustments for animating.
     */
    private static class SimpleAdjustableDrawable extends Drawable {
        /**
         * Rotation in degrees and scale factor, both applied about the center of the wrapped
         * drawable's bounds. Values of 0 and 1 leave it unchanged.
         */
        private float rotation = 0;
        private float scale = 1.0F;

        private final SimpleAdjustableDrawable.ConstantState constantState;

        public SimpleAdjustableDrawable(Drawable sourceDrawable) {
            constantState = new SimpleAdjustableDrawable.ConstantState(sourceDrawable);
        }

        @Override public void draw(Canvas canvas) {
            // save/restoreToCount keeps the scale and rotation from leaking into the layers drawn
            // after this one.
            final int restoreTo = canvas.save();
            canvas.scale(scale, scale, constantState.drawable.getBounds().centerX(), constantState.drawable.getBounds().centerY());
            canvas.rotate(rotation, constantState.drawable.getBounds().centerX(), constantState.drawable.getBounds().centerY());
            constantState.drawable.draw(canvas);
            canvas.restoreToCount(restoreTo);
        }

        /**
         * Bounds are copied to the wrapped drawable, whose center is the pivot used in draw.
         */
        @Override public void setBounds(int left, int top, int right, int bottom) {
            super.setBounds(left, top, right, bottom);
            constantState.drawable.setBounds(left, top, right, bottom);
        }

        @Override public void setBounds(Rect bounds) {
            super.setBounds(bounds);
            constantState.drawable.setBounds(bounds);
        }

        @Override public void setAlpha(int alpha) {
            constantState.drawable.setAlpha(alpha);
        }

        @Override public void setColorFilter(ColorFilter cf) {
            constantState.drawable.setColorFilter(cf);
        }

        @Override public int getOpacity() {
            return constantState.drawable.getOpacity();
        }

        @Override public SimpleAdjustableDrawable.ConstantState getConstantState() {
            return constantState;
        }

        /**
         * Called by ObjectAnimator through the property name "rotation". invalidateSelf asks the
         * owner to redraw.
         */
        public void setRotation(float rotation) {
            this.rotation = rotation;
            invalidateSelf();
        }

        /**
         * Called by ObjectAnimator through the property name "scale".
         */
        public void setScale(float scale) {
            this.scale = scale;
            invalidateSelf();
        }

        private static class ConstantState extends Drawable.ConstantState {
            private final Drawable drawable;

            public ConstantState(Drawable drawable) {
                this.drawable = drawable;
            }

            /**
             * A new wrapper around the same wrapped drawable, starting at rotation 0 and scale 1.
             */
            @Override public Drawable newDrawable() {
                return new SimpleAdjustableDrawable(drawable);
            }

            @Override public int getChangingConfigurations() {
                return 0;
            }
        }
    }
}
