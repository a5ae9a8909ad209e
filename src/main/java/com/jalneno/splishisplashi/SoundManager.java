/*
 * Plays game audio for native code: short effects through a SoundPool and one looping music track
 * through a MediaPlayer. loadWav turns a raw resource name into the resource id that playWav later
 * takes, and the static soundMap maps that id to the pool's own sound id. onPause stops the music
 * and every effect stream started since the last pause; shutdown releases both players. onResume
 * rebuilds a released pool and reloads every registered sound, and the constructor calls it so a
 * pool exists before the first loadWav.
 */
package com.jalneno.splishisplashi;

import android.app.Activity;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SoundManager {

    public SoundManager(Activity context) {
        this.context = context;
        packageName = context.getPackageName();

        nativeOnCreate(context, this);

        onResume();

        debugLog("[SoundManager] packageName=" + packageName);
    }

    public void shutdown() {
        if (mp3Player != null) {
            debugLog("[SoundManager][shutdown] release mp3Player");
            mp3Player.release();
            mp3Player = null;
        }
        // Forgetting the name means pauseMp3(false) has no track to restart after shutdown.
        lastPlayedMp3 = null;

        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
    }


    public void onPause() {
        debugLog("[SoundManager][onPause]");

        if (mp3Player != null) {
            // A stopped player is not playing, so pauseMp3(false) later builds a fresh player for
            // the last track.
            mp3Player.stop();
        }

        if (soundPool != null) {
            for (Integer streamId : streamIds) {
                debugLog("[SoundManager][onPause] Stopping stream id " + streamId);
                soundPool.stop(streamId);
            }
            // Cleared after stopping, so the list holds only streams started since the last pause.
            streamIds.clear();
        }
    }


    public void onResume() {
        debugLog("[SoundManager][onResume]");

        // Rebuilds only when the pool was never made or was released by shutdown; after onPause
        // the existing pool and its sounds are kept.
        if (soundPool == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AudioAttributes attributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                soundPool = new SoundPool.Builder()
                        .setMaxStreams(16)
                        .setAudioAttributes(attributes)
                        .build();
            } else {
                soundPool = new SoundPool(16, AudioManager.STREAM_MUSIC, 1);
            }

            // reload sounds that were registered before the pool was (re)created
            for (Integer key : soundMap.keySet()) {
                debugLog("[SoundManager][onResume] loading sound id " + key);
                // Pool sound ids are valid only for the pool that issued them, so each value is
                // replaced with the new pool's id.
                int newId = soundPool.load(context, key, 1);
                soundMap.put(key, newId);
            }
        }
    }

    /**
     * Always starts the named track from the beginning on a new looping player, releasing any
     * previous one first.
     */
    public void playMp3(String name) {
        debugLog("[SoundManager][playMp3] name=" + name);

        if (mp3Player != null) {
            debugLog("[SoundManager][playMp3] release mp3Player");
            mp3Player.release();
            mp3Player = null;
        }
        int id = context.getResources().getIdentifier(name, "raw", packageName);
        debugLog("[SoundManager][playMp3] id=" + id);

        mp3Player = MediaPlayer.create(context, id);

        mp3Player.start();
        mp3Player.setLooping(true);

        lastPlayedMp3 = name;
    }

    public void pauseMp3(boolean pause) {
        debugLog("onPauseMusic " + pause);

        if (pause) {
            if (mp3Player != null) {
                mp3Player.pause();
            }
        } else {
            try {
                // Resuming restarts the last track from the start whenever nothing is playing,
                // including after a pause; with no track played yet nothing happens.
                if (mp3Player == null || !mp3Player.isPlaying()) {
                    if (lastPlayedMp3 != null) {
                        playMp3(lastPlayedMp3);
                    }
                }
            } catch (Exception e) {
                debugLog(e.toString());
            }
        }

    }


    /**
     * Returns the resource id, not the pool id, or 0 for an unknown name. Each id is loaded into
     * the pool once, so repeat calls only return it.
     */
    public int loadWav(String name) {
        int id = context.getResources().getIdentifier(name, "raw", packageName);
        debugLog("Loading wav id " + id);
        if (id == 0) {
            return 0;
        }

        if (!soundMap.containsKey(id)) {
            int newId = soundPool.load(context, id, 1);
            soundMap.put(id, newId);
        }
        return id;
    }

    /**
     * Expects an id from loadWav. Plays at full volume on both channels, priority 1, no loop and
     * normal rate, keeping the stream id for onPause.
     */
    public void playWav(int id) {
        debugLog("Playing wav id " + id);

        if (id == 0) {
            return;
        }

        streamIds.add(soundPool.play(soundMap.get(id), 1, 1, 1, 0, 1));
    }


    boolean mDebugLog = false;
    void debugLog(String message) {
        if (mDebugLog) {
            Log.d("Breeze", "[SoundManager] " + message);
        }
    }


    private Activity context;
    private String packageName;
    /**
     * Static, so mappings outlive a single instance and each new pool reloads them in onResume.
     */
    private static Map<Integer, Integer> soundMap = new HashMap<Integer, Integer>();
    private List<Integer> streamIds = new ArrayList<Integer>();
    private MediaPlayer mp3Player = null;
    private SoundPool soundPool = null;
    private String lastPlayedMp3 = null;

    private static native void nativeOnCreate(Activity activity, SoundManager manager);
}
