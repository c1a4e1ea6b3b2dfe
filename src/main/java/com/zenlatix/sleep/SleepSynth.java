/*
 * Generates endless stereo ambient sound, one sample at a time, in a mode chosen by the type
 * string. For each frame, render advances the shared clock t and draws independent white noise for
 * each channel. noise shapes that noise per mode, and tonal adds a mode-dependent tone. The result
 * is then smoothed, reverberated, scaled by normGain and soft-clipped. All filter, drop, knock and
 * reverb state lives in fields that render mutates, so calls must be sequential, and reset returns
 * everything except the random generator to time zero.
 */
package com.zenlatix.sleep;

import java.util.Random;

/**
 * Stereo mechanism synths. Normalization is per-mode: each mode is
 * auto-leveled to the same RMS loudness via a short calibration pass at
 * construction.
 */
public class SleepSynth {
    public static final int SR = 44100;
    private final String type;

    /**
     * knocks rises once per washer knock trigger and drops once per left-channel rain drop; reset
     * zeroes both.
     */
    public volatile int knocks = 0, drops = 0;
    /**
     * The fixed seed makes each instance's noise deterministic, and reset does not reseed, so
     * playback continues the sequence that calibration started.
     */
    private final Random rnd = new Random(20261207);
    private double t = 0;

    private final double[] brownState = new double[2];
    private final double[] lpStage1 = new double[2];
    private final double[] lpStage2 = new double[2];
    private final double[] lpStage3 = new double[2];
    private final double[] lpStage4 = new double[2];
    private final double[] hpState = new double[2];
    private final double[] rumbleLp = new double[2];

    private final double[] dropAmp = new double[2];
    private final double[] dropPhase = new double[2];
    private final double[] dropFreq = new double[2];
    /**
     * nextKnock is the clock time in seconds after which the next washer knock may fire.
     */
    private double knockAmp = 0, nextKnock = 0.6;
    /** Phase in radians of the fan or washer hum, advanced each sample by the hum's frequency. */
    private double humPhase = 0;
    public static final double WASH_CYCLE = 16.0, SPIN_START = 8.0, SPIN_END = 12.0, KNOCK_GAP = 1.25;
    public static final double SEA_PERIOD = 10.5, FAN_CHOP_HZ = 7.2, RAIN_TAIL = 8.0;

    /**
     * Delay lengths are in samples and differ between channels, so left and right reverb tails
     * decorrelate; 1116 samples is about 25.3 ms at 44100 Hz.
     */
    private static final int[][] COMB_LEN = {{1116, 1188, 1277, 1356}, {1130, 1203, 1291, 1370}};
    private static final int[][] AP_LEN = {{556, 441}, {579, 464}};
    private final double[][][] combBuf = new double[2][4][];
    private final int[][] combIdx = new int[2][4];
    private final double[][] combDamp = new double[2][4];
    private final double[][][] apBuf = new double[2][2][];
    private final int[][] apIdx = new int[2][2];
    private double bodyL = 0, bodyR = 0, preL = 0, preR = 0;

    /**
     * Stays 1.0 during calibration, so the measured RMS is taken from unscaled, soft-clipped
     * output.
     */
    private double normGain = 1.0;

    public SleepSynth(String type) {
        this.type = type;
        for (int ch = 0; ch < 2; ch++) {
            for (int i = 0; i < 4; i++) combBuf[ch][i] = new double[COMB_LEN[ch][i]];
            for (int i = 0; i < 2; i++) apBuf[ch][i] = new double[AP_LEN[ch][i]];
        }
        // Calibrate against this mode's own level profile (~12 s)
        float[] tmp = new float[2048];
        long n = 0; double sumSq = 0;
        // 516 × 1024 = 528384 frames, about 11.98 s, which spans one 10.5 s sea period and reaches
        // the end of the washer ramp at 12 s.
        for (int i = 0; i < 516; i++) {     // 516 * 1024 frames at SR
            render(tmp, 1024);
            // tmp holds exactly 1024 interleaved stereo frames, so each pass sums every rendered
            // sample.
            for (float f : tmp) sumSq += f * f;
            n += tmp.length;
        }
        double rms = Math.sqrt(sumSq / Math.max(1, n));
        // This targets an RMS of 0.240; for example, a measured 0.12 gives a gain of 2.0. The
        // negated test also sends NaN to the fallback of 1.
        normGain = 0.240 / (!(rms <= 0) ? rms : 1);
        // Clears the state the calibration pass built up, so real playback starts at t = 0.
        reset();
    }

