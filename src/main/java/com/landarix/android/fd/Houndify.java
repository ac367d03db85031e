/*
 * App-wide entry point that holds client credentials, UI config, factories for request info and
 * audio input, and the last search result. voiceSearch clears the previous result, checks
 * credentials and starts HoundifyVoiceSearchActivity with a request code; a result stored through
 * setLastResult is later returned by fromActivityResult. The setters for the UI config and both
 * factories replace null with a default, so their getters hand back a usable object. Sound
 * enablement is delegated to SoundManager, and it also decides how getAudioInputStream wraps the
 * audio stream.
 */
package com.landarix.android.fd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.landarix.android.sdk.VoiceSearch;
import com.landarix.android.sdk.VoiceSearchUIConfig;
import com.landarix.android.sdk.audio.ManagedAudioProvider.SkippedInputStream;
import com.landarix.android.sdk.audio.SimpleAudioByteStreamSource;
import com.landarix.android.sdk.util.Beta;
import com.landarix.android.sdk.util.Exposed;
import com.landarix.core.model.sdk.HoundRequestInfo;

import java.io.InputStream;

@SuppressWarnings("unused")
@Exposed
public class Houndify {

    private static final String LOG_TAG = Houndify.class.getSimpleName();
    /**
     * Request code used by the one-argument voiceSearch.
     */
    public static final int REQUEST_CODE = 41287;

    private static Houndify instance;

    /**
     * Lazily creates the single instance from the application context, so the Context passed in
     * here is not retained.
     */
    @Exposed
    public static Houndify get(@NonNull Context context) {
        if (instance == null) {
            instance = new Houndify(context.getApplicationContext());
        }
        return instance;
    }

    private VoiceSearchBuilderInterceptor voiceSearchBuilderInterceptor;

    private final Context context;

    private String clientId;
    /**
     * Starts non-null, and setVoiceSearchUIConfig keeps it non-null by swapping null for a fresh
     * default config.
     */
    private VoiceSearchUIConfig voiceSearchUIConfig = new VoiceSearchUIConfig();

    private String clientKey;
    private RequestInfoFactory requestInfoFactory;
    private AudioInputStreamFactory audioInputStreamFactory;

    private HoundSearchResult lastResult;

    /**
     * Sets the default request info factory and an audio factory that builds a
     * SimpleAudioByteStreamSource for each call; calling SoundManager.getInstance here creates it
     * with the application context.
     */
    private Houndify(Context context) {
        this.context = context;
        this.requestInfoFactory = new DefaultRequestInfoFactory(context);
        setAudioInputStreamFactory(new AudioInputStreamFactory() {
            @Override
            public InputStream create() {
                return new SimpleAudioByteStreamSource();
            }
        });

        // Initialize the SoundManager
        SoundManager.getInstance(context);
    }

    /**
     * Performs a credential check on this Houndify instance before doing a voice search; throws an
     * IllegalArgumentException if the client id or client key is missing.
     */
    private void credentialCheck() {
        // Runs inside voiceSearch before any activity is started, so a missing id or key fails at
        // the call site.
        if (clientId == null || clientKey == null) {
            throw new IllegalArgumentException("You must specify a clientId and clientKey to use Houndify");
        }
    }

    /**
     * resultCode and data are not read; the answer is whatever was last stored, and null is
     * treated as an aborted search.
     */
    @Exposed
    public HoundSearchResult fromActivityResult(int resultCode, @NonNull Intent data) {
        if (lastResult == null) {
            Log.d(LOG_TAG, "fromActivityResult has null result, caller should handle this case by assuming a search abort");
        }
        return lastResult;
    }

    @Exposed
    public void voiceSearch(@NonNull Activity activity) {
        voiceSearch(activity, REQUEST_CODE);
    }

    @Exposed
    public void voiceSearch(@NonNull Activity activity, int requestCode) {
        // The old result is cleared before the credential check, so even a failed call leaves no
        // stale result for fromActivityResult.
        lastResult = null;
        credentialCheck();
        HoundifyVoiceSearchActivity.start(activity, requestCode);
    }

    @Exposed
    public VoiceSearchUIConfig getVoiceSearchUIConfig() {
        return voiceSearchUIConfig;
    }

