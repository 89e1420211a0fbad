/*
 * Keeps nine com.nokia.mid.sound.Sound slots, built either from inline byte arrays as tones or
 * from pak resources in format 5, and plays one at a time. initSounds must run before
 * loadAllSounds because it allocates the arrays that the create methods fill. createSoundFromPak
 * also needs HostGame.game to exist with its pakBuffer ready. Each play stops the sound named by
 * currentSound, then starts the requested slot with a gain scaled from volume.
 */
import com.nokia.mid.sound.Sound;

class SoundPlayer {

	public static int soundsLoaded = 0;
	private static int volume = 3;
	private static boolean soundEnabled = true;
	private static Sound[] sounds;
	private static boolean[] isToneSound;
	private static int noSound = -1;
	public static int currentSound = noSound;
	public static SoundPlayer instance;

	static final byte[] digTrack = new byte[] { 2, 74, 58, 64, 4, 0, -95, 32,
			-126, 52, 41, 67, 84, 41, 66, -12, 73, 26, 32, -67, 13, 81, 37, 40,
			-125, 84, 73, 74, 23, -95, 26, 20, -95, -86, 20, -95, 122, 40,
			-115, 18, 94, -122, -88, -94, -108, 73, -86, 40, -91, 11, -48,
			-115, 10, 80, -43, 10, 80, -67, 22, 70, -118, 47, 67, 84, 89, 74,
			40, -43, 22, 70, -123, -24, 70, -123, 40, 106, -123, 40, 70, -123,
			-24, 70, -123, 40, 106, -123, 40, 70, -123, -24, 70, -123, 40, 106,
			-123, 40, 70, -123, -24, 70, -123, 40, 106, -123, 40, 64, 4, 16,
			66, 4, 40, 70, -128, 0 };
	static final byte[] jingleTrack = new byte[] { 2, 74, 58, 64, 4, 0, 23,
			30, 69, -124, 40, -109, -116, 54, -61, 76, 33, 67, 44, 33, 66, 36,
			0 };
	static final byte[] tone1Data = new byte[] { 2, 74, 58, 64, 4, 0, 7, 28,
			-125, 12, 0 };
	static final byte[] tone2Data = new byte[] { 2, 74, 58, 64, 4, 0, 7, 28,
			-125, 12, 0 };
	public static final byte[] titleTrack = new byte[] { 2, 74, 58, 64, 4, 0,
			-67, 36, 97, -124, 16, 112, -122, -104, 97, -123, -104, 97, -122,
			-104, 85, -124, 24, 85, -122, -104, 65, -122, -104, 97, -124, 24,
			97, -123, 88, 65, -123, 88, 89, -124, 24, 89, -118, 34, -62, 12,
			34, -60, -100, 97, 6, 28, 97, -90, 16, 97, -90, 24, 97, 6, 24, 98,
			-118, -80, -125, 10, -80, -101, 8, 49, 39, 24, -94, 44, 32, -60,
			-102, 97, -122, 16, 65, -62, 26, 97, -122, 22, 97, -122, 26, 97,
			86, 16, 97, 86, 26, 97, 6, 26, 97, -122, 16, 97, -122, 21, 97, 6,
			21, 97, 56, -96, -28, 82, 78, 38, 34, 78, 38, 34, 114, 38, 34, 106,
			39, 34, -94, 49, 37, 18, 104, 32, 66, 8, 33, 68, -105, 97, -124,
			26, 96, 0 };
	static final byte[] lossTrack = new byte[] { 2, 74, 58, 64, 4, 0, 125, 24,
			-109, 9, 81, 20, -92, -39, 8, 48, -61, 12, -96, -61, 11, 32, -53,
			12, 32, -93, 8, -92, -62, 84, 69, 36, -56, 65, -119, 48, -59, 22,
			65, 70, 19, 66, 77, -79, 68, 72, 65, 9, 48, -107, 17, 74, 77, -112,
			-125, 12, 48, -54, 12, 48, -78, 12, -80, -62, 10, 48, -118, 76, 37,
			68, 82, 76, -124, 24, -109, 12, 81, 100, 20, 97, 52, 36, -37, 20,
			68, -128, 0 };
	static final byte[] introTrack = new byte[] { 2, 74, 58, 64, 4, 0, 37, 32,
			-94, 44, 34, -62, 76, 34, -62, -116, 34, -62, 76, 42, -62, 44, 34,
			-62, 76, 34, -62, -116, 34, -62, -84, 40, -64, 0 };
	static final byte[] tone3Data = new byte[] { 2, 74, 58, 64, 4, 0, 7, 28,
			-126, -83, 0 };
	static final byte[] tone4Data = new byte[] { 2, 74, 58, 64, 4, 0, 13, 28,
			-126, -83, 32, -59, -107, -96, 0 };
	static final byte[] tone5Data = new byte[] { 2, 74, 58, 64, 4, 0, 9, 28,
			70, 8, 46, -48, 0 };

