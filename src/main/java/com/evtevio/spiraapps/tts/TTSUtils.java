/*
 * Plays spoken text by building a request URL for an online speech service and streaming the
 * returned audio through a MediaPlayer. isGoogleTTSAvailabe limits use to a fixed list of language
 * codes. playBack puts the language and the text into query parameters, disables the button, and
 * prepares the player asynchronously. The player callbacks start playback, then release the player
 * and re-enable the button once playback completes or fails.
 */
package com.evtevio.spiraapps.tts;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;

import com.evtevio.spiraapps.Activity.DictionaryActivity;

import java.util.Arrays;
import java.util.List;

/**
 * Speaks text through an online text-to-speech service, for languages the device engine lacks.
 */
public class TTSUtils {

    private static final String ONLINE_TTS_URL = "https://translate.google.com/translate_tts";

    /**
     * Language codes the online service has a voice for.
     */
    private static final List<String> ONLINE_TTS_LANGUAGES = Arrays.asList(
            "en", "el", "fr", "de", "es", "it", "pt", "ru", "nl", "tr", "hi", "ar");

    /**
     * Null and any code outside the list give false; matching is exact, so "en-US" or "EN" does
     * not match "en".
     */
    public static boolean isGoogleTTSAvailabe(final String langCode) {
        return langCode != null && ONLINE_TTS_LANGUAGES.contains(langCode);
    }

    /**
     * Streams the spoken text with MediaPlayer. prepareAsync fetches the audio off the UI thread;
     * the button stays disabled and dimmed until playback ends or fails.
     */
    public static void playBack(final String langCode, final String text, final DictionaryActivity activity, final View button) {
        // appendQueryParameter percent-encodes each value, so spaces and non-Latin letters in the
        // text survive inside q, and tl selects the voice language.
        final String url = Uri.parse(ONLINE_TTS_URL).buildUpon()
                .appendQueryParameter("ie", "UTF-8")
                .appendQueryParameter("client", "tw-ob")
                .appendQueryParameter("tl", langCode)
                .appendQueryParameter("q", text)
                .build().toString();

        final MediaPlayer mediaPlayer = new MediaPlayer();
        // The button is disabled before any work starts, so repeated taps cannot start overlapping
        // players; every exit path below re-enables it.
        setBusy(button, true);
        try {
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            mediaPlayer.setDataSource(url);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // start runs only after the asynchronous prepare has finished.
                    mp.start();
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                    setBusy(button, false);
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    mp.release();
                    setBusy(button, false);
                    // Returning true marks the error as handled, so the completion listener is not
                    // also called and the player is not released twice.
                    return true;
                }
            });
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            // Covers failures before prepareAsync, such as a rejected data source, where no player
            // callback will fire.
            mediaPlayer.release();
            setBusy(button, false);
        }
    }

    /**
     * A null button is allowed, and then only playback happens; while busy the button is dimmed to
     * 0.4 alpha.
     */
    private static void setBusy(final View button, final boolean busy) {
        if (button != null) {
            button.setEnabled(!busy);
            button.setAlpha(busy ? 0.4f : 1f);
        }
    }
}