    public void reset() {
        t = 0; knocks = 0; drops = 0;
        java.util.Arrays.fill(brownState, 0); java.util.Arrays.fill(lpStage1, 0);
        java.util.Arrays.fill(lpStage2, 0); java.util.Arrays.fill(lpStage3, 0);
        java.util.Arrays.fill(lpStage4, 0); java.util.Arrays.fill(hpState, 0);
        java.util.Arrays.fill(rumbleLp, 0); java.util.Arrays.fill(dropAmp, 0);
        java.util.Arrays.fill(dropPhase, 0); java.util.Arrays.fill(dropFreq, 0);
        knockAmp = 0; nextKnock = 0.6; humPhase = 0; bodyL = bodyR = preL = preR = 0;
        for (int ch = 0; ch < 2; ch++) {
            for (int i = 0; i < 4; i++) { java.util.Arrays.fill(combBuf[ch][i], 0); combIdx[ch][i] = 0; combDamp[ch][i] = 0; }
            for (int i = 0; i < 2; i++) { java.util.Arrays.fill(apBuf[ch][i], 0); apIdx[ch][i] = 0; }
        }
    }

    /**
     * Smoothing coefficient for a cutoff in Hz; for example, 260 Hz gives a ≈ 0.0364 per sample.
     */
    private static double onePole(double x, double y1, double hz) {
        double a = 1 - Math.exp(-2 * Math.PI * hz / SR);
        return y1 + a * (x - y1);
    }

    private double noise(int ch, double w, double time) {
        // Uniform noise halved to the range [-0.5, 0.5).
        if (type.equals("white")) return w * 0.5;

        if (type.equals("brown")) {
            // Leaky integrator, where dividing by 1.018 keeps it bounded; it is then boosted
            // sixfold and lowpassed at 260 Hz.
            brownState[ch] = (brownState[ch] + 0.018 * w) / 1.018;
            rumbleLp[ch] = onePole(brownState[ch] * 6.0, rumbleLp[ch], 260);
            return rumbleLp[ch];
        }

        if (type.equals("rain")) {
            // hpState tracks a leaky average of w; subtracting it leaves high-passed hiss.
            hpState[ch] = (hpState[ch] + 0.2 * w) * 0.8;
            double v = (w - hpState[ch]) * 0.100;
            // A drop starts only after the previous one decays below 0.0006. At 0.0007 per sample,
            // that is about 31 chances per second on an idle channel.
            if (dropAmp[ch] < 0.0006 && rnd.nextDouble() < 0.0007) {
                dropAmp[ch] = 0.45 + rnd.nextDouble() * 0.35;
                dropFreq[ch] = 1300 + rnd.nextDouble() * 2600;
                dropPhase[ch] = 0;
                if (ch == 0) drops++;
            }
            if (dropAmp[ch] > 0.0006) {
                v += Math.sin(dropPhase[ch]) * dropAmp[ch];
                dropPhase[ch] += 2 * Math.PI * dropFreq[ch] / SR;
                // Decaying from 0.45 at 0.998 per sample takes about 3300 samples, roughly 75 ms.
                dropAmp[ch] *= 0.998;
            }
            return v;
        }

        if (type.equals("sea")) {
            double off = (ch == 1) ? 0.55 : 0;   // slight L/R desync of swells
            // swell runs 0..1 and starts at 0. The right channel leads by 0.55 rad, and raising
            // swell to the power 1.6 sharpens the crests.
            double swell = 0.5 + 0.5 * Math.sin(2 * Math.PI * time / SEA_PERIOD + off - Math.PI / 2);
            double crest = Math.pow(swell, 1.6);
            lpStage1[ch] = onePole(w, lpStage1[ch], 2000);
            lpStage2[ch] = onePole(lpStage1[ch], lpStage2[ch], 2000);
            lpStage3[ch] = onePole(lpStage2[ch], lpStage3[ch], 420);
            lpStage4[ch] = onePole(lpStage3[ch], lpStage4[ch], 420);
            // Subtracting the second 420 Hz stage from the first keeps the band above about 420 Hz
            // of the 2000 Hz-smoothed noise; its gain swings from 0.45 to 3.65.
            double surf = (lpStage3[ch] - lpStage4[ch]) * (0.45 + crest * 3.2);
            brownState[ch] = (brownState[ch] + 0.012 * w) / 1.012;
            double rumble = brownState[ch] * 2.2 * (0.25 + swell * 0.75);
            return surf + rumble;
        }

        if (type.equals("fan")) {
            rumbleLp[ch] = onePole(w, rumbleLp[ch], 320);   // fixed low body
            lpStage1[ch] = onePole(w, lpStage1[ch], 1500);
            lpStage2[ch] = onePole(lpStage1[ch], lpStage2[ch], 1500);
            lpStage3[ch] = onePole(lpStage2[ch], lpStage3[ch], 650);
            lpStage4[ch] = onePole(lpStage3[ch], lpStage4[ch], 650);
            // chop is squared below, so the whine gain moves between 0.35 and 2.55 at 7.2 Hz.
            double chop = 0.5 + 0.5 * Math.sin(2 * Math.PI * FAN_CHOP_HZ * time);
            double whine = (lpStage3[ch] - lpStage4[ch]) * (0.35 + 2.2 * chop * chop);
            return rumbleLp[ch] * 0.55 + whine;
        }

        if (type.equals("washer")) {
            double cyc = time % WASH_CYCLE;
            double g;
            // The washer gain is 0.10 for 8 s, ramps linearly to 0.40 by 12 s, then holds; for
            // example, cyc = 10 gives 0.25.
            if (cyc < SPIN_START) g = 0.10;
            else if (cyc < SPIN_END) g = 0.10 + ((cyc - SPIN_START) / (SPIN_END - SPIN_START)) * 0.30;
            else g = 0.40;
            lpStage1[ch] = onePole(w, lpStage1[ch], 1800);
            lpStage3[ch] = onePole(lpStage1[ch], lpStage3[ch], 250);
            return (lpStage1[ch] - lpStage3[ch]) * g;
        }

        // Fallback for any other type string.
        return w * 0.45;
    }

