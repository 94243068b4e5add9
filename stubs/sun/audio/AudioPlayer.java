/*
 * Stand-in for sun.audio.AudioPlayer, gone from the JDK: the shared player of the old JDKs, with
 * the members its callers use. Each stream started on it is played on its own thread through a
 * javax.sound output line in the old player's format (8000 Hz mu-law, 8 bit, mono) until the
 * stream ends or is stopped.
 */
package sun.audio;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

public class AudioPlayer {
    public static final AudioPlayer player = new AudioPlayer();

    private static final AudioFormat FORMAT = new AudioFormat(AudioFormat.Encoding.ULAW, 8000f, 8, 1, 1, 8000f, false);

    private final Hashtable playing = new Hashtable();

    public synchronized void start(final InputStream in) {
        if (in == null || playing.containsKey(in)) {
            return;
        }
        Thread t = new Thread("AudioPlayer") {
            public void run() {
                play(in, this);
            }
        };
        t.setDaemon(true);
        playing.put(in, t);
        t.start();
    }

    public synchronized void stop(InputStream in) {
        if (in != null) {
            playing.remove(in);
        }
    }

    private synchronized boolean isPlaying(InputStream in, Thread t) {
        return playing.get(in) == t;
    }

    void play(InputStream in, Thread t) {
        SourceDataLine line = null;
        try {
            line = AudioSystem.getSourceDataLine(FORMAT);
            line.open(FORMAT);
            line.start();
            byte[] buf = new byte[1024];
            for (int n; isPlaying(in, t) && (n = in.read(buf, 0, buf.length)) >= 0; ) {
                line.write(buf, 0, n);
            }
            line.drain();
        } catch (IOException closed) {
        } catch (Exception e) {
            System.err.println("AudioPlayer: " + e);
        } finally {
            if (line != null) {
                line.close();
            }
            synchronized (this) {
                if (playing.get(in) == t) {
                    playing.remove(in);
                }
            }
        }
    }
}
