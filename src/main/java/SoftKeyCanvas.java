/*
 * A full-screen canvas that passes painting and key input to the GameMIDlet in game and draws the
 * two soft-key labels itself along the bottom. Key codes -6 and -7 fire the command bound to that
 * side instead of reaching the game, and their repeats and releases are dropped. setSoftKey binds
 * a command to a side by its command type. Hide and show notifications pause and resume the game,
 * with flags from setActive skipping the pause when another screen takes over and the resume when
 * the canvas returns.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class SoftKeyCanvas extends GameCanvas implements CommandListener {
	/**
	 * Assigned by the owner after construction; each callback uses it.
	 */
	public GameMIDlet game = null;

	private boolean suppressResume = false;
	private boolean pausedByMenu = false;

	private Command leftCommand = null;
	private Command rightCommand = null;

	private Image leftIcon = null;
	private Image rightIcon = null;

	private Font softKeyFont;

	public SoftKeyCanvas() {
		// false keeps key events flowing to keyPressed and the other key callbacks.
		super(false);
		setFullScreenMode(true);

		softKeyFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
	}

	public final void paint(Graphics g) {
		// If the game's painting throws, the error is swallowed and the soft keys are skipped for
		// that frame.
		try {
			game.paintScreen(g);
			drawSoftKeys(g);
		} catch (Throwable t) {
		}
	}

	protected final void keyPressed(int keyCode) {
		try {
			if (keyCode == -6) { // left soft key
				if (leftCommand != null) {
					game.handleCommand(leftCommand);
				}
			} else if (keyCode == -7) { // right soft key
				if (rightCommand != null) {
					game.handleCommand(rightCommand);
				}
			} else {
				game.handleKeyPressed(keyCode);
			}
		} catch (Throwable t) {
		}
	}

	protected final void keyRepeated(int keyCode) {
		try {
			if (keyCode == -6 || keyCode == -7)
				return;
			game.handleKeyRepeated(keyCode);
		} catch (Throwable t) {
		}
	}

	protected final void keyReleased(int keyCode) {
		try {
			if (keyCode == -6 || keyCode == -7)
				return;
			game.handleKeyReleased(keyCode);
		} catch (Throwable t) {
		}
	}

	protected final void hideNotify() {
		try {
			if (!pausedByMenu) {
				game.pauseApp();
			}
		} catch (Throwable t) {
		}
	}

	protected final void showNotify() {
		try {
			if (suppressResume) {
				suppressResume = false;
			} else {
				game.resumeApp();
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * true makes the next showNotify skip resumeApp. false, set before another screen takes the
	 * display, makes hideNotify skip pauseApp until the canvas is activated again.
	 */
	public final void setActive(boolean active) {
		if (active) {
			pausedByMenu = false;
			suppressResume = true;
			Display.getDisplay(game).setCurrent(this);
		} else {
			pausedByMenu = true;
		}
	}

	/**
	 * A new command replaces the old one on its side. Types not listed leave both sides unchanged.
	 */
	public final void setSoftKey(Command cmd, Image icon) {
		switch (cmd.getCommandType()) {
		case Command.ITEM:
		case Command.OK:
		case Command.SCREEN:
		case Command.HELP:
			leftCommand = cmd;
			leftIcon = icon;
			break;

		case Command.BACK:
		case Command.CANCEL:
		case Command.EXIT:
		case Command.STOP:
			rightCommand = cmd;
			rightIcon = icon;
			break;
		}
	}

	/**
	 * Clears the side chosen by the command's type, whichever command is bound there.
	 */
	public final void clearSoftKey(Command cmd) {
		switch (cmd.getCommandType()) {
		case Command.ITEM:
		case Command.OK:
		case Command.SCREEN:
		case Command.HELP:
			leftCommand = null;
			leftIcon = null;
			break;

		case Command.BACK:
		case Command.CANCEL:
		case Command.EXIT:
		case Command.STOP:
			rightCommand = null;
			rightIcon = null;
			break;
		}
	}

	/**
	 * Clips to a bottom strip six pixels taller than the font. Each label is drawn black at four
	 * one-pixel offsets and then white in the middle, giving an outlined label; an icon, when set,
	 * replaces the label.
	 */
	private void drawSoftKeys(Graphics g) {
		final int y = GameMIDlet.screenHeight - 2;

		g.setClip(0, GameMIDlet.screenHeight - (softKeyFont.getHeight() + 2 + 4),
				GameMIDlet.screenWidth, softKeyFont.getHeight() + 2 + 4);

		g.setFont(softKeyFont);

		if (leftCommand != null) {
			if (leftIcon != null) {
				g.drawImage(leftIcon, 2, y, Graphics.BOTTOM | Graphics.LEFT);
			} else {
				g.setColor(0x000000);
				g.drawString(leftCommand.getLabel(), 2, y - 1, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString(leftCommand.getLabel(), 2 + 1, y - 1 - 1, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString(leftCommand.getLabel(), 2 + 2, y - 1, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString(leftCommand.getLabel(), 2 + 1, y - 1 + 1, Graphics.BOTTOM | Graphics.LEFT);

				g.setColor(0xffffff);
				g.drawString(leftCommand.getLabel(), 2 + 1, y - 1, Graphics.BOTTOM | Graphics.LEFT);
			}
		}

		if (rightCommand != null) {
			if (rightIcon != null) {
				g.drawImage(rightIcon, GameMIDlet.screenWidth - 2, y, Graphics.BOTTOM | Graphics.RIGHT);
			} else {
				g.setColor(0x000000);
				g.drawString(rightCommand.getLabel(), GameMIDlet.screenWidth - 2 - 1, y - 1, Graphics.BOTTOM | Graphics.RIGHT);
				g.drawString(rightCommand.getLabel(), GameMIDlet.screenWidth - 2, y - 1 - 1, Graphics.BOTTOM | Graphics.RIGHT);
				g.drawString(rightCommand.getLabel(), GameMIDlet.screenWidth - 2 + 1, y - 1, Graphics.BOTTOM | Graphics.RIGHT);
				g.drawString(rightCommand.getLabel(), GameMIDlet.screenWidth - 2, y - 1 + 1, Graphics.BOTTOM | Graphics.RIGHT);

				g.setColor(0xffffff);
				g.drawString(
						rightCommand.getLabel(), GameMIDlet.screenWidth - 2, y - 1,
						Graphics.BOTTOM | Graphics.RIGHT);
			}
		}
	}

	/**
	 * Commands delivered through the Displayable listener go to the same handler as the soft keys.
	 */
	public final void commandAction(Command cmd, Displayable displayable) {
		game.handleCommand(cmd);
	}

	public final int getHeight() {
		return super.getHeight();
	}
}
