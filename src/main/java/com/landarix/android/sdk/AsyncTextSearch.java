package com.landarix.android.sdk;

import android.text.TextUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.landarix.android.sdk.impl.AsyncTextSearchImpl;
import com.landarix.android.sdk.util.Beta;
import com.landarix.android.sdk.util.Exposed;
import com.landarix.core.model.sdk.HoundRequestInfo;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;

/**
 * You can use this API instead of {@link TextSearch}. The only difference is
 * that this API works asynchronously.
 */
@Exposed
public abstract class AsyncTextSearch {
	/**
	 * Used when the builder's endpoint is never set. It already includes the "/text" path.
	 */
	private static final URI DEFAULT_ENDPOINT = URI
			.create("https://api.houndify.com/v1/text");

	/**
	 * The builder for constructing {@link AsyncTextSearch} objects.
	 */
	@Exposed
	public static class Builder {

		/**
		 * The scheme check is an exact, case-sensitive list lookup. A relative URI has a null
		 * scheme and is rejected.
		 */
		private static final List<String> SUPPORTED_SCHEMES = Arrays.asList(
				"http", "https", "ws", "wss");

		public URI endpoint = DEFAULT_ENDPOINT;
		public HoundRequestInfo requestInfo;
		public String query;
		public int searchingMaxDuration = 10000;
		public File outputFile;
		public String clientId;
		public String clientKey;
		public TextSearchListener listener;
		public boolean debug = false;
		public boolean waitForExtraData = false;
		public String versionExtension = "";

		/**
		 * The endpoint to the Hound server. Note that only HTTP, HTTPS, WS,
		 * WSS URIs are supported. Defaults to
		 * "https://api.houndify.com/v1/text". Only set this if you
         * know what you're doing.
         *
		 * @param endpoint
		 *            a valid HTTP/HTTPS/WS/WSS URI
		 * @return This builder that is used to build an {@link AsyncTextSearch}
		 * @throws IllegalArgumentException
		 *             if the given URI scheme is not supported
		 */
		@Beta
		public Builder setEndpoint(URI endpoint) {
			this.endpoint = endpoint;
			// A null endpoint fails here with a NullPointerException rather than an
			// IllegalArgumentException.
			if (!SUPPORTED_SCHEMES.contains(endpoint.getScheme())) {
				throw new IllegalArgumentException(
						"Hound only supports the following schemes: "
								+ TextUtils.join(",", SUPPORTED_SCHEMES));
			}

			return this;
		}

		@Beta
		public String getEndpoint() {
			// Returns an empty string instead of null, because the public field can be set to null
			// directly.
			if (endpoint != null) {
				return endpoint.toString();
			} else {
				return "";
			}
		}

		/**
		 * A convenience method that builds the endpoint string. Simply appends
		 * a "/text" to the provided endpoint string
		 */
		@Beta
		public Builder setEndpoint(String endpoint) {
			try {
				// "/text" is always appended, so pass only the base endpoint. A null argument
				// becomes "null/text", which has no scheme and is rejected.
				return setEndpoint(new URI(endpoint + "/text"));
			} catch (URISyntaxException e) {
				// Malformed strings surface as IllegalArgumentException, the same type as for an
				// unsupported scheme.
				throw new IllegalArgumentException(e);
			}
		}

		/**
		 * The {@link HoundRequestInfo} to include with the search. A user ID
		 * and a request ID must be set in it.
		 **/
		@Exposed
		public Builder setRequestInfo(HoundRequestInfo requestInfo) {
			this.requestInfo = requestInfo;

			return this;
		}

		/**
		 * The text query to send
		 */
		@Exposed
		public Builder setQuery(String query) {
			this.query = query;

			return this;
		}

		/**
		 * The maximum duration of the search in milliseconds.
		 */
		@Exposed
		public Builder setSearchMaxDuration(int searchingMaxDuration) {
			this.searchingMaxDuration = searchingMaxDuration;
			return this;
		}

		/**
		 * The client ID from signing up with Hound
		 */
		@Exposed
		public Builder setClientId(String clientId) {
			this.clientId = clientId;

			return this;
		}

