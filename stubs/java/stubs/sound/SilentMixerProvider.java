/*
 * Stand-in for the sound device this machine lacks: the Java Sound service provider
 * (META-INF/services/javax.sound.sampled.spi.MixerProvider) that hands out SilentMixer, so
 * MicroEmulator's players find a Clip and the software synthesizer finds a SourceDataLine.
 */
package stubs.sound;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public class SilentMixerProvider extends MixerProvider {

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { SilentMixer.INFO };
	}

	public Mixer getMixer(Mixer.Info info) {
		if (info != null && !info.equals(SilentMixer.INFO)) {
			throw new IllegalArgumentException("no such mixer: " + info);
		}
		return SilentMixer.INSTANCE;
	}
}
