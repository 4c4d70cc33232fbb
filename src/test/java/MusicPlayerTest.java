import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** MusicPlayer through the emulator's real MIDI player (stubs/asound.conf where there is no sound card). */
public class MusicPlayerTest {
	/** Watches the player for ms and gives the distinct players it ran in, then the last one (or null). */
	private static Vector watch(MusicPlayer music, long ms) throws Exception {
		Vector seen = new Vector();
		Object last = null;
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
			last = Emulator.get(music, "player");
			if (last != null && !seen.contains(last)) {
				seen.addElement(last);
			}
		}
		seen.addElement(last == null ? "none" : last);
		return seen;
	}

	@Test
	public void repeatCountsPlaysEndlessOnceAndThreeTimes() throws Exception {
		Emulator.start();
		MusicPlayer music = new MusicPlayer();
		music.play(GameMIDlet.LEVEL_TRACK, -1);
		Vector endless = watch(music, 7000);
		assertTrue("the level track restarted: " + endless, endless.size() - 1 >= 3);
		assertNotEquals("none", endless.lastElement());

		music.play(GameMIDlet.RESULTS_TRACK, 1);
		Vector once = watch(music, 3500);
		assertEquals(2, once.size());
		assertEquals("none", once.lastElement());

		music.play(GameMIDlet.RESULTS_TRACK, 3);
		Vector three = watch(music, 7000);
		assertEquals(4, three.size());
		assertEquals("none", three.lastElement());
	}

	@Test
	public void musicOffPlaysNothingAndStopsTheTrack() throws Exception {
		Emulator.start();
		MusicPlayer music = new MusicPlayer();
		music.play(GameMIDlet.LEVEL_TRACK, -1);
		assertNotNull(Emulator.get(music, "player"));
		music.setEnabled(false);
		assertNull(Emulator.get(music, "player"));
		music.play(GameMIDlet.LEVEL_TRACK, -1);
		assertNull(Emulator.get(music, "player"));
		music.setEnabled(true);
		music.play(GameMIDlet.RESULTS_TRACK, 1);
		assertNotNull(Emulator.get(music, "player"));
		music.reset();
	}
}
