/*
 * Runs the game as a MIDlet: it builds the main and level menus, then a background thread loads
 * the chosen level and updates and repaints it every 50 ms tick under the MIDlet's lock. Menu
 * commands and keys arrive through SoftKeyCanvas and take the same lock, so they never interleave
 * with an update. state goes from MENU or LEVELS to LOADING; the loop turns LOADING into PLAYING,
 * and the level's exit request turns PLAYING into RESULTS, whose next command starts another
 * round.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The start: the menus, the loop that loads, updates and paints a level, the key table, pausing
 * and the results screen.
 */
public final class GameMIDlet extends MIDlet implements Runnable {
	public static int screenWidth;
	public static int screenHeight;

	static final int MENU = 0;
	static final int LEVELS = 1;
	static final int LOADING = 2;
	static final int PLAYING = 3;
	static final int RESULTS = 4;

	/**
	 * Track ids for MusicPlayer.play: the level track repeats without end (-1) and the results
	 * track plays once.
	 */
	static final int LEVEL_TRACK = 36;
	static final int RESULTS_TRACK = 37;
	static final int LEVEL_COUNT = 18;
	/**
	 * Target length of one loop pass, in milliseconds.
	 */
	private static final int TICK = 50;

	SoftKeyCanvas canvas = null;
	MusicPlayer music;
	List mainMenu;
	List levelMenu;
	GameLevel level;
	int state = MENU;
	int mode;
	int levelNum;
	int[][] results;

	private Command menuCommand;
	private Command nextCommand;
	private Command exitCommand;
	private boolean musicOn = true;
	private boolean running;
	/**
	 * Time of the last update; the gap from it to now is the elapsed time passed to
	 * GameLevel.update.
	 */
	private long lastTick;

	protected final void startApp() {
		// A later startApp call, after a pause, resumes instead of building everything again.
		if (canvas != null) {
			resumeApp();
			return;
		}
		canvas = new SoftKeyCanvas();
		canvas.game = this;
		screenWidth = canvas.getWidth();
		screenHeight = canvas.getHeight();
		SpongeBob.canvas = canvas;
		music = new MusicPlayer();
		menuCommand = new Command(text(12), Command.BACK, 1);
		nextCommand = new Command(text(13), Command.OK, 1);
		exitCommand = new Command(text(9), Command.EXIT, 1);

		mainMenu = new List(text(0), List.IMPLICIT);
		// Items 0 to 3 choose the game mode, item 4 toggles training and item 5 toggles music,
		// matching the indexes that handleCommand checks.
		for (int i = 1; i <= 4; i++) {
			mainMenu.append(text(i), null);
		}
		mainMenu.append(text(5), null);
		mainMenu.append(text(7), null);
		mainMenu.addCommand(exitCommand);
		mainMenu.setCommandListener(canvas);

		levelMenu = new List(text(10), List.IMPLICIT);
		for (int i = 1; i <= LEVEL_COUNT; i++) {
			levelMenu.append(AssetLoader.getString(11, new String[] { "" + i }), null);
		}
		levelMenu.addCommand(menuCommand);
		levelMenu.setCommandListener(canvas);

		// running must be true before the thread starts, or the loop would exit at once.
		running = true;
		new Thread(this).start();
		showMenu(mainMenu, MENU);
	}

	protected final void pauseApp() {
		SpongeBob.paused = true;
		// The lock keeps releaseAll from running in the middle of the loop's update.
		synchronized (this) {
			if (level != null) {
				level.releaseAll();
			}
		}
		music.stop();
	}

	public final void resumeApp() {
		// Restarting the clock keeps the first update after a pause from receiving the whole pause
		// as elapsed time; a 10-second pause would otherwise arrive as one 10000 ms step.
		lastTick = System.currentTimeMillis();
		SpongeBob.paused = false;
		if (state == PLAYING) {
			music.play(LEVEL_TRACK, -1);
		}
	}

	protected final void destroyApp(boolean unconditional) {
		// The loop ends after its current pass.
		running = false;
		music.reset();
	}

