/*
 * Runs the real game in the headless emulator and drives it as a player would, through
 * SoftKeyCanvas's keyPressed, keyReleased and commandAction, while the game's own thread keeps
 * ticking. Because that thread runs at the same time, checks poll with waitFor, and creature
 * positions are changed only while holding the MIDlet's lock, the lock the loop updates under.
 * Each test starts at the main menu and leaves any game screen afterwards, so one shared MIDlet
 * serves every test.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The real GameMIDlet in the headless emulator, driven through SoftKeyCanvas's key and command handlers. */
public class GameMIDletTest {
	private GameMIDlet game;

	private interface Condition {
		boolean holds() throws Exception;
	}

	private static void waitFor(String what, Condition c) throws Exception {
		// Polls every 25 ms for up to 5 seconds, then asserts once more, so a timeout fails with
		// the given message.
		for (int i = 0; i < 200 && !c.holds(); i++) {
			Thread.sleep(25);
		}
		assertTrue(what, c.holds());
	}

	/** Waits until the emulator has delivered the show and hide notices of earlier screen changes. */
	private void settle() throws Exception {
		final boolean[] done = { false };
		// callSerially runs after the events already queued, so done turning true means earlier
		// show and hide notices have been delivered.
		Display.getDisplay(game).callSerially(() -> done[0] = true);
		waitFor("the display settles", () -> done[0]);
	}

	private void select(List list, int index) throws Exception {
		settle();
		list.setSelectedIndex(index, true);
		// The canvas is the list's command listener, so the selection reaches handleCommand the
		// same way a real selection would.
		game.canvas.commandAction(List.SELECT_COMMAND, list);
	}

	private void startLevel(int mode, int num) throws Exception {
		// The main menu index equals the mode, and the level list index is the level number minus
		// one.
		select(game.mainMenu, mode);
		assertEquals(GameMIDlet.LEVELS, game.state);
		select(game.levelMenu, num - 1);
		waitFor("level " + num + " loads", () -> game.state == GameMIDlet.PLAYING);
	}

	private void press(int keyCode, long ms) throws Exception {
		game.canvas.keyPressed(keyCode);
		Thread.sleep(ms);
		game.canvas.keyReleased(keyCode);
	}

	private int attemptsUsed() throws Exception {
		return ((Integer) Emulator.get(game.level, "attemptsUsed")).intValue();
	}

	/** Gathers the creatures in the frame and flashes them still, then gathers them again and snaps. */
	private void flashAndSnap() throws Exception {
		// Holding the game's lock keeps an update from moving the creatures between gather and the
		// key press.
		synchronized (game) {
			GameLevelTest.gather(game.level);
			game.canvas.keyPressed(Canvas.KEY_NUM0);
		}
		// The pause lets the loop apply the flash before the snap.
		Thread.sleep(200);
		synchronized (game) {
			GameLevelTest.gather(game.level);
			game.canvas.keyPressed(Canvas.KEY_NUM5);
		}
	}

	@Before
	public void startAtTheMainMenu() throws Exception {
		game = Emulator.start();
		if (game.state != GameMIDlet.MENU) {
			// -7 is the key these tests use to go back to the main menu.
			game.canvas.keyPressed(-7);
		}
		waitFor("main menu", () -> Display.getDisplay(game).getCurrent() == game.mainMenu);
	}

	@After
	public void backToTheMenu() {
		// Training is switched off here so a flag toggled in one test does not leak into later
		// tests.
		SpongeBob.trainingMode = false;
		if (game.state == GameMIDlet.PLAYING || game.state == GameMIDlet.RESULTS) {
			game.canvas.keyPressed(-7);
		}
	}

