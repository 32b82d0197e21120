// Stand-in for the head unit's tuner, which this machine lacks: the radio service com.hsae.d531mc.radioservice
// (FmService and AmService) that RadioEngine binds, plus the autosdk band codes Radio.FM/AM it reads.
// Radio.install(app) (AppStart does it for each class in its STUBS list) makes both services bindable in
// Robolectric (the host) with one tuner behind them and returns the tuner. The tuner starts from the run's system
// properties (radio.stations=97.4,101.7 the FM stations, radio.freq=97.4 the FM frequency it plays; unset: no
// stations, 87.5 MHz, stopped), and a test may change it with setStations / playFrequency. Seek stops at the next
// station set for the band, or moves one channel step when none is set.
package com.hsae.autosdk.radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import java.util.Arrays;

public class Radio {

    public static final int FM = 0;
    public static final int AM = 1;

    private static final String PKG = "com.hsae.d531mc.radioservice";

    public static Tuner install(Application app) {
        Tuner tuner = new Tuner();
        String stations = System.getProperty("radio.stations", "");
        if (!stations.isEmpty()) {
            tuner.setStations(FM, Arrays.stream(stations.split(",")).mapToDouble(Double::parseDouble).toArray());
        }
        String freq = System.getProperty("radio.freq");
        if (freq != null) tuner.playFrequency(FM, Double.parseDouble(freq));
        for (String svc : new String[]{PKG + ".FmService", PKG + ".AmService"}) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent().setClassName(PKG, svc), new ComponentName(PKG, svc), tuner);
        }
        return tuner;
    }

    /** What getRadioInfo() answers: band and frequency (MHz on FM, kHz on AM). */
    public static class Info {
        private final int mBand;
        private final double mFreq;

        Info(int band, double freq) { mBand = band; mFreq = freq; }

        public int getBand() { return mBand; }
        public double getFreq() { return mFreq; }
    }

    public static class Tuner extends IRadioManager.Stub {
        private static final double[] MIN = {87.5, 531}, MAX = {108.0, 1602}, STEP = {0.1, 9};

        private int mBand = FM;
        private final double[] mFreq = {87.5, 531};
        private final double[][] mStations = {{}, {}};
        private boolean mPlaying;

        /** The stations a seek can stop at on this band. */
        public synchronized Tuner setStations(int band, double... freqs) {
            mStations[band] = freqs.clone();
            Arrays.sort(mStations[band]);
            return this;
        }

        @Override public synchronized void play() { mPlaying = true; }
        @Override public synchronized void pause() { mPlaying = false; }
        @Override public synchronized void next() { seek(1); }
        @Override public synchronized void prev() { seek(-1); }

        @Override public synchronized void ast() {
            if (mStations[mBand].length > 0) mFreq[mBand] = mStations[mBand][0];
        }

        @Override public synchronized void playFrequency(int band, double freq) {
            mBand = band;
            mFreq[band] = Math.max(MIN[band], Math.min(MAX[band], freq));
            mPlaying = true;
        }

        @Override public synchronized boolean getPlayStatus() { return mPlaying; }
        @Override public synchronized Info getRadioInfo() { return new Info(mBand, mFreq[mBand]); }

        /** To the nearest station beyond the current frequency in direction dir, wrapping round the band. */
        private void seek(int dir) {
            double[] st = mStations[mBand];
            double cur = mFreq[mBand];
            if (st.length == 0) {
                double f = Math.round((cur + dir * STEP[mBand]) * 10) / 10.0;
                mFreq[mBand] = f > MAX[mBand] ? MIN[mBand] : f < MIN[mBand] ? MAX[mBand] : f;
                return;
            }
            double pick = dir > 0 ? st[0] : st[st.length - 1];
            for (int i = 0; i < st.length; i++) {
                double s = dir > 0 ? st[i] : st[st.length - 1 - i];
                if (dir * (s - cur) > 1e-6) { pick = s; break; }
            }
            mFreq[mBand] = pick;
        }
    }
}
