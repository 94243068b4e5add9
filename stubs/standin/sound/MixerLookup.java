/*
 * Stand-in for a sound card: the javax.sound mixer provider that offers RecordingMixer. It is
 * registered in META-INF/services/javax.sound.sampled.spi.MixerProvider; javax.sound asks the
 * platform's own mixers first, so RecordingMixer takes the samples only where no card plays them.
 */
package standin.sound;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public class MixerLookup extends MixerProvider {
    private static final RecordingMixer MIXER = new RecordingMixer();

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {MIXER.getMixerInfo()};
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info.equals(MIXER.getMixerInfo())) {
            return MIXER;
        }
        throw new IllegalArgumentException("no mixer " + info);
    }
}
