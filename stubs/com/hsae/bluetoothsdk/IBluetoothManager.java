// Stand-in for the head unit's Bluetooth AIDL interface (bluetoothsdk), which this machine lacks. BtEngine binds
// com.hsae.bluetoothservice/.service.BluetoothService (action com.hsae.bluetoothsdk.IBluetoothManager), turns the
// binder into the manager through IBluetoothManager$Stub.asInterface and calls its methods by reflection on the
// returned object. The service behind it is Bluetooth.
package com.hsae.bluetoothsdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IBluetoothManager extends IInterface {

    /** In-process binder, as an AIDL stub: asInterface hands back the local object behind the binder. */
    abstract class Stub extends Binder implements IBluetoothManager {
        private static final String DESCRIPTOR = "com.hsae.bluetoothsdk.IBluetoothManager";

        public Stub() { attachInterface(this, DESCRIPTOR); }

        public static IBluetoothManager asInterface(IBinder b) {
            IInterface local = b == null ? null : b.queryLocalInterface(DESCRIPTOR);
            return local instanceof IBluetoothManager ? (IBluetoothManager) local : null;
        }

        @Override public IBinder asBinder() { return this; }
    }
}
