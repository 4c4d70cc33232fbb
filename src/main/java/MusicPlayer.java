import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer implements PlayerListener {
	private Player player = null;
	private int loopsRemaining = 0;
	private int trackId = -1;

	private boolean enabled = true;
	private boolean playing = false;

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (!this.enabled) {
			reset();
		}
	}

	/**
	 * repeat counts total plays, with -1 meaning endless. Any current track is closed first.
	 */
	public final void play(int id, int repeat) {
		if (enabled && id != -1) {
			stop();
			playing = true;
			trackId = id;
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

	/**
	 * Events from any player other than the current one are ignored.
	 */
	public final void playerUpdate(Player player, String event, Object eventData) {
		if (event == PlayerListener.END_OF_MEDIA) {
			if (player == this.player) {
				if (loopsRemaining == 0) {
					closePlayer();
				} else {
					// The emulator closes a player at its end, so the track restarts in a new one.
					// startTrack counts that play, and -1 loops forever.
					closePlayer();
					startTrack(trackId, loopsRemaining);
				}
			}
		}
	}

	private void startTrack(int id, int repeat) {
		try {
			player = Manager.createPlayer(new ByteArrayInputStream(AssetLoader.loadBytes(id)), "audio/midi");
			player.addPlayerListener(this);

			player.prefetch();

			VolumeControl c = (VolumeControl)player.getControl("VolumeControl");
			if (c != null) {
				// Level on the 0 to 100 scale. It stays at the default when the player offers no
				// VolumeControl.
				c.setLevel(60);
			}

			player.start();

			// The play just started counts, so a repeat of 3 leaves two restarts.
			loopsRemaining = repeat;

			if (loopsRemaining != -1) {
				--loopsRemaining;
			}
		} catch (Exception e) {
		}
	}

	private void closePlayer() {
		try {
			player.close();
			player = null;
		} catch (Exception e) {
		}
	}
}
