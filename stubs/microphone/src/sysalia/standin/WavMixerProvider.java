/*
 * The provider's single static mixer answers every lookup, a null Mixer.Info included. Each
 * microphone line rereads and converts the file when opened, and read() blocks until the bytes due
 * by the wall clock since start() exist; each clip runs a daemon thread that advances its position
 * and fires STOP at the end.
 */
package sysalia.standin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in microphone and speaker for Linux runs on this machine (never shipped). A Java Sound
 * MixerProvider, registered in META-INF/services, that serves the WAV file named by
 * -Dsysalia.mic.wav (or SYSALIA_MIC_WAV) as a paced 16 kHz mono TargetDataLine under the device name
 * -Dsysalia.mic.name (default "Stand-in Microphone"). Each opened line plays the WAV from its start,
 * then silence. Its Clip keeps time like a real one (START/STOP events, positions) and logs what it
 * plays instead of sounding it.
 */
public class WavMixerProvider extends MixerProvider {
    static final float RATE = 16000f;
    static final AudioFormat FORMAT = new AudioFormat(RATE, 16, 1, true, false);

    private static final WavMixer MIXER = new WavMixer(
        System.getProperty("sysalia.mic.name", System.getenv().getOrDefault("SYSALIA_MIC_NAME", "Stand-in Microphone")));

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {MIXER.getMixerInfo()};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info.equals(MIXER.getMixerInfo())) return MIXER;
        throw new IllegalArgumentException("not a stand-in mixer: " + info);
    }

    /** The WAV as 16 kHz mono signed 16-bit little-endian PCM, resampled linearly if needed. */
    static byte[] loadPcm() {
        String path = System.getProperty("sysalia.mic.wav", System.getenv("SYSALIA_MIC_WAV"));
        if (path == null) return new byte[0];
        try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(path))) {
            AudioFormat f = in.getFormat();
            AudioFormat pcm = new AudioFormat(f.getSampleRate(), 16, f.getChannels(), true, false);
            byte[] raw = AudioSystem.getAudioInputStream(pcm, in).readAllBytes();
            int channels = f.getChannels();
            int frames = raw.length / (2 * channels);
            double[] mono = new double[frames];
            for (int i = 0; i < frames; i++) {
                double sum = 0;
                for (int c = 0; c < channels; c++) {
                    int o = (i * channels + c) * 2;
                    sum += (short) ((raw[o] & 0xFF) | (raw[o + 1] << 8));
                }
                mono[i] = sum / channels;
            }
            int outFrames = (int) ((long) frames * (long) RATE / (long) f.getSampleRate());
            byte[] out = new byte[outFrames * 2];
            for (int i = 0; i < outFrames; i++) {
                double pos = i * (f.getSampleRate() / RATE);
                int a = (int) pos;
                int b = Math.min(a + 1, frames - 1);
                double s = mono[a] + (mono[b] - mono[a]) * (pos - a);
                short v = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(s)));
                out[2 * i] = (byte) v;
                out[2 * i + 1] = (byte) (v >> 8);
            }
            return out;
        } catch (Exception e) {
            System.err.println("stand-in microphone: cannot read " + path + ": " + e);
            return new byte[0];
        }
    }

    static class WavMixer implements Mixer {
        private final Mixer.Info info;
        private final DataLine.Info targetInfo = new DataLine.Info(TargetDataLine.class, FORMAT);
        private final DataLine.Info clipInfo = new DataLine.Info(Clip.class, FORMAT);

        WavMixer(String name) {
            info = new Mixer.Info(name, "Sysalia stand-in", "WAV-backed microphone", "1") { };
        }

        public Mixer.Info getMixerInfo() { return info; }
        public Line.Info[] getSourceLineInfo() { return new Line.Info[] {clipInfo}; }
        public Line.Info[] getTargetLineInfo() { return new Line.Info[] {targetInfo}; }
        public Line.Info[] getSourceLineInfo(Line.Info i) { return i.getLineClass() == Clip.class ? getSourceLineInfo() : new Line.Info[0]; }
        public Line.Info[] getTargetLineInfo(Line.Info i) { return isLineSupported(i) && i.getLineClass() == TargetDataLine.class ? getTargetLineInfo() : new Line.Info[0]; }

        public boolean isLineSupported(Line.Info i) {
            if (i.getLineClass() == Clip.class) return true;
            if (i.getLineClass() != TargetDataLine.class) return false;
            if (!(i instanceof DataLine.Info)) return true;
            for (AudioFormat f : ((DataLine.Info) i).getFormats()) if (!FORMAT.matches(f)) return false;
            return true;
        }

        public Line getLine(Line.Info i) throws LineUnavailableException {
            if (i.getLineClass() == Clip.class) return new TimedClip();
            if (isLineSupported(i)) return new WavLine(this);
            throw new LineUnavailableException("stand-in microphone serves " + FORMAT);
        }

        public int getMaxLines(Line.Info i) { return isLineSupported(i) ? AudioSystem.NOT_SPECIFIED : 0; }
        /**
         * Open lines are not tracked, so this lists none, whereas a Java Sound mixer returns its
         * currently open lines; likewise isOpen() is always true here, where a real mixer reports
         * false until opened.
         */
        public Line[] getSourceLines() { return new Line[0]; }
        public Line[] getTargetLines() { return new Line[0]; }
        public void synchronize(Line[] lines, boolean maintainSync) { }
        public void unsynchronize(Line[] lines) { }
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
        public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        public void open() { }
        public void close() { }
        public boolean isOpen() { return true; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type t) { return false; }
        public Control getControl(Control.Type t) { throw new IllegalArgumentException("no controls"); }
        public void addLineListener(LineListener l) { }
        public void removeLineListener(LineListener l) { }
    }

    /** Base of both lines: open state, listeners and the line-info plumbing. */
    abstract static class BaseLine implements DataLine {
        final List<LineListener> listeners = new ArrayList<>();
        volatile boolean open;
        volatile boolean running;

        void fire(LineEvent.Type type, long position) {
            List<LineListener> copy;
            synchronized (listeners) { copy = new ArrayList<>(listeners); }
            for (LineListener l : copy) l.update(new LineEvent(this, type, position));
        }

        public AudioFormat getFormat() { return FORMAT; }
        public boolean isOpen() { return open; }
        public boolean isRunning() { return running; }
        public boolean isActive() { return running; }
        public void drain() { }
        public void flush() { }
        /**
         * Always 0, even when paced data is already due, unlike a Java Sound TargetDataLine, which
         * reports how many bytes read can return without blocking.
         */
        public int available() { return 0; }
        public int getBufferSize() { return 3200; }
        public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type t) { return false; }
        public Control getControl(Control.Type t) { throw new IllegalArgumentException("no controls"); }
        public void addLineListener(LineListener l) { synchronized (listeners) { listeners.add(l); } }
        public void removeLineListener(LineListener l) { synchronized (listeners) { listeners.remove(l); } }
    }

    /** The microphone: the WAV's PCM paced at real time, then silence. */
    static class WavLine extends BaseLine implements TargetDataLine {
        private final WavMixer mixer;
        private byte[] pcm = new byte[0];
        private long delivered;
        private long startNanos;

        WavLine(WavMixer mixer) { this.mixer = mixer; }

        public Line.Info getLineInfo() { return mixer.getTargetLineInfo()[0]; }
        /**
         * The requested buffer size is ignored and getBufferSize always reports 3200, whereas Java
         * Sound lines take this argument as the buffer size to use.
         */
        public void open(AudioFormat format, int bufferSize) throws LineUnavailableException { open(format); }
        public void open() throws LineUnavailableException { open(FORMAT); }

        public void open(AudioFormat format) throws LineUnavailableException {
            if (!FORMAT.matches(format)) throw new LineUnavailableException("stand-in microphone serves " + FORMAT);
            pcm = loadPcm();
            delivered = 0;
            open = true;
            fire(LineEvent.Type.OPEN, 0);
        }

        public synchronized void start() {
            startNanos = System.nanoTime() - (long) (delivered / 2 / RATE * 1e9);
            running = true;
            notifyAll();
            fire(LineEvent.Type.START, getLongFramePosition());
        }

        public synchronized void stop() {
            running = false;
            notifyAll();
            fire(LineEvent.Type.STOP, getLongFramePosition());
        }

        public synchronized void close() {
            running = false;
            open = false;
            notifyAll();
            fire(LineEvent.Type.CLOSE, getLongFramePosition());
        }

        public int read(byte[] b, int off, int len) {
            len -= len % 2;
            int done = 0;
            synchronized (this) {
                while (done < len && running) {
                    long due = (long) ((System.nanoTime() - startNanos) / 1e9 * RATE) * 2;
                    long ready = Math.min(due - delivered, len - done);
                    if (ready <= 0) {
                        try { wait(5); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
                        continue;
                    }
                    for (int i = 0; i < ready; i++) {
                        long at = delivered + i;
                        b[off + done + i] = at < pcm.length ? pcm[(int) at] : 0;
                    }
                    delivered += ready;
                    done += (int) ready;
                }
            }
            return done;
        }

        public int getFramePosition() { return (int) getLongFramePosition(); }
        public long getLongFramePosition() { return delivered / 2; }
        public long getMicrosecondPosition() { return (long) (delivered / 2 / RATE * 1e6); }
    }

    /** The speaker: keeps time for the clip it was given, firing START and STOP, and sounds nothing. */
    static class TimedClip extends BaseLine implements Clip {
        private long frames;
        private float rate = RATE;
        private volatile long positionFrames;
        private Thread ticker;

        public Line.Info getLineInfo() { return new DataLine.Info(Clip.class, FORMAT); }
        public void open() { open = true; }

        public void open(AudioInputStream stream) throws IOException {
            AudioFormat f = stream.getFormat();
            rate = f.getFrameRate();
            frames = stream.readAllBytes().length / Math.max(1, f.getFrameSize());
            positionFrames = 0;
            open = true;
            System.err.println("stand-in speaker: clip of " + frames + " frames at " + rate + " Hz");
            fire(LineEvent.Type.OPEN, 0);
        }

        /**
         * The data is neither copied nor played, only its frame count and rate are kept, whereas
         * Java Sound's Clip loads these bytes for playback.
         */
        public void open(AudioFormat format, byte[] data, int offset, int bufferSize) {
            rate = format.getFrameRate();
            frames = bufferSize / Math.max(1, format.getFrameSize());
            open = true;
            fire(LineEvent.Type.OPEN, 0);
        }

        public synchronized void start() {
            if (running) return;
            running = true;
            fire(LineEvent.Type.START, positionFrames);
            System.err.println("stand-in speaker: playing from frame " + positionFrames);
            ticker = new Thread(() -> {
                long last = System.nanoTime();
                while (running && positionFrames < frames) {
                    try { Thread.sleep(10); } catch (InterruptedException e) { return; }
                    long now = System.nanoTime();
                    positionFrames = Math.min(frames, positionFrames + (long) ((now - last) / 1e9 * rate));
                    last = now;
                }
                boolean ended = positionFrames >= frames;
                synchronized (TimedClip.this) { if (ended) running = false; }
                if (ended) fire(LineEvent.Type.STOP, positionFrames);
            }, "stand-in-clip");
            ticker.setDaemon(true);
            ticker.start();
        }

        public synchronized void stop() {
            if (!running) return;
            running = false;
            if (ticker != null) ticker.interrupt();
            fire(LineEvent.Type.STOP, positionFrames);
        }

        public void close() {
            stop();
            open = false;
            fire(LineEvent.Type.CLOSE, positionFrames);
        }

        public int getFrameLength() { return (int) frames; }
        public long getMicrosecondLength() { return (long) (frames / rate * 1e6); }
        public void setFramePosition(int frames) { positionFrames = Math.max(0, Math.min(this.frames, frames)); }
        public void setMicrosecondPosition(long micros) { setFramePosition((int) (micros / 1e6 * rate)); }
        public void setLoopPoints(int start, int end) { }
        /**
         * The count and loop points are ignored and the clip plays once from its current position,
         * whereas Java Sound's Clip.loop repeats the loop segment count more times.
         */
        public void loop(int count) { start(); }
        public int getFramePosition() { return (int) positionFrames; }
        public long getLongFramePosition() { return positionFrames; }
        public long getMicrosecondPosition() { return (long) (positionFrames / rate * 1e6); }
    }
}