	/** The loop: loads a chosen level, then updates and repaints it every tick. */
	public final void run() {
		while (running) {
			long start = System.currentTimeMillis();
			if (state == LOADING) {
				// Loading runs on this thread, so the loop does not repaint meanwhile;
				// SpongeBob.setLoadProgress repaints the bar itself.
				loadLevel();
			} else if (state >= PLAYING && !SpongeBob.paused) {
				synchronized (this) {
					// state is checked again inside the lock, because a command may have changed
					// it since the test above.
					if (state == PLAYING) {
						level.update((int) (start - lastTick));
						lastTick = start;
						if (level.exitRequested) {
							showResults();
						}
					}
				}
				// Painting happens outside the lock, and serviceRepaints waits until the frame is
				// drawn before the pass time is measured.
				canvas.repaint();
				canvas.serviceRepaints();
			}
			try {
				// Sleeps for the rest of the 50 ms tick, but at least 5 ms: a pass that took 30 ms
				// sleeps 20, and one that took 70 ms sleeps 5.
				Thread.sleep(Math.max(5, TICK - (System.currentTimeMillis() - start)));
			} catch (InterruptedException e) {
			}
		}
	}

	private void loadLevel() {
		SpongeBob.setLoadProgress(0);
		// The new level is built without the lock, so key and command handlers still run during
		// load phases 2 to 5.
		GameLevel next = new GameLevel();
		next.setLevel(levelNum, mode);
		SpongeBob.currentLevel = levelNum - 1;
		for (int phase = 2; phase <= 5; phase++) {
			next.loadStage(phase);
		}
		SpongeBob.setLoadProgress(100);
		synchronized (this) {
			// If a menu was chosen during loading, state is no longer LOADING and the new level is
			// dropped.
			if (state != LOADING) {
				return;
			}
			level = next;
			results = null;
			lastTick = System.currentTimeMillis();
			canvas.clearSoftKey(nextCommand);
			canvas.setSoftKey(menuCommand, null);
			music.play(LEVEL_TRACK, -1);
			// state changes last, so the loop only updates a level that is fully installed with
			// its soft key and music.
			state = PLAYING;
		}
	}

	private void showResults() {
		// Runs under the lock from the loop. results[0][0] and results[0][1] feed the results
		// text, and [0][1] is the outcome that the next command checks. Rows 1 and 2 are replays
		// that are drawn when they are not null.
		results = level.exportState(true);
		level.releaseAll();
		canvas.setSoftKey(nextCommand, null);
		state = RESULTS;
		music.play(RESULTS_TRACK, 1);
	}

	private void startRound(int num) {
		levelNum = num;
		state = LOADING;
		// Both soft keys are cleared, so none shows during loading.
		canvas.clearSoftKey(nextCommand);
		canvas.clearSoftKey(menuCommand);
		// Coming from the level menu the canvas is not current yet; coming from the results screen
		// it already is.
		if (Display.getDisplay(this).getCurrent() != canvas) {
			canvas.setActive(true);
		}
	}

	private void showMenu(List list, int screen) {
		// Music and the canvas are shut down only when leaving a game screen; moving between the
		// two menus keeps them as they are.
		if (state == PLAYING || state == RESULTS || state == LOADING) {
			music.stop();
			canvas.setActive(false);
		}
		state = screen;
		level = null;
		Display.getDisplay(this).setCurrent(list);
	}

	/**
	 * Synchronized on the same object as the loop's update, so a command never lands in the middle
	 * of an update.
	 */
	public final synchronized void handleCommand(Command cmd) {
		if (cmd == exitCommand) {
			destroyApp(true);
			notifyDestroyed();
		} else if (cmd == menuCommand) {
			showMenu(mainMenu, MENU);
		} else if (cmd == nextCommand && state == RESULTS) {
			// Outcome 1 moves on to the next level, except after the last level, 18, which
			// repeats. Any other outcome repeats the level, so level 5 with outcome 2 starts level
			// 5 again.
			startRound(results[0][1] == 1 && levelNum < LEVEL_COUNT ? levelNum + 1 : levelNum);
		} else if (cmd == List.SELECT_COMMAND && state == LEVELS) {
			// List indexes start at 0, while level numbers start at 1.
			startRound(levelMenu.getSelectedIndex() + 1);
		} else if (cmd == List.SELECT_COMMAND && state == MENU) {
			int choice = mainMenu.getSelectedIndex();
			if (choice < 4) {
				// The menu index 0 to 3 becomes the mode passed to GameLevel.setLevel.
				mode = choice;
				showMenu(levelMenu, LEVELS);
			} else if (choice == 4) {
				SpongeBob.trainingMode = !SpongeBob.trainingMode;
				mainMenu.set(4, text(SpongeBob.trainingMode ? 6 : 5), null);
			} else {
				musicOn = !musicOn;
				music.setEnabled(musicOn);
				mainMenu.set(5, text(musicOn ? 7 : 8), null);
			}
		}
	}

