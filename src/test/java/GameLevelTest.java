/*
 * Loads levels through GameLevel's own phases without the game loop, then drives them by calling
 * update and the key handlers directly and reading private fields by reflection. The helpers
 * mirror GameMIDlet: load follows loadLevel, and snapAll uses the codes that gameKey produces, 7
 * to flash and 5 to snap.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** A level loaded from the shipped data through GameLevel's own phases, and played by its own update. */
public class GameLevelTest {
	static GameLevel load(int levelNum, int mode) throws Exception {
		Emulator.start();
		GameLevel level = new GameLevel();
		level.setLevel(levelNum, mode);
		// Set before the load phases, in the same order as in GameMIDlet.loadLevel.
		SpongeBob.currentLevel = levelNum - 1;
		for (int phase = 2; phase <= 5; phase++) {
			level.loadStage(phase);
		}
		return level;
	}

	static int field(GameLevel level, String name) throws Exception {
		return ((Integer) Emulator.get(level, name)).intValue();
	}

	/** Moves every creature to the centre of the reticle. */
	static void gather(GameLevel level) throws Exception {
		for (int i = 0; i < GameLevel.sprites.length; i++) {
			Creature c = GameLevel.sprites[i];
			c.posX = field(level, "scrollX") + field(level, "playerX");
			// The posY offset is half the creature's height shifted left by 10, the same scale as
			// the positions written in the other tests.
			c.posY = field(level, "scrollY") + field(level, "playerY") + (c.getHeight() >> 1 << 10);
		}
	}

	/** Moves every creature to the reticle, flashes them still, snaps and plays out the summary and bonus. */
	static void snapAll(GameLevel level) throws Exception {
		gather(level);
		level.onKeyDown(7);
		// update(1) applies the flash before the snap key is pressed.
		level.update(1);
		level.onKeyDown(5);
		// 62 ticks of 50 ms give 3.1 seconds of game time for the summary and the bonus to play
		// out.
		for (int t = 0; t < 62; t++) {
			level.update(50);
		}
	}

	@Test
	public void everyLevelLoadsInEveryModeWithThatModesCreaturesInDepthOrder() throws Exception {
		for (int num = 1; num <= 18; num++) {
			for (int mode = 0; mode < 4; mode++) {
				load(num, mode);
				String where = "level " + num + " mode " + mode;
				assertTrue(where, GameLevel.sprites.length > 0);
				for (int i = 0; i < GameLevel.sprites.length; i++) {
					int type = GameLevel.sprites[i].typeIndex;
					// Types below 18 must share the mode's parity, so modes 0 and 2 get even types
					// and modes 1 and 3 odd ones; types 18 and above may appear in any mode.
					assertTrue(where + " type " + type, type >= 18 || (type & 1) == (mode & 1));
				}
				Renderable[] all = GameLevel.drawables;
				int objects = 0;
				for (int i = 0; i < all.length; i++) {
					objects += all[i] instanceof MapObject ? 1 : 0;
					// drawables must be sorted by pixel y, and each creature's selfIndex must
					// equal its slot.
					assertTrue(where, i == 0 || all[i - 1].getPixelY() <= all[i].getPixelY());
					if (all[i] instanceof Creature) {
						assertEquals(where, i, ((Creature) all[i]).selfIndex);
					}
				}
				// Apart from the creatures, every drawable must be a MapObject, and there must be
				// at least one.
				assertEquals(where, all.length - GameLevel.sprites.length, objects);
				assertTrue(where, objects > 0);
			}
		}
	}

	@Test
	public void everyStepOfEveryLevelCanBeMetInModesZeroAndOne() throws Exception {
		// Training keeps the timer paused, so the level cannot run out of time while snaps repeat.
		SpongeBob.trainingMode = true;
		try {
			for (int num = 1; num <= 18; num++) {
				for (int mode = 0; mode < 2; mode++) {
					GameLevel level = load(num, mode);
					int target = level.stepTargets[num - 1];
					// Allows six snaps per step, so a level that never advances fails instead of
					// looping forever.
					for (int tries = 0; tries < 6 * target && level.stepIndex < target; tries++) {
						snapAll(level);
					}
					assertEquals("level " + num + " mode " + mode + " steps", target, level.stepIndex);
					// Outcome 1 is the one that GameMIDlet treats as completed.
					assertEquals(1, level.exportState(true)[0][1]);
				}
			}
		} finally {
			SpongeBob.trainingMode = false;
		}
	}

	@Test
	public void aBlockingObjectHoldsACreatureBack() throws Exception {
		for (int blocking = 1; blocking >= 0; blocking--) {
			GameLevel level = load(1, 0);
			MapObject rock = null;
			for (int i = 0; i < GameLevel.drawables.length; i++) {
				Renderable r = GameLevel.drawables[i];
				// Keeps the last blocking object whose pixel y is more than 20 above levelHeight.
				if (r instanceof MapObject && r.isBlocking() && r.getPixelY() < field(level, "levelHeight") - 20) {
					rock = (MapObject) r;
				}
			}
			// The test runs once with the object blocking and once without; only the blocking run
			// should keep the creature at or above the object's y.
			Emulator.set(rock, "blocking", Boolean.valueOf(blocking == 1));
			for (int i = 1; i < GameLevel.sprites.length; i++) {
				// The other creatures are moved 200 pixels to the right of the object; + binds
				// before <<, so this is (x + 200) << 10.
				GameLevel.sprites[i].posX = rock.getPixelX() + 200 << 10;
			}
			Creature c = GameLevel.sprites[0];
			c.setState(1);
			c.posX = rock.getPixelX() << 10;
			// The creature starts 2 pixels above the object's y, with a downward speed of 4096 in
			// the same fixed-point scale.
			c.posY = rock.getPixelY() - 2 << 10;
			Emulator.set(c, "velX", new Integer(0));
			Emulator.set(c, "velY", new Integer(4096));
			// A first update with 0 ms elapsed comes before the eight 50 ms ticks whose lowest y
			// is recorded.
			level.update(0);
			int lowest = 0;
			for (int t = 0; t < 8; t++) {
				level.update(50);
				lowest = Math.max(lowest, c.getPixelY());
			}
			assertEquals(blocking == 1, lowest <= rock.getPixelY());
		}
	}

	@Test
	public void crossingAThousandCoinsShowsTheWrappedTimeBonus() throws Exception {
		GameLevel level = load(2, 0);
		// Starting at 990 coins lets the snap's coins cross 1000, and the large fuel value makes
		// the bonus measurable.
		Emulator.set(level, "totalCoins", new Integer(990));
		Emulator.set(level, "fuel", new Integer(50000));
		snapAll(level);
		String[] lines = (String[]) Emulator.get(level, "messageLines");
		// The proportional, bold, medium font, given as the MIDP constants 64, 1 and 0.
		Font font = Font.getFont(64, 1, 0);
		StringBuffer all = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			assertTrue(lines[i], font.stringWidth(lines[i]) <= GameMIDlet.screenWidth);
			all.append(i == 0 ? "" : " ").append(lines[i]);
		}
		assertTrue(lines.length > 1);
		// Joined again with single spaces, the lines must give back string 107 with 30 filled in,
		// and fuel must have grown.
		assertEquals(AssetLoader.getString(107, new String[] { "30" }), all.toString());
		assertTrue(field(level, "fuel") > 50000);
	}
}