		/**
		 * The client key from signing up with Hound. This is used to
		 * authenticate searches.
		 */
		@Exposed
		public Builder setClientKey(String clientKey) {
			this.clientKey = clientKey;

			return this;
		}

		/**
		 * Registers a listener for when the Hound server has responded
		 */
		@Exposed
		public Builder setListener(TextSearchListener listener) {
			this.listener = listener;

			return this;
		}

		@Exposed
		public Builder setWaitForExtraData(boolean waitForExtraData) {
			this.waitForExtraData = waitForExtraData;
			return this;
		}

		@Exposed
		public Builder setVersionExtension(String versionExtension) {
			this.versionExtension = versionExtension;
			return this;
		}

		public Builder setDebug(boolean debug) {
			this.debug = debug;

			return this;
		}

		@Exposed
		public AsyncTextSearch build() {
			// Checks run in this order and stop at the first failure, so each call reports only
			// one missing field. The query and outputFile are not required here.
			if (endpoint == null) {
				throw new IllegalArgumentException("Endpoint must not be null");
			} else if (requestInfo == null) {
				throw new IllegalArgumentException(
						"You must set a request info");
			} else if (requestInfo.getUserId() == null) {
				throw new IllegalArgumentException(
						"You must set a 'UserId in the request info");
			} else if (requestInfo.getRequestId() == null) {
				throw new IllegalArgumentException(
						"You must set a 'RequestId' in the request info");
			} else if (clientId == null) {
				throw new IllegalArgumentException("You must set a clientId");
			} else if (clientKey == null) {
				throw new IllegalArgumentException("You must set a clientKey");
			} else if (listener == null) {
				throw new IllegalArgumentException("You must set a listener");
			}

			// Passes the builder itself, not a copy of its fields.
			return new AsyncTextSearchImpl(this);
		}

		@Override
		@Exposed
		public String toString() {

			final StringBuilder result = new StringBuilder();

			result.append("endPoint = ");
			if (endpoint != null) {
				result.append(endpoint.toString());
			} else {
				result.append("not set");
			}
			result.append("\n");

			result.append("searchingMaxDuration = ");
			result.append(searchingMaxDuration);
			result.append(" ms\n");
			result.append("outputFile = ");

			if (outputFile != null) {
				result.append(outputFile);
			} else {
				result.append("not set");
			}
			result.append("\n");

			result.append("clientId = ");
			if (clientId != null) {
				result.append(clientId);
			} else {
				result.append(" error - not set");
			}
			result.append("\n");

			result.append("clientKey = ");
			// Prints only whether the key is present, never its value.
			if (clientKey != null) {
				result.append("set");
			} else {
				result.append(" error - not set");
			}
			result.append("\n");

			result.append("listener = ");
			if (listener != null) {
				result.append(listener.getClass().getName());
			} else {
				result.append(" error - not set");
			}
			result.append("\n");

			result.append("debug = ");
			result.append(debug);
			result.append(" \n");

			return result.toString();
		}

	}

	/**
	 * Starts the search.
	 */
	@Exposed
	public abstract void start();

	/**
	 * Attempts to abort the search in progress.
	 */
	@Exposed
	public abstract void abort();

	/**
	 * Gets the current state
	 *
	 * @return The current search state
	 */
	@Exposed
	public abstract VoiceSearchState getState();

    /**
     * Returns the saved conversation state.
     */
	@Exposed
	public static JsonNode getSavedConversationState() {
		// Delegates to VoiceSearch, so text and voice searches read and write the same saved
		// conversation state.
		return VoiceSearch.getSavedConversationState();
	}

    /**
     * Sets the saved conversation state.
     */
	@Exposed
	public static void setSavedConversationState(
			JsonNode savedConversationState) {
		VoiceSearch.setSavedConversationState(savedConversationState);
	}

	/**
	 * A process-wide flag, separate from the per-builder debug field. Setting one does not change
	 * the other.
	 */
	protected static boolean debug = false;

	@Exposed
	public static boolean isDebug() {
		return debug;
	}

	@Exposed
	public static void setDebug(boolean debug) {
		AsyncTextSearch.debug = debug;
	}

}