    private double tonal(double time) {
        if (type.equals("fan")) {
            // A 48 Hz hum wobbling ±0.5 Hz at 0.07 Hz, with second and third harmonics.
            double hum = 48 + 0.5 * Math.sin(2 * Math.PI * 0.07 * time);
            humPhase += 2 * Math.PI * hum / SR;
            return Math.sin(humPhase) * 0.26
                    + Math.sin(2 * humPhase) * 0.11
                    + Math.sin(3 * humPhase) * 0.05;
        }
        if (type.equals("washer")) {
            double cyc = time % WASH_CYCLE;
            double hum, knockGap;
            if (cyc < SPIN_START) { hum = 55; knockGap = KNOCK_GAP; }
            else if (cyc < SPIN_END) {
                // For example, cyc = 10 gives a hum of 65 Hz; knocks are disabled once cyc reaches
                // SPIN_START.
                hum = 55 + ((cyc - SPIN_START) / (SPIN_END - SPIN_START)) * 20.0;
                knockGap = 0;
            } else { hum = 75; knockGap = 0; }
            // nextKnock is not tied to the cycle, so after a spin the first wash sample fires a
            // knock at once if nextKnock has already passed.
            if (knockGap > 0 && time > nextKnock) {
                knockAmp = 0.55; nextKnock = time + knockGap; knocks++;
            }
            double knock = 0;
            if (knockAmp > 0.0008) {
                knock = (Math.sin(2 * Math.PI * 118 * time) * 0.7
                        + Math.sin(2 * Math.PI * 240 * time) * 0.3) * knockAmp;
                // Decaying from 0.55 to 0.0008 takes about 11900 samples, roughly 0.27 s.
                knockAmp *= 0.99945;
            }
            humPhase += 2 * Math.PI * hum / SR;
            return Math.sin(humPhase) * 0.20
                    + Math.sin(2 * humPhase) * 0.07
                    + Math.sin(3 * humPhase) * 0.03 + knock;
        }
        return 0;
    }

