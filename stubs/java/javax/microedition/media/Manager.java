/*
 * Stand-in for the phone's camera, in the place of MicroEmulator's Manager: microemu-midp's
 * createPlayer(String) returns null for every locator, since that phone has no camera. This class
 * of the same name comes before that jar on the class path (target/classes does). It answers a
 * "capture://" locator with the stand-in camera (stubs.camera.Camera) and makes sound players as
 * MicroEmulator's Manager does: by content type, handed to MIDletBridge, which closes them when the
 * MIDlet ends. Other locators and types give null, as there.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

import stubs.camera.Camera;

public final class Manager {

	private static final PCTone pcTone = new PCTone();

	public static Player createPlayer(String locator) throws IOException, MediaException {
		// A null or other locator gives null here; JSR-135's Manager throws
		// IllegalArgumentException for a null locator and MediaException for one it can't play.
		if (locator == null || !locator.startsWith("capture://")) {
			return null;
		}
		Player camera = new Camera(locator);
		MIDletBridge.addMediaPlayer(camera);
		return camera;
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		if ("audio/x-wav".equals(type) || "audio/basic".equals(type) || "audio/mpeg".equals(type)) {
			SampledAudioPlayer player = new SampledAudioPlayer();
			player.open(stream, type);
			MIDletBridge.addMediaPlayer(player);
			return player;
		}
		if ("audio/midi".equals(type)) {
			MidiAudioPlayer player = new MidiAudioPlayer();
			player.open(stream, type);
			MIDletBridge.addMediaPlayer(player);
			return player;
		}
		return null;
	}

	/** MicroEmulator's tone player (org.microemu.midp.media.audio.PCTonePlayer) plays through this. */
	public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
		pcTone.play(note, duration, volume);
	}
}