    @Exposed
    public void setVoiceSearchUIConfig(VoiceSearchUIConfig voiceSearchUIConfig) {
        if (voiceSearchUIConfig == null) {
            this.voiceSearchUIConfig = new VoiceSearchUIConfig();
        } else {
            this.voiceSearchUIConfig = voiceSearchUIConfig;
        }
    }

    void setLastResult(HoundSearchResult result) {
        lastResult = result;
    }

    HoundSearchResult getLastResult() {
        return lastResult;
    }

    @NonNull
    @Exposed
    public String getClientId() {
        return clientId;
    }

    @Exposed
    public void setClientId(@NonNull String clientId) {
        this.clientId = clientId;
    }

    @NonNull
    @Exposed
    public String getClientKey() {
        return clientKey;
    }

    @Exposed
    public void setClientKey(String clientKey) {
        this.clientKey = clientKey;
    }

    @NonNull
    @Exposed
    public RequestInfoFactory getRequestInfoFactory() {
        return requestInfoFactory;
    }

    @Exposed
    public void setRequestInfoFactory(@Nullable RequestInfoFactory requestInfoFactory) {
        // Null resets to a new DefaultRequestInfoFactory, so getRequestInfo can always call
        // create().
        this.requestInfoFactory = requestInfoFactory;
        if (this.requestInfoFactory == null) {
            this.requestInfoFactory = new DefaultRequestInfoFactory(context);
        }
    }

    @Exposed
    public interface RequestInfoFactory {
        @NonNull
        @Exposed
        HoundRequestInfo create();
    }

    @NonNull
    @Exposed
    public HoundRequestInfo getRequestInfo() {
        // Asks the factory for a request info on every call rather than caching one.
        return requestInfoFactory.create();
    }

    @Exposed
    public interface AudioInputStreamFactory {
        @NonNull
        @Exposed
        InputStream create();
    }

    @NonNull
    @Exposed
    public void setAudioInputStreamFactory(AudioInputStreamFactory audioInputStreamFactory) {
        // Null resets to a factory that builds a SimpleAudioByteStreamSource, so
        // getAudioInputStream can always call create().
        this.audioInputStreamFactory = audioInputStreamFactory;
        if (this.audioInputStreamFactory == null) {
            this.audioInputStreamFactory = new AudioInputStreamFactory() {
                @Override
                public InputStream create() {
                    return new SimpleAudioByteStreamSource();
                }
            };
        }
    }

    @NonNull
    @Exposed
    public InputStream getAudioInputStream() {
        // A new stream comes from the factory on each call; when sounds are enabled it is wrapped
        // in a SkippedInputStream built with 9600, otherwise it is returned as created.
        InputStream is = audioInputStreamFactory.create();
        if (isSoundEnabled()) {
            is = new SkippedInputStream(is, 9600);
        }
        return is;
    }

    /**
     * Sets a listener for modifying the {@link VoiceSearch.Builder}. May be set to {@code null}.
     */
    @Beta
    public void setVoiceSearchBuilderInterceptor(@Nullable VoiceSearchBuilderInterceptor interceptor) {
        // Null clears the interceptor.
        voiceSearchBuilderInterceptor = interceptor;
    }

    /**
     * Gets a listener for modifying the {@link VoiceSearch.Builder}.
     */
    @Nullable
    @Beta
    public VoiceSearchBuilderInterceptor getVoiceSearchBuilderInterceptor() {
        return voiceSearchBuilderInterceptor;
    }

    @Beta
    public interface VoiceSearchBuilderInterceptor {

        /**
         * Allows the {@link VoiceSearch.Builder} to be modified before the {@link VoiceSearch} object is created.
         */
        @Beta
        void intercept(VoiceSearch.Builder builder);
    }

    /**
     * Enables or disables Houndify sounds.
     *
     * @param enable A flag to enable or disable Houndify sounds.
     */
    @Exposed
    public void setSoundEnabled(boolean enable) {
        // The flag lives in SoundManager, so it also changes the wrapping done in
        // getAudioInputStream.
        SoundManager.getInstance(context).setEnabled(enable);
    }

    /**
     * Returns {@code true} if Houndify sounds are currently enabled, {@code false} otherwise.
     */
    @Exposed
    public boolean isSoundEnabled() {
        return SoundManager.getInstance(context).isEnabled();
    }
}
