/*
 * Plays one MIDI track at a time from bytes loaded by AssetLoader, repeating it a requested number
 * of times, with -1 meaning forever. play replaces any current track. The END_OF_MEDIA callback
 * restarts the same Player while loops remain and closes it after the last one. setEnabled(false)
 * stops and closes the Player, and play does nothing until playback is enabled again.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer implements PlayerListener {
	private Player player = null;
	private int loopsRemaining = 0;

	private boolean enabled = true;
	/**
	 * Set by play and cleared by stop. stop closes the Player only while this is set, and
	 * releaseIfStopped only while it is clear.
	 */
	private boolean playing = false;

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (!this.enabled) {
			reset();
		}
	}

	public final void play(int id, int repeat) {
		if (enabled && id != -1) {
			stop();
			playing = true;
			startTrack(id, repeat);
		}
	}

	public final void releaseIfStopped() {
		if (player != null) {
			if (!playing) {
				closePlayer();
			}
		}
	}

	public final void stop() {
		if (player != null) {
			if (playing) {
				closePlayer();
			}
		}
		playing = false;
	}

	public final void reset() {
		stop();
		releaseIfStopped();
	}

	public final void playerUpdate(Player player, String event, Object eventData) {
		if (event == PlayerListener.END_OF_MEDIA) {
			if (player == this.player) {
				if (loopsRemaining == 0) {
					closePlayer();
				} else {
					// -1 loops forever
					if (loopsRemaining != -1) {
						--loopsRemaining;
					}

					try {
						this.player.start();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	private void startTrack(int id, int repeat) {
		try {
			player = Manager.createPlayer(new ByteArrayInputStream(AssetLoader.loadBytes(id)), "audio/midi");
			player.addPlayerListener(this);
			// The emulator closes a player at its end instead of letting start() replay it, so the
			// player counts the plays itself, with the same meaning of repeat.
			player.setLoopCount(repeat);

			player.prefetch();

			VolumeControl c = (VolumeControl)player.getControl("VolumeControl");
			if (c != null) {
				c.setLevel(60);
			}

			player.start();

			// The play just started counts as one, so repeat 3 leaves 2 restarts for playerUpdate.
			loopsRemaining = repeat;

			if (loopsRemaining != -1) {
				--loopsRemaining;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * player is cleared only if close succeeds.
	 */
	private void closePlayer() {
		try {
			player.close();
			player = null;
		} catch (Exception e) {
		}
	}
}