	@Test
	public void eachModeStartsAChosenLevelWithThatModesCreaturesAndMusic() throws Exception {
		// Four modes, then the training and music items.
		assertEquals(6, game.mainMenu.size());
		for (int mode = 0; mode < 4; mode++) {
			startLevel(mode, 3 + mode);
			assertEquals(100, SpongeBob.loadProgress);
			// currentLevel starts at 0, so level 3 + mode is stored as 2 + mode.
			assertEquals(2 + mode, SpongeBob.getCurrentLevel());
			assertEquals(mode, ((Integer) Emulator.get(game.level, "gameMode")).intValue());
			assertNotNull("the level track plays", Emulator.get(game.music, "player"));
			game.canvas.keyPressed(-7);
			assertEquals(GameMIDlet.MENU, game.state);
			assertNull("leaving stops the music", Emulator.get(game.music, "player"));
		}
	}

	@Test
	public void directionAndDiagonalKeysScrollTheLevel() throws Exception {
		startLevel(2, 1);
		int width = ((Integer) Emulator.get(game.level, "levelWidth")).intValue();
		press(Canvas.KEY_NUM2, 1000);
		Thread.sleep(600);
		int[][] moves = { { Canvas.KEY_NUM8, 0, 1 }, { Canvas.KEY_NUM4, -1, 0 }, { Canvas.KEY_NUM6, 1, 0 },
				{ Canvas.KEY_NUM3, 1, -1 }, { Canvas.KEY_NUM9, 1, 1 }, { Canvas.KEY_NUM1, -1, -1 },
				{ Canvas.KEY_NUM7, -1, 1 }, { game.canvas.getKeyCode(Canvas.RIGHT), 1, 0 },
				{ game.canvas.getKeyCode(Canvas.UP), 0, -1 } };
		for (int i = 0; i < moves.length; i++) {
			int x = game.level.camX;
			int y = game.level.camY;
			// Each key is held for 300 ms, then given 500 ms before the view is measured again.
			press(moves[i][0], 300);
			Thread.sleep(500);
			// camX wraps around the level width, so the change is folded into the range -width/2
			// up to width/2. With width 1000, a move from 990 to 10 gives (-980 + 1500) % 1000 -
			// 500 = 20, a move to the right.
			int dx = (game.level.camX - x + width + width / 2) % width - width / 2;
			int dy = game.level.camY - y;
			// Only the sign of each change is compared, so scroll speed does not matter.
			assertEquals("key " + moves[i][0] + " x", moves[i][1], Integer.signum(dx));
			assertEquals("key " + moves[i][0] + " y", moves[i][2], Integer.signum(dy));
		}
	}

	@Test
	public void aSnapScoresTheFramedCreaturesAndCountsTheCoinsUp() throws Exception {
		startLevel(2, 1);
		flashAndSnap();
		// The summary comes first, then the bonus count-up; the round's coins must be positive and
		// must later be banked into totalCoins.
		waitFor("the summary", () -> ((Boolean) Emulator.get(game.level, "endPhase")).booleanValue());
		waitFor("the bonus count-up", () -> ((Boolean) Emulator.get(game.level, "bonusActive")).booleanValue());
		assertTrue(((Integer) Emulator.get(game.level, "roundCoins")).intValue() > 0);
		waitFor("the coins banked", () -> ((Integer) Emulator.get(game.level, "totalCoins")).intValue() > 0);
	}

	@Test
	public void aFlashStopsNearCreaturesAndSpendsAnAttemptUnlessTraining() throws Exception {
		startLevel(0, 1);
		synchronized (game) {
			GameLevelTest.gather(game.level);
			game.canvas.keyPressed(Canvas.KEY_NUM0);
		}
		Thread.sleep(200);
		// After the creatures are gathered, one flash leaves every one of them in state 0.
		for (int i = 0; i < GameLevel.sprites.length; i++) {
			assertEquals(0, GameLevel.sprites[i].state);
		}
		assertEquals(1, attemptsUsed());
		press(Canvas.KEY_NUM0, 100);
		press(Canvas.KEY_NUM0, 100);
		assertEquals(3, attemptsUsed());
		// With three attempts used, a further flash leaves no action pending and spends nothing;
		// the lock keeps the loop from handling the press before the check.
		synchronized (game) {
			game.canvas.keyPressed(Canvas.KEY_NUM0);
			assertFalse("no attempts left", ((Boolean) Emulator.get(game.level, "actionPending")).booleanValue());
		}
		assertEquals(3, attemptsUsed());

		game.canvas.keyPressed(-7);
		// Menu item 4 turns training on, and in a training round a flash spends no attempt.
		select(game.mainMenu, 4);
		assertTrue(SpongeBob.trainingMode);
		startLevel(0, 1);
		press(Canvas.KEY_NUM0, 100);
		assertEquals(0, attemptsUsed());
	}

