/*
 * Maps time t to 1 − e^(−t/amplitude)·cos(frequency·t), which starts at 0 and swings around 1 with
 * shrinking overshoots.
 */
package lornevik.fyre.util;

import android.view.animation.Interpolator;

/**
 * Overshoots and swings around the end value, the swings dying out so the animation settles at 1.
 * The amplitude sets how long the swings last, the frequency how fast they come.
 */
public class MyBounceInterpolator implements Interpolator {
    private final double amplitude;
    private final double frequency;

    public MyBounceInterpolator(double amplitude, double frequency) {
        this.amplitude = amplitude;
        this.frequency = frequency;
    }

    @Override
    public float getInterpolation(float time) {
        // With amplitude 0.2, t=1 leaves at most e^−5 ≈ 0.0067 off 1, and t=0 gives exactly 0.
        return (float) (1 - Math.exp(-time / amplitude) * Math.cos(frequency * time));
    }
}
