package com.nokia.mid.sound;

/**
 * Stand-in for the phone's Nokia sound API (no registry serves that API). The tone player is the
 * device's: this keeps its data and whether it is playing.
 */
public class Sound {

    public byte[] data;
    public int type;
    public boolean playing;

    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public void play(int loops) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
