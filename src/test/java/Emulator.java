/*
 * Launches the game once in the headless emulator and reads or writes private fields by
 * reflection, so tests can inspect and force game state.
 */
import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Test helper: starts the real GameMIDlet once in the headless emulator and hands it to tests.
 */
final class Emulator {
	private static GameMIDlet game = null;

	/** A game that a test has exited is started anew. */
	static synchronized GameMIDlet start() throws Exception {
		// An exited game has running set to false; dropping it and the shared canvas makes this
		// call launch a fresh MIDlet.
		if (game != null && !((Boolean) get(game, "running")).booleanValue()) {
			game = null;
			SpongeBob.canvas = null;
		}
		if (game == null) {
			Headless.main(new String[] { "--appclassloader", "system", "GameMIDlet" });
			// Waits up to 200 × 50 ms, which is 10 seconds, for startApp to publish the canvas and
			// its game.
			for (int i = 0; i < 200 && (SpongeBob.canvas == null || SpongeBob.canvas.game == null); i++) {
				Thread.sleep(50);
			}
			game = SpongeBob.canvas.game;
		}
		return game;
	}

	static Object get(Object target, String name) throws Exception {
		// getDeclaredField finds only fields declared on the target's own class, not inherited
		// ones.
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}

	static void set(Object target, String name, Object value) throws Exception {
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}
}
