/*
 * Hosts a voice search screen. start() puts a boolean extra in the launch intent, and onCreate
 * throws if that extra is absent; it then reuses or adds a FancySearchFragment in content_root.
 * The search starts only on a fresh creation, not after a state restore. Losing window focus
 * aborts the search and closes the screen, while Back only aborts it. A result is stored on the
 * Houndify instance and the activity finishes with RESULT_OK and an empty intent, so callers read
 * the result from Houndify, not from the returned intent.
 */
package com.landarix.android.fd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.landarix.android.voicesdk.R;

/**
 * Must be started through {@link #start(Activity, int)}; any other launch is
 * rejected in onCreate.
 */
public class HoundifyVoiceSearchActivity extends Activity
        implements AbsSearchFragment.Listener {

    private static final String SAFE_TOKEN = "you_must_start_with_me";

    private FancySearchFragment searchFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!getIntent().getBooleanExtra(SAFE_TOKEN, false)) {
            throw new IllegalStateException("You can only start this activity " +
                    "from the Houndify class");
        }

        setContentView(R.layout.houndify_activity_voice);
        // The fragment manager restores fragments on recreation, so look one up first to avoid
        // adding a second copy.
        searchFragment = (FancySearchFragment) getFragmentManager()
                .findFragmentById(R.id.content_root);
        if (searchFragment == null) {
            searchFragment = FancySearchFragment.newInstance();
            getFragmentManager().beginTransaction()
                    .add(R.id.content_root, searchFragment)
                    .commit();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A non-null bundle means the activity was recreated, so the search is not started a
        // second time.
        if (savedInstanceState == null) {
            searchFragment.startSearch();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The isFinishing check stops a second abort when focus is lost because finish() itself is
        // running.
        if (!isFinishing() && !hasFocus) {
            searchFragment.abortSearch();
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back does not close the activity here; it only aborts the
        // search.
        searchFragment.abortSearch();
    }

    @Override
    public void onResult(HoundSearchResult result) {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        Houndify.get(this).setLastResult(result);
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Plays the exit animation on every finish, whether from a result or from lost focus.
        overridePendingTransition(0, R.anim.houndify_search_exit);
    }

    static void start(Activity context, int requestCode) {
        Intent intent = new Intent(context, HoundifyVoiceSearchActivity.class);
        // This is the extra that onCreate requires; without it the activity throws.
        intent.putExtra(SAFE_TOKEN, true);
        context.startActivityForResult(intent, requestCode);
        context.overridePendingTransition(R.anim.houndify_search_enter, 0);
    }
}
