/*
 * Renders SECONDS of one SleepSynth mode to a 16-bit stereo 44100 Hz WAV file and prints the
 * clock second, envelope, knocks and drops once per second of sound. Run after the build:
 *   java -cp target/classes examples/RenderWav.java MODE SECONDS OUT.wav
 */
import com.zenlatix.sleep.SleepSynth;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class RenderWav {
    public static void main(String[] args) throws Exception {
        // SECONDS runs 1 to 9999, so the whole sound fits one byte array.
        if (args.length != 3 || !args[1].matches("[1-9][0-9]{0,3}")) {
            System.err.println("usage: java -cp target/classes examples/RenderWav.java MODE SECONDS(1-9999) OUT.wav");
            System.exit(2);
        }
        SleepSynth synth = new SleepSynth(args[0]);
        int frames = Integer.parseInt(args[1]) * SleepSynth.SR;
        // 4 bytes a frame: 16-bit little-endian left, then right.
        ByteBuffer pcm = ByteBuffer.allocate(frames * 4).order(ByteOrder.LITTLE_ENDIAN);
        float[] block = new float[2048];
        for (int done = 0; done < frames; ) {
            int n = Math.min(1024, frames - done);
            synth.render(block, n);
            for (int i = 0; i < n * 2; i++) pcm.putShort((short) Math.round(block[i] * 32767));
            done += n;
            // One line each time a block crosses a whole second of sound.
            if (done / SleepSynth.SR > (done - n) / SleepSynth.SR) {
                System.out.printf("%4d s  envelope %.3f  knocks %d  drops %d%n",
                        done / SleepSynth.SR, synth.envelope(), synth.knocks, synth.drops);
            }
        }
        AudioFormat format = new AudioFormat(SleepSynth.SR, 16, 2, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm.array()), format, frames),
                AudioFileFormat.Type.WAVE, new File(args[2]));
    }
}
