/*
 * Stand-in for Nokia's sound API (com.nokia.mid.sound), which no registry serves: the sound data
 * is handed on to the MIDP media API, and stays silent, without failing, where there is no audio.
 */
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class Sound {

    /** Type of sound data in WAV format. */
    public static final int FORMAT_WAV = 5;

    private Player player;

    /**
     * The type is ignored and data is always played as WAV, unlike the com.nokia Sound, which also
     * takes tones.
     */
    public Sound(byte[] data, int type) {
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            player.realize();
        } catch (Throwable e) {
            player = null;
        }
    }

    public void play(int loops) {
        try {
            player.setLoopCount(loops < 1 ? -1 : loops);
            player.start();
        } catch (Throwable e) {
        }
    }

    public void stop() {
        try {
            player.stop();
        } catch (Throwable e) {
        }
    }
}
