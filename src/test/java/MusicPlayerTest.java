/*
 * Plays tracks through MusicPlayer in the emulator and samples, after set delays, whether its
 * private player exists and is started. This shows how many times a track repeats and whether
 * disabling music stops it.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/** MusicPlayer through the emulator's real MIDI player (stubs/asound.conf where there is no sound card). */
public class MusicPlayerTest {
	/** The level track lasts one second and the results track one second. */
	private static boolean playingAfter(MusicPlayer music, long ms) throws Exception {
		Thread.sleep(ms);
		Player player = (Player) Emulator.get(music, "player");
		// Playing means that a player exists and is in the STARTED state.
		return player != null && player.getState() == Player.STARTED;
	}

	@Test
	public void repeatCountsPlaysEndlessOnceAndThreeTimes() throws Exception {
		Emulator.start();
		MusicPlayer music = new MusicPlayer();
		music.play(GameMIDlet.LEVEL_TRACK, -1);
		// -1 repeats without end, so 3.5 seconds in, past three lengths, the track still plays.
		assertTrue("endless: still playing after three lengths", playingAfter(music, 3500));

		music.play(GameMIDlet.RESULTS_TRACK, 1);
		assertFalse("once: over after one length", playingAfter(music, 2000));

		// Three plays of one second: 2.5 seconds in falls within the third play, and 4.5 seconds
		// in is past all three.
		music.play(GameMIDlet.RESULTS_TRACK, 3);
		assertTrue("three times: playing in the third", playingAfter(music, 2500));
		assertFalse("three times: over after three lengths", playingAfter(music, 2000));
	}

	@Test
	public void musicOffPlaysNothingAndStopsTheTrack() throws Exception {
		Emulator.start();
		MusicPlayer music = new MusicPlayer();
		music.play(GameMIDlet.LEVEL_TRACK, -1);
		assertNotNull(Emulator.get(music, "player"));
		// Disabling drops the player at once, and later play calls do nothing until music is
		// enabled again.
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