	public final void paintScreen(Graphics g) {
		// The clip is reset here because level rendering and replay drawing may narrow it.
		g.setClip(0, 0, screenWidth, screenHeight);
		if (state == PLAYING) {
			level.render(g);
			return;
		}
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		g.setFont(font);
		g.setColor(0x002040);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0xffffff);
		if (state == RESULTS) {
			int y = 8;
			// The outcome in results[0][1] selects string 16, 15 or 17 for the values 0, 1 and 2.
			String[] lines = {
				AssetLoader.getString(11, new String[] { "" + levelNum }),
				text(new int[] { 16, 15, 17 }[results[0][1]]),
				AssetLoader.getString(18, new String[] { "" + results[0][0] })
			};
			for (int i = 0; i < lines.length; i++) {
				g.drawString(lines[i], screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
				y += font.getHeight();
			}
			// Replay 1 is centred at a quarter of the width and replay 2 at three quarters, which
			// is 60 and 180 on a 240-pixel screen.
			for (int i = 1; i <= 2; i++) {
				if (results[i] != null) {
					level.drawReplay(results[i], screenWidth * (2 * i - 1) / 4, y + 48, g, true);
					g.setClip(0, 0, screenWidth, screenHeight);
				}
			}
		} else {
			// Every other state shows the loading bar. On a 240-pixel screen its frame is 200 wide
			// from x 20, and 50% fills (200 - 3) * 50 / 100 = 98 pixels.
			int barWidth = screenWidth - 40;
			int y = screenHeight >> 1;
			g.drawString(text(14), screenWidth >> 1, y - 4, Graphics.BOTTOM | Graphics.HCENTER);
			g.drawRect(20, y, barWidth, 10);
			g.fillRect(22, y + 2, (barWidth - 3) * SpongeBob.loadProgress / 100, 7);
		}
	}

	public final synchronized void handleKeyPressed(int keyCode) {
		int code = gameKey(keyCode);
		// Unmapped keys (-1), and any key pressed outside play, are ignored.
		if (state == PLAYING && code != -1) {
			level.onKeyDown(code);
		}
	}

	/** A repeated direction key stays held; other keys act only once. */
	public final synchronized void handleKeyRepeated(int keyCode) {
		int code = gameKey(keyCode);
		if (state == PLAYING && code != -1 && code != 5 && code != 7 && code != 8) {
			level.onKeyDown(code);
		}
	}

	public final synchronized void handleKeyReleased(int keyCode) {
		int code = gameKey(keyCode);
		if (state == PLAYING && code != -1) {
			level.onKeyUp(code);
		}
	}

	/** GameLevel's key codes: 0-3 up, down, left, right; 9-12 diagonals; 5 snap; 7 flash; 8 end. */
	private int gameKey(int keyCode) {
		// Number keys are matched first, and the game-action switch then covers arrow and fire
		// keys, so both 2 and the up arrow give 0.
		switch (keyCode) {
		case Canvas.KEY_NUM2:
			return 0;
		case Canvas.KEY_NUM8:
			return 1;
		case Canvas.KEY_NUM4:
			return 2;
		case Canvas.KEY_NUM6:
			return 3;
		case Canvas.KEY_NUM5:
			return 5;
		case Canvas.KEY_NUM3:
			return 9;
		case Canvas.KEY_NUM9:
			return 10;
		case Canvas.KEY_NUM1:
			return 11;
		case Canvas.KEY_NUM7:
			return 12;
		case Canvas.KEY_NUM0:
			return 7;
		case Canvas.KEY_POUND:
			return 8;
		}
		switch (canvas.getGameAction(keyCode)) {
		case Canvas.UP:
			return 0;
		case Canvas.DOWN:
			return 1;
		case Canvas.LEFT:
			return 2;
		case Canvas.RIGHT:
			return 3;
		case Canvas.FIRE:
			return 5;
		}
		// -1 marks a key the game does not use.
		return -1;
	}

	private static String text(int id) {
		return AssetLoader.getString(id, null);
	}
}
