/*
 * Plays one sound, either an app raw resource or a file path, a set number of times in a row at a
 * volume taken from the system stream, and reports the end through an optional callback. Both play
 * methods create the player first and then call init, which needs that player to exist: it asks
 * for transient, duck-allowed audio focus, sets the volume and installs a completion listener that
 * restarts the sound until the count is reached. The last completion, and any failure while
 * starting, goes through releasePlayer, which gives the focus back and drops the player.
 */
package com.pridatra.providers;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.pridatra.NoParameterCallback;
import com.pridatra.internal.Log;

class AudioNotifier {
    private static final String TAG = "AudioNotifier";
    private MediaPlayer mediaPlayer;
    private AudioManager.OnAudioFocusChangeListener afChangeListener;
    private AudioManager mAudioManager;
    /**
     * _repeat is the total number of plays wanted; _repeatCount counts plays started so far and is
     * reset to 1 by init, since the first start counts as one play.
     */
    private int _repeat = 1;
    private int _repeatCount = 0;

    /**
     * Called only after the last repeat completes, not when starting fails; null means no
     * callback.
     */
    NoParameterCallback playbackCompletedCallback;

    public AudioNotifier()
    {
        this.playbackCompletedCallback = null;
    }

    public AudioNotifier(NoParameterCallback playbackCompletedCallback)
    {
        this.playbackCompletedCallback = playbackCompletedCallback;
    }

    private void init(Context cx, int repeat) {
        this._repeat = repeat;

        mAudioManager = (AudioManager) cx.getSystemService(Context.AUDIO_SERVICE);

        afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            public void onAudioFocusChange(int focusChange) {
                // Both kinds of loss give up the focus; a gain or a may-duck loss is ignored, and
                // playback itself is not paused here.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
                    mAudioManager.abandonAudioFocus(afChangeListener);
                else if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
                    mAudioManager.abandonAudioFocus(afChangeListener);
            }
        };

        MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Example with repeat 3: init sets the count to 1, the first completion replays
                // and makes it 2, the second makes it 3, and the third completion finds 3 < 3
                // false, so the sound plays three times; a repeat of 0 or 1 plays once.
                if (_repeatCount < _repeat) {
                    mediaPlayer.seekTo(0);
                    mediaPlayer.start();
                    _repeatCount++;
                } else {
                    releasePlayer();

                    if(playbackCompletedCallback != null)
                    {
                        playbackCompletedCallback.callback();
                    }
                }
            }
        };

        float volume = getVolume();
        mAudioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_SYSTEM, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        this._repeatCount = 1;
        this.mediaPlayer.setVolume(volume, volume);
        this.mediaPlayer.setOnCompletionListener(completionListener);
    }

    public void playRawFile(Context cx, int file, int repeat) {
        try {
            // MediaPlayer.create returns null when the resource cannot be opened; any failure here
            // is logged, gives up the focus, releases the player, and nothing plays.
            this.mediaPlayer = MediaPlayer.create(cx, file);
            init(cx, repeat);
            mediaPlayer.start();
        } catch (Exception ex) {
            Log.exception(TAG, ex.getMessage());
            releasePlayer();
        }
    }

    public void playExtFile(Context cx, String fileName, int repeat) {
        try {
            this.mediaPlayer = new MediaPlayer();
            // init runs before the data source is set so the listener and volume are in place
            // before prepare and start; a bad path or a prepare failure lands in the catch, which
            // releases the player.
            init(cx, repeat);
            this.mediaPlayer.setDataSource(fileName);
            this.mediaPlayer.prepare();
            this.mediaPlayer.start();
        } catch (Exception ex) {
            Log.exception(TAG, ex.getMessage());
            releasePlayer();
        }
    }

    /** Gives up the audio focus, when it was asked for, and releases the player. */
    private void releasePlayer() {
        if (mAudioManager != null) mAudioManager.abandonAudioFocus(afChangeListener);
        if (mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = null;
    }

    private float getVolume() {
        Log.debug(TAG, "Getting desired volume");
        int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
        int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
        // Example: system volume 3 of 15 gives 0.2; 15 of 15 gives 1 and becomes 0.99, and 0
        // becomes 0.01.
        float volume = (float) currentVolume / maxVolume;

        // Keep the volume strictly between 0 and 1.
        if (1 == volume) {
            volume = (float)(volume - .01);
        }
        else if (0 == volume)
        {
            volume = (float)(volume + .01);
        }

        return volume;
    }
}
