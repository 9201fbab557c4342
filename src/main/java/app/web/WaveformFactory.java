/*
 * Wraps VibrationEffect.createWaveform so that NativeBridge.vibrate refers to it only on API 26+,
 * where VibrationEffect exists.
 */
package app.web;

import android.os.VibrationEffect;

public final class WaveformFactory {
    private WaveformFactory() {}

    public static VibrationEffect createWaveform(long[] pattern) {
        // repeat=-1: play the pattern once.
        return VibrationEffect.createWaveform(pattern, -1);
    }
}
