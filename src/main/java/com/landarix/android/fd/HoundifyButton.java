/*
 * Compound view that inflates the Houndify button layout into itself and starts a voice search
 * when clicked. Every constructor ends in initialize, so each way of creating the view gets the
 * same content and click handling.
 */
package com.landarix.android.fd;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.landarix.android.sdk.util.Exposed;
import com.landarix.android.voicesdk.R;

@Exposed
public class HoundifyButton extends FrameLayout {

    private View button;

    public HoundifyButton(Context context) {
        super(context);
        initialize();
    }

    public HoundifyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public HoundifyButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    @TargetApi(Build.VERSION_CODES.M)
    public HoundifyButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    private void initialize() {
        // Inflating with this as the root attaches the layout and returns the root, so button is
        // this FrameLayout and the listener covers the whole view.
        button = LayoutInflater.from(getContext()).inflate(R.layout.houndify_view_button, this);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view's context must be an Activity, because it is cast to one here; any
                // other context throws ClassCastException on click.
                Houndify.get(getContext()).voiceSearch((Activity)getContext());
            }
        });
    }
}
