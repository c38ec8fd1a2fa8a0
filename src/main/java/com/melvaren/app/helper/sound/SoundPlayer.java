/*
 * Loads a fixed list of raw sound resources into one SoundPool in the constructor and plays them
 * by their index in that list until close releases the pool.
 */
package com.melvaren.app.helper.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

/**
 * 描述：预先载入的几段提示音, 按载入的顺序(下标)播放
 */
public class SoundPlayer {

    private final SoundPool soundPool;
    private final int[] soundIds;

    public SoundPlayer(Context context, int... rawResIds) {
        // Allows as many streams at once as there are sounds, on the notification stream.
        soundPool = new SoundPool(rawResIds.length, AudioManager.STREAM_NOTIFICATION, 0);
        soundIds = new int[rawResIds.length];
        for (int i = 0; i < rawResIds.length; i++) {
            // Load ids are kept in the same order as the resource ids, which is the index play()
            // expects.
            soundIds[i] = soundPool.load(context, rawResIds[i], 1);
        }
    }

    /**
     * @param loop 重复次数, 0为播放一次
     */
    public void play(int index, int loop) {
        // Plays at full volume on both channels and normal rate; an index outside the loaded list
        // throws ArrayIndexOutOfBoundsException.
        soundPool.play(soundIds[index], 1f, 1f, 1, loop, 1f);
    }

    public void close() {
        // Releases the pool; play must not be called afterwards.
        soundPool.release();
    }
}
