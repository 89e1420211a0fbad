package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's Sound, which the phone supplies and no registry serves. It keeps
 * its data, type and gain, the loop count it was last played with, and whether it is playing; it
 * makes no sound.
 */
public class Sound {

	public final byte[] data;
	public final int type;
	public int gain;
	public int loops;
	public boolean playing;

	public Sound(byte[] data, int type) {
		this.data = data;
		this.type = type;
	}

	public void setGain(int gain) {
		this.gain = gain;
	}

	/**
	 * A loop count of 0 plays until stop is called.
	 */
	public void play(int loop) {
		loops = loop;
		playing = true;
	}

	public void stop() {
		playing = false;
	}
}