	/**
	 * soundsLoaded rises on every create attempt, including ones that caught an exception. The
	 * message therefore reflects how many calls ran, not how many sounds exist, and it is set only
	 * if no earlier error message is present.
	 */
	public static void loadAllSounds() {
		try {
			createSound(0, 1, titleTrack);
			createSoundFromPak(1, 2, 48);
			createSoundFromPak(2, 2, 49);
			createSoundFromPak(3, 2, 45);
			createSound(5, 1, introTrack);
			createSoundFromPak(6, 2, 50);
			createSoundFromPak(7, 2, 51);
			createSound(8, 1, lossTrack);
			createSound(4, 1, digTrack);
		} catch (Exception localException) {
		}
		if ((soundsLoaded != 9) && (GameCanvasBase.errorMessage == null))
			GameCanvasBase.errorMessage = ("Not all sounds loaded "
					+ soundsLoaded + " / " + 9);
	}

	public SoundPlayer() {
		instance = this;
	}

	public static boolean isAudioAvailable() {
		return true;
	}

	public static boolean isReady() {
		return true;
	}

	public static int getVolume() {
		return volume;
	}

	/**
	 * Only 1 to 5 is accepted, and any other value leaves volume unchanged.
	 */
	public static void setVolume(int vol) {
		if ((vol > 0) && (vol <= 5))
			volume = vol;
	}

	public static boolean isSoundEnabled() {
		return soundEnabled;
	}

	public static void setSoundEnabled(boolean enable) {
		soundEnabled = enable;
	}

	public static void reset() {
	}

	public static int mapSoundIndex(int sound) {
		return sound;
	}

	/**
	 * Nine slots, all marked non-tone until createSound or createSoundFromPak sets them.
	 */
	public static void initSounds() {
		int nsounds = 9;
		sounds = new Sound[nsounds];
		isToneSound = new boolean[nsounds];
		for (int i = 0; i < isToneSound.length; ++i)
			isToneSound[i] = false;
	}

	/**
	 * Stops the last started sound whichever index is asked for, and always reports false, so the
	 * caller goes on to start the new one.
	 */
	public static boolean stopCurrent(int sound) {
		if (currentSound != noSound) {
			sounds[currentSound].stop();
		}
		return false;
	}

	public static void playSound(int sound) {
		playSoundLooped(sound, false);
	}

	/**
	 * When sound is off, soundToPlay becomes noSound but stopCurrent still runs, so the playing
	 * sound is silenced and nothing new starts.
	 */
	public static void playSoundLooped(int sound, boolean loop) {
		boolean alreadyPlaying = false;
		int soundToPlay = mapSoundIndex(sound);

		if ((!soundEnabled) || (volume == 0))
			soundToPlay = noSound;
		try {
			alreadyPlaying = stopCurrent(soundToPlay);
		} catch (Exception localException) {
			System.out.println("Exception in stopping sound");
		}
		if ((alreadyPlaying) || (soundToPlay == noSound))
			return;
		try {
			startSound(soundToPlay, loop);
		} catch (Exception e) {
			System.out.println("Requested sound " + sound + " found effect "
					+ soundToPlay + " loop = " + loop);
			System.out.println("Exception = " + e.toString());
		}
	}

	/**
	 * Tones use a gain ceiling of 128 and other sounds 255: at volume 3 that is 76 and 153. play
	 * receives 0 for a looped sound and 1 otherwise. currentSound is updated only after play
	 * returns without throwing.
	 */
	public static void startSound(int sound, boolean loop) {
		int loopCount;
		
		if (loop)
			loopCount = 0;
		else
			loopCount = 1;

		if (isToneSound[sound])
			sounds[sound].setGain(volume * 128 / 5);
		else
			sounds[sound].setGain(volume * 255 / 5);
		sounds[sound].play(loopCount);
		currentSound = sound;
	}

	/**
	 * Type 1 becomes a tone in format 1 and type 2 becomes format 5. Any other type leaves the
	 * slot unchanged but still counts as loaded.
	 */
	public static void createSound(int sound, int type, byte[] data) {
		try {
			if (type == 1) {
				sounds[sound] = new Sound(data, 1);
				isToneSound[sound] = true;
			} else if (type == 2) {
				sounds[sound] = new Sound(data, 5);
				isToneSound[sound] = false;
			}
		} catch (Exception e) {
			if (null != data) {
				System.out.println("Error in CreateSound " + sound + " " + type
						+ " somedata ");
				System.out.println(e.toString());
			} else {
				System.out.println("Error in CreateSound " + sound + " " + type
						+ " omg no data !");
			}
		}
		++soundsLoaded;
	}

	/**
	 * loadBytes reloads the pak into pakBuffer each time the pak differs from the cached one. A
	 * failed load is printed and the slot stays null.
	 */
	public static void createSoundFromPak(int sound, int type, int resourceNo) {
		try {
			byte[] data = HostGame.game.loadBytes(resourceNo);
			if (type == 1) {
				sounds[sound] = new Sound(data, 1);
				isToneSound[sound] = true;
			} else if (type == 2) {
				sounds[sound] = new Sound(data, 5);
				isToneSound[sound] = false;
			}
		} catch (Exception e) {
			System.out.println("Error in CreateSound " + sound + " " + type
					+ " File: " + resourceNo);
			e.printStackTrace();
		}
		++soundsLoaded;
	}
}
