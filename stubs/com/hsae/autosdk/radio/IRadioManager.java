// Stand-in for the head unit's radio AIDL interface (autosdk), which this machine lacks. RadioEngine turns the
// binder of com.hsae.d531mc.radioservice's FmService/AmService into this interface through
// IRadioManager$Stub.asInterface and calls the methods below by reflection. The tuner behind it is Radio.Tuner.
package com.hsae.autosdk.radio;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IRadioManager extends IInterface {

    void play();
    void pause();
    /** Seek up to the next station. */
    void next();
    /** Seek down to the previous station. */
    void prev();
    /** Auto store: search the band and tune to the first station found. */
    void ast();
    /** band Radio.FM (freq in MHz) or Radio.AM (freq in kHz). */
    void playFrequency(int band, double freq);
    boolean getPlayStatus();
    Radio.Info getRadioInfo();

    /** In-process binder, as an AIDL stub: asInterface hands back the local object behind the binder. */
    abstract class Stub extends Binder implements IRadioManager {
        private static final String DESCRIPTOR = "com.hsae.autosdk.radio.IRadioManager";

        public Stub() { attachInterface(this, DESCRIPTOR); }

        public static IRadioManager asInterface(IBinder b) {
            IInterface local = b == null ? null : b.queryLocalInterface(DESCRIPTOR);
            return local instanceof IRadioManager ? (IRadioManager) local : null;
        }

        @Override public IBinder asBinder() { return this; }
    }
}
