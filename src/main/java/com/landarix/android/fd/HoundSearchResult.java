package com.landarix.android.fd;

import com.landarix.android.sdk.VoiceSearchInfo;
import com.landarix.android.sdk.util.Exposed;
import com.landarix.core.model.sdk.HoundResponse;

/**
 * The outcome of a search run by {@link HoundifyVoiceSearchActivity}: the server's response and
 * the details of the search that produced it.
 */
@Exposed
public class HoundSearchResult {

    private final HoundResponse response;
    private final VoiceSearchInfo searchInfo;

    HoundSearchResult(HoundResponse response, VoiceSearchInfo searchInfo) {
        this.response = response;
        this.searchInfo = searchInfo;
    }

    @Exposed
    public HoundResponse getResponse() {
        return response;
    }

    @Exposed
    public VoiceSearchInfo getSearchInfo() {
        return searchInfo;
    }
}