	@Test
	public void completingALevelShowsBothPhotosAndNextGoesOn() throws Exception {
		startLevel(0, 2);
		flashAndSnap();
		waitFor("step done", () -> game.level.stepIndex == 1);
		Thread.sleep(1500);
		// After one step, the # key (game code 8) ends the round. The outcome is then 1, both
		// photo rows are set, and -6 moves on to level 3.
		press(Canvas.KEY_POUND, 50);
		waitFor("results", () -> game.state == GameMIDlet.RESULTS);
		assertEquals(1, game.results[0][1]);
		assertNotNull("best photo", game.results[1]);
		assertNotNull("completing photo", game.results[2]);
		game.canvas.keyPressed(-6);
		waitFor("the next level", () -> game.state == GameMIDlet.PLAYING);
		assertEquals(3, game.levelNum);
	}

	@Test
	public void runningOutOfTimeEndsTheRoundAndNextRepeatsIt() throws Exception {
		startLevel(1, 5);
		// Setting fuel to 1 lets time run out, giving outcome 2 and no best photo; next then
		// repeats level 5.
		Emulator.set(game.level, "fuel", new Integer(1));
		waitFor("results", () -> game.state == GameMIDlet.RESULTS);
		assertEquals(2, game.results[0][1]);
		assertNull(game.results[1]);
		game.canvas.keyPressed(-6);
		waitFor("the same level", () -> game.state == GameMIDlet.PLAYING);
		assertEquals(5, game.levelNum);
	}

	@Test
	public void hidingTheCanvasPausesButTheGamesOwnMenusDoNot() throws Exception {
		startLevel(2, 1);
		// hideNotify pauses the game: the timer stops, the music player is released and fuel holds
		// still for 300 ms. showNotify then lets fuel change again.
		game.canvas.hideNotify();
		assertTrue(SpongeBob.isTimerPaused());
		assertNull(Emulator.get(game.music, "player"));
		Object fuel = Emulator.get(game.level, "fuel");
		Thread.sleep(300);
		assertEquals(fuel, Emulator.get(game.level, "fuel"));
		game.canvas.showNotify();
		assertFalse(SpongeBob.isTimerPaused());
		Thread.sleep(300);
		assertNotEquals(fuel, Emulator.get(game.level, "fuel"));

		game.canvas.keyPressed(-7);
		// On a menu the canvas has been deactivated by showMenu, so hiding it does not pause.
		game.canvas.hideNotify();
		assertFalse(SpongeBob.isTimerPaused());
	}

	@Test
	public void musicToggleAndExit() throws Exception {
		// Item 5 turns music off before a level starts, so no player exists; toggling it again
		// restores music for later tests.
		select(game.mainMenu, 5);
		startLevel(2, 1);
		assertNull("music off", Emulator.get(game.music, "player"));
		game.canvas.keyPressed(-7);
		select(game.mainMenu, 5);
		// The exit command stops the loop, so Emulator.start launches a fresh game for the next
		// test.
		game.canvas.commandAction((Command) Emulator.get(game, "exitCommand"), game.mainMenu);
		assertFalse(((Boolean) Emulator.get(game, "running")).booleanValue());
	}
}
