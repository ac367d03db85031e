package com.landarix.android.sdk;

import com.landarix.android.sdk.util.Exposed;
import com.landarix.core.model.sdk.HoundResponse;

/**
 * Listens for when the Hound server has responded to a text search.
 */
@Exposed
public interface TextSearchListener {
	/**
	 * Text searches report through this listener with the same VoiceSearchInfo type that voice
	 * searches use.
	 */
	@Exposed
	void onResponse(HoundResponse queryResponse, VoiceSearchInfo info);

	@Exposed
	void onAbort(VoiceSearchInfo info);

	@Exposed
	void onError(Exception ex, VoiceSearchInfo info);
}