    /** Instantaneous surge envelope (a fixed level for modes without a surge). */
    public double envelope() {
        // Reads t as left by the last render; this matches the left channel's crest in noise.
        if (type.equals("sea")) {
            double swell = 0.5 + 0.5
                    * Math.sin(2 * Math.PI * (t % SEA_PERIOD) / SEA_PERIOD - Math.PI / 2);
            return Math.pow(swell, 1.6);
        }
        if (type.equals("fan")) {
            return 0.5 + 0.5 * Math.sin(2 * Math.PI * FAN_CHOP_HZ * t);
        }
        if (type.equals("washer")) {
            // Follows the washer ramp, scaled here from 0.25 up to 1.0.
            double cyc = t % WASH_CYCLE;
            if (cyc < SPIN_START) return 0.25;
            if (cyc < SPIN_END) return 0.25 + ((cyc - SPIN_START) / (SPIN_END - SPIN_START)) * 0.75;
            return 1.0;
        }
        if (type.equals("rain")) return 0.35;
        return type.equals("white") ? 0.15 : 0.2;
    }

    /**
     * Sums four feedback combs whose delayed output is damped before being fed back at 0.80, so
     * high frequencies die first. The average then passes through two allpass stages.
     */
    private double reverb(int ch, double in) {
        double combSum = 0;
        for (int i = 0; i < 4; i++) {
            double[] buf = combBuf[ch][i];
            int len = COMB_LEN[ch][i], idx = combIdx[ch][i];
            double out = buf[idx];
            combDamp[ch][i] = combDamp[ch][i] * 0.35 + out * 0.65;
            buf[idx] = in + combDamp[ch][i] * 0.80;
            combIdx[ch][i] = (idx + 1) % len;
            combSum += out;
        }
        double y = combSum * 0.25;
        for (int i = 0; i < 2; i++) {
            double[] buf = apBuf[ch][i];
            int len = AP_LEN[ch][i], idx = apIdx[ch][i];
            double out = buf[idx];
            buf[idx] = y + out * 0.5;
            apIdx[ch][i] = (idx + 1) % len;
            y = out - y;
        }
        return y;
    }

    /**
     * Leaves |x| ≤ 0.7 untouched and bends larger values toward 0.9; for example, 1.0 maps to
     * about 0.881.
     */
    private static double soft(double x) {
        double a = Math.abs(x), th = 0.7;
        if (a <= th) return x;
        double k = th + 0.2 * Math.tanh((a - th) / 0.2);
        return x < 0 ? -k : k;
    }

    /** Fill interleaved stereo frames (L,R). */
    public void render(float[] out, int frames) {
        for (int i = 0; i < frames; i++) {
            // The clock advances first, so the first sample is at 1/SR.
            t += 1.0 / SR;
            double wL = rnd.nextDouble() * 2 - 1, wR = rnd.nextDouble() * 2 - 1;
            double tone = tonal(t);
            // The tone is shared by both channels, while the noise differs per channel.
            double sL = noise(0, wL, t) + tone, sR = noise(1, wR, t) + tone;
            // A coefficient of 0.03 is a one-pole lowpass near 214 Hz that thickens the low end.
            bodyL += (sL - bodyL) * 0.03; bodyR += (sR - bodyR) * 0.03;
            // ±5% level sway with a period of about 18 s.
            double slowSway = 1 + 0.05 * Math.sin(2 * Math.PI * 0.055 * t);
            double dryL = (sL * 0.88 + bodyL * 1.2) * slowSway;
            double dryR = (sR * 0.88 + bodyR * 1.2) * slowSway;
            // A coefficient of 0.657 is a gentle lowpass near 7.5 kHz before the reverb.
            preL += (dryL - preL) * 0.657; preR += (dryR - preR) * 0.657;
            double wet = type.equals("rain") ? 0.42 : 0.28;
            double rL = reverb(0, preL), rR = reverb(1, preR);
            double mL = (preL * 0.85 + rL * wet) * normGain;
            double mR = (preR * 0.85 + rR * wet) * normGain;
            // out must hold at least 2 × frames floats, interleaved left then right.
            out[i * 2] = (float) soft(mL);
            out[i * 2 + 1] = (float) soft(mR);
        }
    }
}
