package com.landarix.android.fd;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

import com.landarix.android.sdk.VoiceSearch;
import com.landarix.android.sdk.VoiceSearchInfo;
import com.landarix.android.sdk.VoiceSearchListener;
import com.landarix.core.model.sdk.HoundResponse;
import com.landarix.core.model.sdk.PartialTranscript;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Runs the voice search of the search screen, one at a time, with Houndify's credentials, request
 * info, audio and builder interceptor, and plays the start and stop sounds. Subclasses show its
 * progress through the onSearch… hooks. The fragment is retained, so a search goes on across a
 * configuration change; the new view is then brought up to date through the hooks with fromRestore
 * set.
 */
public abstract class AbsSearchFragment extends Fragment {

    /**
     * Implemented by the activity that holds the fragment.
     */
    public interface Listener {
        /**
         * The search is over: with its result, or with null when it was aborted.
         */
        void onResult(HoundSearchResult result);
    }

    public interface Controls {
        /**
         * Ends the recording; the search then waits for the server's answer.
         */
        void stopRecording();

        /**
         * The microphone level of the latest audio, in dB of its RMS: 0 for silence, up to about
         * 90 for full scale.
         */
        int getCurrentVolume();
    }

    private enum Phase {
        IDLE, LISTENING, SEARCHING
    }

    private SoundManager soundManager;

    private Phase phase = Phase.IDLE;
    private VoiceSearch voiceSearch;
    /**
     * The listener of the running search. Callbacks from any other, such as one already aborted,
     * are ignored.
     */
    private SearchListener searchListener;
    private VolumeInputStream audioStream;
    private String partialTranscript;

    private final Controls controls = new Controls() {
        @Override
        public void stopRecording() {
            if (voiceSearch != null) {
                voiceSearch.stopRecording();
                onRecordingEnded();
            }
        }

        @Override
        public int getCurrentVolume() {
            return audioStream != null ? audioStream.volume : 0;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        soundManager = SoundManager.getInstance(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only a view made again for a running search has something to catch up with.
        if (phase == Phase.LISTENING) {
            onSearchStart(true);
        } else if (phase == Phase.SEARCHING) {
            onSearchSearching(true);
        }
        if (phase != Phase.IDLE && partialTranscript != null) {
            onPartialTranscriptUpdate(partialTranscript);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A retained fragment is destroyed only when its screen is gone for good, so the
        // microphone is let go without telling anyone.
        if (voiceSearch != null) {
            VoiceSearch running = voiceSearch;
            clearSearch();
            running.abort();
        }
    }

    /**
     * Starts listening, unless a search is running already.
     */
    public void startSearch() {
        if (isActive()) {
            return;
        }
        Houndify houndify = Houndify.get(getActivity());
        audioStream = new VolumeInputStream(houndify.getAudioInputStream());
        searchListener = new SearchListener();
        VoiceSearch.Builder builder = new VoiceSearch.Builder()
                .setRequestInfo(houndify.getRequestInfo())
                .setClientId(houndify.getClientId())
                .setClientKey(houndify.getClientKey())
                .setAudioSource(audioStream)
                .setListener(searchListener);
        if (houndify.getVoiceSearchBuilderInterceptor() != null) {
            houndify.getVoiceSearchBuilderInterceptor().intercept(builder);
        }
        voiceSearch = builder.build();
        phase = Phase.LISTENING;
        // The sound starts before the recording, whose first bytes Houndify's audio stream drops.
        soundManager.playStart();
        voiceSearch.start();
        if (getView() != null) {
            onSearchStart(false);
        }
    }

    /**
     * Aborts the running search and leaves the screen idle; with no search running, tells the
     * listener that the search ended without a result.
     */
    public void abortSearch() {
        if (voiceSearch != null) {
            VoiceSearch running = voiceSearch;
            clearSearch();
            running.abort();
            if (getView() != null) {
                onSearchEnd(false);
            }
        } else {
            ((Listener) getActivity()).onResult(null);
        }
    }

    protected Controls getControls() {
        return controls;
    }

    /**
     * True from startSearch until the search ends, while listening and while searching.
     */
    protected boolean isActive() {
        return phase != Phase.IDLE;
    }

    /**
     * The search started listening.
     */
    protected abstract void onSearchStart(boolean fromRestore);

    /**
     * The recording ended; the search waits for the answer.
     */
    protected abstract void onSearchSearching(boolean fromRestore);

    /**
     * What has been heard so far.
     */
    protected abstract void onPartialTranscriptUpdate(String partialTranscription);

    /**
     * The search ended, with an answer, an error or an abort.
     */
    protected abstract void onSearchEnd(boolean fromRestore);

    private void onRecordingEnded() {
        if (phase == Phase.LISTENING) {
            phase = Phase.SEARCHING;
            soundManager.playStop();
            if (getView() != null) {
                onSearchSearching(false);
            }
        }
    }

    private void endSearch() {
        clearSearch();
        if (getView() != null) {
            onSearchEnd(false);
        }
    }

    private void clearSearch() {
        phase = Phase.IDLE;
        voiceSearch = null;
        searchListener = null;
        audioStream = null;
        partialTranscript = null;
    }

    /**
     * The search's callbacks, which arrive on the main thread.
     */
    private class SearchListener implements VoiceSearchListener {

        @Override
        public void onTranscriptionUpdate(PartialTranscript transcript) {
            if (this != searchListener) {
                return;
            }
            partialTranscript = transcript.getPartialTranscript();
            if (getView() != null) {
                onPartialTranscriptUpdate(partialTranscript);
            }
        }

        @Override
        public void onRecordingStopped() {
            if (this != searchListener) {
                return;
            }
            onRecordingEnded();
        }

        @Override
        public void onResponse(HoundResponse response, VoiceSearchInfo info) {
            if (this != searchListener) {
                return;
            }
            onRecordingEnded();
            endSearch();
            ((Listener) getActivity()).onResult(new HoundSearchResult(response, info));
        }

        /**
         * The screen stays, idle, so the user can search again or leave.
         */
        @Override
        public void onError(Exception ex, VoiceSearchInfo info) {
            if (this != searchListener) {
                return;
            }
            endSearch();
        }

        /**
         * Only an abort that did not come from abortSearch gets here.
         */
        @Override
        public void onAbort(VoiceSearchInfo info) {
            if (this != searchListener) {
                return;
            }
            endSearch();
            ((Listener) getActivity()).onResult(null);
        }
    }

    /**
     * Passes the audio on and keeps the level of each read, for the volume display. The audio is
     * 16-bit little-endian PCM.
     */
    private static class VolumeInputStream extends FilterInputStream {

        private volatile int volume;

        VolumeInputStream(InputStream inputStream) {
            super(inputStream);
        }

        @Override
        public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
            int count = super.read(buffer, byteOffset, byteCount);
            int samples = count / 2;
            if (samples > 0) {
                double sumOfSquares = 0;
                for (int i = byteOffset; i < byteOffset + samples * 2; i += 2) {
                    int sample = (buffer[i + 1] << 8) | (buffer[i] & 0xff);
                    sumOfSquares += (double) sample * sample;
                }
                double rms = Math.sqrt(sumOfSquares / samples);
                volume = rms > 1 ? (int) (20 * Math.log10(rms)) : 0;
            }
            return count;
        }
    }
}
