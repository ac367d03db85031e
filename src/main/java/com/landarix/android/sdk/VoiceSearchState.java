/*
 * States AsyncTextSearch.getState() reports as a search progresses.
 */
package com.landarix.android.sdk;

import com.landarix.android.sdk.util.Exposed;

@Exposed
public enum VoiceSearchState {
    STATE_INIT, STATE_STARTED, STATE_SEARCHING, STATE_FINISHED, STATE_ERROR, STATE_ABORTED;
}
