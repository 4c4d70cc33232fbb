/*
 * Caches resources by integer id in static tables that the whole game shares. Plain images load on
 * demand, while a sprite's base id loads every frame of both variants together with a centring
 * offset for each frame. GameMIDlet writes the level, pause and progress fields, which the level
 * code reads through the getters. setLoadProgress repaints the canvas directly because the loop
 * thread is busy loading.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * Static helpers for the level and creatures: images loaded once from /img/ID.png, random numbers,
 * distances, the load progress and the state that the game shares with them.
 */
public final class SpongeBob {
	public static boolean unlimitedAttempts = false;
	/**
	 * Toggled from the main menu; it also stops the level timer through isTimerPaused.
	 */
	public static boolean trainingMode = false;

	/** Set by GameMIDlet: the level being played (0-based), whether it is paused, its canvas. */
	static int currentLevel = 0;
	static boolean paused = false;
	static int loadProgress = 0;
	static SoftKeyCanvas canvas = null;

	static final int FRAME_STEP = 1111;
	static final int VARIANT_STEP = 69096;
	static final int OFFSET_STEP = 3141591;

	/**
	 * Only resources that were found are stored, so a missing image is looked up again on every
	 * request.
	 */
	private static final Hashtable resources = new Hashtable();
	private static final Hashtable frameCounts = new Hashtable();
	private static final Random random = new Random();

	/**
	 * An Image, or for a sprite frame's id + 3141591 an int[] holding the frame's x offset. A
	 * sprite's base id (40 + 2 * s) loads all of its frames in both variants.
	 */
	public static final Object getResource(int id) {
		Integer key = new Integer(id);
		Object res = resources.get(key);
		if (res == null) {
			// Even ids from 40 to 60 are sprite bases. loadSprite stores the base frame itself, so
			// the table is read again afterwards.
			if (id >= 40 && id <= 60 && (id & 1) == 0) {
				loadSprite(id);
				return resources.get(key);
			}
			res = loadImage(id);
			if (res != null) {
				resources.put(key, res);
			}
		}
		return res;
	}

	public static final int getFrameCount(int baseId) {
		Integer count = (Integer) frameCounts.get(new Integer(baseId));
		if (count == null) {
			loadSprite(baseId);
			count = (Integer) frameCounts.get(new Integer(baseId));
		}
		return count.intValue();
	}

	/** Frames are drawn by their left edge, so each offset centres its frame on the creature. */
	private static void loadSprite(int baseId) {
		int frames = 0;
		for (int variant = 0; variant < 2; variant++) {
			// Frames are numbered until the first missing file. For base 42, variant 0 frame 1 is
			// 42 + 1111 = 1153, and variant 1 frame 1 is 42 + 1111 + 69096 = 70249.
			for (int f = 0;; f++) {
				int id = baseId + FRAME_STEP * f + VARIANT_STEP * variant;
				Image image = loadImage(id);
				if (image == null) {
					break;
				}
				resources.put(new Integer(id), image);
				// A frame 40 pixels wide gets the offset -20, stored under its id plus 3141591.
				resources.put(new Integer(id + OFFSET_STEP), new int[] { -(image.getWidth() >> 1) });
				if (variant == 0) {
					// The count comes from variant 0 alone; variant 1 may have fewer frames or
					// none at all.
					frames = f + 1;
				}
			}
		}
		frameCounts.put(new Integer(baseId), new Integer(frames));
	}

	private static Image loadImage(int id) {
		InputStream in = SpongeBob.class.getResourceAsStream("/img/" + id + ".png");
		if (in == null) {
			return null;
		}
		try {
			return Image.createImage(in);
		} catch (IOException e) {
			return null;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	/** min <= r < max. */
	public static final int randomRange(int min, int max) {
		// max must be greater than min, because Random.nextInt rejects a bound of 0 or less;
		// randomRange(-2, 2) gives values from -2 to 1.
		return min + random.nextInt(max - min);
	}

	/** The Euclidean length, worked in double so that fixed-point inputs cannot overflow. */
	public static final int distance(int dx, int dy) {
		return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
	}

	public static final void setLoadProgress(int percent) {
		loadProgress = percent;
		// Repaints at once because loading runs on the loop thread, which otherwise repaints only
		// between ticks.
		if (canvas != null) {
			canvas.repaint();
			canvas.serviceRepaints();
		}
	}

	public static final boolean isTimerPaused() {
		// Training keeps the timer stopped, just as a pause does.
		return trainingMode || paused;
	}

	public static final int getCurrentLevel() {
		return currentLevel;
	}
}
