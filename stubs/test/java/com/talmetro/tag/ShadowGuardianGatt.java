// Stand-in for the Guardian tag's side of a GATT write: a Robolectric shadow of BluetoothGatt that
// lets the GuardianTag owning a written characteristic apply the write (verify, reset) before the
// base shadow answers with onCharacteristicWrite.
package com.talmetro.tag;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class ShadowGuardianGatt extends ShadowBluetoothGatt {
    @Implementation(minSdk = Build.VERSION_CODES.O)
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        GuardianTag tag = GuardianTag.of(characteristic);
        // Android sends this write to the remote device; here the owning GuardianTag applies it at
        // once, inside the call.
        if (tag != null) tag.onWrite(characteristic);
        return super.writeCharacteristic(characteristic);
    }
}
