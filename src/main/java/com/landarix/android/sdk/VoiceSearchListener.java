package com.landarix.android.sdk;

import com.landarix.android.sdk.util.Exposed;
import com.landarix.core.model.sdk.HoundResponse;
import com.landarix.core.model.sdk.PartialTranscript;

/**
 * Listens for the when the Hound server has responded to a voice search. 
 */
@Exposed
public interface VoiceSearchListener {
    @Exposed
    void onResponse(HoundResponse queryResponse, VoiceSearchInfo info);

    /**
     * Unlike the other callbacks, this one carries no VoiceSearchInfo.
     */
    @Exposed
    void onRecordingStopped();

    @Exposed
    void onAbort(VoiceSearchInfo info);

    @Exposed
    void onError(Exception ex, VoiceSearchInfo info);

    /**
     * Partial transcripts arrive separately from the final HoundResponse passed to onResponse.
     */
    @Exposed
    void onTranscriptionUpdate(PartialTranscript transcript);

}
