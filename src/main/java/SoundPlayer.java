/*
 * Wraps one MIDP Player per sound resource, picking AMR or MIDI by file extension, and keeps one
 * static current sound so only one plays at a time. A new sound replaces the current one unless
 * the current is still playing with a higher priority. Static flags switch sound and vibration on
 * or off globally. playEffect throttles effects indexed into GameCanvas.musicTracks with per-index
 * delays.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Implementación simple de reproductor de sonido.
public final class SoundPlayer {
	
	
	public static boolean soundEnabled = true;
	public static boolean vibrationEnabled = false;
	
	private Player player = null;
	private int priority;
	
	public static synchronized boolean isSoundEnabled(){
		return soundEnabled;
	}

    /**
     * Stopping first means turning sound off silences the current sound at once.
     */
    public static final void setSoundEnabled (boolean on) {
        stopCurrent();
        soundEnabled = on;
    }            
	
	
	
	public SoundPlayer() {}

	// Leemos MIDI o AMR
	public SoundPlayer(String resource) {
		this(resource, 0);
	}

	public SoundPlayer(String resource, int priority) {
		InputStream is = getClass().getResourceAsStream(resource);
		try {
			String type = "audio/midi";
			if (resource.endsWith(".amr")) {
				type = "audio/amr";
			}
			player = Manager.createPlayer(is, type);
			player.prefetch();
		} catch (Exception ex) {
			// No player took the stream, so it is closed here.
			if (player == null) {
				try { is.close(); } catch (Exception e) {}
			}
		}
		// Priority is kept even when player creation failed; such an instance has a null player,
		// so play and stop do nothing.
		this.priority = priority;
	}

	private static SoundPlayer current = null;

	public static final void stopCurrent() {
		if (current != null) {
			current.stop();
			current = null;
		}
	}

	public void stop() {
		if (player == null) {
			return;
		}
		try {
			if (player.getState() == Player.STARTED) {
				player.stop();
			}
		} catch (Exception e) {}
	}

	public final void play() {
		if (vibrationEnabled) {
			vibrate();
		}
		if (!soundEnabled) {
			return;
		}
		if (player == null) {
			return;
		}

		// Equal or lower priority wins: with the current sound still playing at priority 2,
		// priority 1 is ignored, while priority 2 stops it and starts.
		if (current != null && current.player != null && current.player.getState() == Player.STARTED && current.priority > this.priority) {
			return;
		}
		stopCurrent();
		try {
			player.start();
			// current is set only after start succeeds.
			current = this;
		} catch (Exception e) {}
	}

	public final void release() {
		// Clearing current stops stopCurrent from reaching a closed player.
		if (current == this) {
			current = null;
		}
		if (player != null) {
			player.close();
			player = null;
		}
	}

	// Control para que no reproduzca muchas veces al mismo tiempo
	public static final short[] delays = {
		15000, // 0
		1500, // 1
		800, // 2
		600, // 3
		300, // 4
		1500, // 5
		500  // 6
	};

	public static final boolean[] interruptible = {
		false, // 0
		true,  // 1
		false, // 2
		false, // 3
		false, // 4
		true,  // 5
		false  // 6
	};

	public static long nextPlayTime = 0;
	
	public static final void playEffect (int wavid) {
		long now = System.currentTimeMillis();
		// wavid must index both arrays. For example, effect 4 at 1000 ms sets nextPlayTime to
		// 1300, so effect 2 at 1200 is dropped but effect 1 plays.
		if (now - nextPlayTime < 0 && !interruptible[wavid]) {
			return;                       // Ignore
		}
		try {
			GameCanvas.musicTracks[wavid].play();
		}
		catch (Exception e) {}
		// The wait resets even when play was skipped or failed.
		nextPlayTime = delays[wavid] + System.currentTimeMillis();
	}

	public final static boolean isVibrationEnabled() {
		return vibrationEnabled;
	}

	public final static void setVibrationEnabled(boolean enabled) {
		SoundPlayer.vibrationEnabled = enabled;
	}

	public final static void vibrate() {
		if (!vibrationEnabled) {
			return;
		}
		try {
			Display.getDisplay(GameMidlet.app).vibrate(500);
		} catch (Exception ex) {
			// A failure turns vibration off until setVibrationEnabled(true).
			vibrationEnabled = false;
		}
	}
}
