// Stand-in for the Nokia UI API's Sound, which no package registry serves. It stands for the
// phone's tone player (a device): it keeps the tune and its state and makes no sound.
package com.nokia.mid.sound;

public class Sound {
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private byte[] data;
    private int type;
    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
        this.type = type;
        state = SOUND_STOPPED;
    }

    public void play(int loop) {
        if (data != null) {
            // Never stops by itself, unlike a device at tune end.
            state = SOUND_PLAYING;
        }
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }
}
