package lib.util;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * One shared MediaPlayer for voice messages and gift sounds; a new play replaces the current one.
 * The listener hears onStart when playback begins, onComplete when it reaches the end, and onStop
 * when stop() ends it or the source cannot be played.
 */
public class AudioPlayer {

    public interface PlayerListener {
        void onStart();

        void onComplete();

        void onStop();
    }

    private static AudioPlayer instance;

    private MediaPlayer player;
    private PlayerListener listener;
    // True from play() until completion, stop or error.
    private boolean active;

    public static synchronized AudioPlayer getInstance() {
        if (instance == null) {
            instance = new AudioPlayer();
        }
        return instance;
    }

    public synchronized void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    public void play(String path) {
        play(path, 1f);
    }

    /**
     * Plays a file path or URL at volume (0..1). The sound it replaces ends without a callback.
     */
    public synchronized void play(String path, float volume) {
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    PlayerListener l;
                    synchronized (AudioPlayer.this) {
                        if (mp != player || !active) {
                            return;
                        }
                        mp.start();
                        l = listener;
                    }
                    if (l != null) {
                        l.onStart();
                    }
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    PlayerListener l;
                    synchronized (AudioPlayer.this) {
                        if (mp != player || !active) {
                            return;
                        }
                        active = false;
                        l = listener;
                    }
                    if (l != null) {
                        l.onComplete();
                    }
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    if (mp == player) {
                        stop();
                    }
                    return true;
                }
            });
        } else {
            player.reset();
        }
        active = true;
        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(path);
            player.setVolume(volume, volume);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            stop();
        }
    }

    /**
     * Ends the current sound, if any, and reports onStop.
     */
    public void stop() {
        PlayerListener l;
        synchronized (this) {
            if (player == null || !active) {
                return;
            }
            player.reset();
            active = false;
            l = listener;
        }
        if (l != null) {
            l.onStop();
        }
    }

    /**
     * Ends the current sound like stop() and frees the MediaPlayer; the next play makes a new one.
     */
    public void release() {
        stop();
        synchronized (this) {
            if (player != null) {
                player.release();
                player = null;
            }
        }
    }
}
