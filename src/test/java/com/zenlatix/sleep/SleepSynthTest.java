package com.zenlatix.sleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

public class SleepSynthTest {

    /** Renders about this many seconds in blocks of 1024 frames, as a player would; returns L,R floats. */
    private static float[] render(SleepSynth synth, double seconds) {
        int frames = (int) Math.round(seconds * SleepSynth.SR);
        float[] out = new float[frames * 2], block = new float[2048];
        for (int done = 0; done < frames; done += 1024) {
            int n = Math.min(1024, frames - done);
            synth.render(block, n);
            System.arraycopy(block, 0, out, done * 2, n * 2);
        }
        return out;
    }

    /** The whole frequency in lo..hi Hz where the left channel of out has most energy. */
    private static int peakHz(float[] out, int lo, int hi) {
        int best = lo;
        double bestPower = -1;
        for (int hz = lo; hz <= hi; hz++) {
            double re = 0, im = 0;
            for (int i = 0; i < out.length / 2; i++) {
                double phase = 2 * Math.PI * hz * i / SleepSynth.SR;
                re += out[2 * i] * Math.cos(phase); im += out[2 * i] * Math.sin(phase);
            }
            if (re * re + im * im > bestPower) { bestPower = re * re + im * im; best = hz; }
        }
        return best;
    }

    @Test
    public void everyModeIsLevelledToTheTargetBelowTheClipCeiling() {
        for (String mode : new String[] {"white", "brown", "rain", "sea", "fan", "washer", "hum"}) {
            float[] out = render(new SleepSynth(mode), 12);
            double sumSq = 0, peak = 0;
            for (float f : out) { sumSq += f * f; peak = Math.max(peak, Math.abs(f)); }
            // Calibration measures soft-clipped output at gain 1, so brown, whose raw level clips
            // most, plays about 10% above 0.240; unlevelled, the modes span 0.11 to 0.49.
            assertEquals(mode, 0.240, Math.sqrt(sumSq / out.length), 0.03);
            // A NaN peak fails here too.
            assertTrue(mode, peak < 0.9);
        }
    }

    @Test
    public void renderFillsInterleavedFramesWithIndependentChannels() {
        float[] out = new float[2 * 1024 + 1];
        Arrays.fill(out, Float.NaN);
        new SleepSynth("white").render(out, 1024);
        for (int i = 0; i < 1024; i++) {
            assertTrue(Float.isFinite(out[2 * i]) && Float.isFinite(out[2 * i + 1]));
            assertNotEquals(out[2 * i], out[2 * i + 1], 0);
        }
        assertTrue(Float.isNaN(out[2048]));
    }

    @Test
    public void fanAndWasherHumsKeepTheirPitchOverTime() {
        SleepSynth fan = new SleepSynth("fan");
        render(fan, 28.3);                          // two wobble periods of 1 / 0.07 s
        assertEquals(48, peakHz(render(fan, 0.5), 30, 70), 2);     // 48 Hz ± 0.5 Hz

        SleepSynth washer = new SleepSynth("washer");
        render(washer, 9.9);
        assertEquals(65, peakHz(render(washer, 0.2), 40, 100), 2); // halfway from 55 to 75 Hz
    }

    @Test
    public void envelopeFollowsEachModesFormula() {
        SleepSynth sea = new SleepSynth("sea");
        assertEquals(0, sea.envelope(), 1e-9);      // swell trough at t = 0
        render(sea, 5.25);                          // half of SEA_PERIOD: the crest
        assertEquals(1, sea.envelope(), 1e-9);

        SleepSynth washer = new SleepSynth("washer");
        render(washer, 4);
        assertEquals(0.25, washer.envelope(), 0);
        render(washer, 6);                          // t = 10 s, halfway up the 8-12 s ramp
        assertEquals(0.625, washer.envelope(), 1e-6);
        render(washer, 3);
        assertEquals(1.0, washer.envelope(), 0);

        assertEquals(0.35, new SleepSynth("rain").envelope(), 0);
        assertEquals(0.15, new SleepSynth("white").envelope(), 0);
        assertEquals(0.2, new SleepSynth("hum").envelope(), 0);

        SleepSynth fan = new SleepSynth("fan");
        for (int i = 0; i < 50; i++) {
            render(fan, 0.01);
            assertTrue(fan.envelope() >= 0 && fan.envelope() <= 1);
        }
    }

    @Test
    public void washerCountsKnocksAndRainCountsDrops() {
        SleepSynth washer = new SleepSynth("washer");
        render(washer, 15.9);
        assertEquals(6, washer.knocks);             // at 0.6 s, then every 1.25 s until 8 s
        render(washer, 0.2);
        assertEquals(7, washer.knocks);             // the next cycle knocks at once
        assertEquals(0, washer.drops);

        SleepSynth rain = new SleepSynth("rain");
        render(rain, 10);
        // A drop rings about 3450 samples, then waits about 1430 for its start: ~9 a second.
        assertTrue(rain.drops + " drops", rain.drops >= 80 && rain.drops <= 100);
        assertEquals(0, rain.knocks);

        for (String mode : new String[] {"white", "brown", "sea", "fan", "hum"}) {
            SleepSynth other = new SleepSynth(mode);
            render(other, 2);
            assertEquals(mode, 0, other.knocks + other.drops);
        }
    }

    @Test
    public void resetReturnsClockAndCountersToTimeZero() {
        SleepSynth washer = new SleepSynth("washer");
        render(washer, 9);                          // six knocks, ramp under way
        washer.reset();
        assertEquals(0, washer.knocks);
        assertEquals(0.25, washer.envelope(), 0);   // 0.4375 had the clock stayed at 9 s
        render(washer, 0.7);
        assertEquals(1, washer.knocks);             // the first knock at 0.6 s again

        SleepSynth rain = new SleepSynth("rain");
        render(rain, 2);
        rain.reset();
        assertEquals(0, rain.drops);
    }
}
