/*
 * Builds a verification key, writes it to the Guardian verify-and-permission characteristic and
 * reads back the user's permission level. One constructor takes a ready key; the other takes a PIN
 * and a decimal account number, which executeCommand joins into a key before writing.
 * setCommandResult parses the reply as a decimal number that getUserPrimission returns.
 */
package com.talmetro.bt.command.guardian;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.talmetro.bt.command.BTCommand;
import com.talmetro.tools.TalmetroDefine;
import com.talmetro.tools.LOG;

public class VerifyAndPermissionCommand extends BTCommand {
    private static final int KEY_MAX_LENGTH = 20;
    private static final int ACCOUNT_MAX_LENGTH = 16;
    private static final Class TAG = VerifyAndPermissionCommand.class;
    /**
     * Stays 0 until a reply parses; the reply is read as decimal, so "3" gives 3.
     */
    protected int mUserPermission;
    private String mKey;
    private String mPinCode;
    private String mAccount;

    public VerifyAndPermissionCommand(String key) {
        super();
        mCommandType = BTCommand.COMMAND_TYPE_WRITE_AND_READ;
        mKey = key;
    }

    public VerifyAndPermissionCommand(String pinCode, String account) {
        super();
        mCommandType = BTCommand.COMMAND_TYPE_WRITE_AND_READ;
        mPinCode = pinCode;
        mAccount = account;
        // A null key tells executeCommand to build the key from the PIN and the account.
        mKey = null;
    }

    @Override
    public void executeCommand() {
        if (mKey == null) {
            //账户以16进制表示
            mKey = mPinCode;
            // Account "255" becomes "ff", so PIN "1234" yields the key "1234ff".
            String hexAccount = Long.toHexString(Long.parseLong(mAccount));
            if (hexAccount.length() > ACCOUNT_MAX_LENGTH) {
                hexAccount = hexAccount.substring(0, ACCOUNT_MAX_LENGTH);
            }
            mKey = mKey + hexAccount;
        }
        // The cap applies to keys from both constructors: an 8-character PIN plus 16 hex digits
        // gives 24 characters, cut to the first 20. Because mKey keeps the built key, a second
        // executeCommand reuses it and skips the build.
        if (mKey.length() > KEY_MAX_LENGTH) {
            mKey = mKey.substring(0, KEY_MAX_LENGTH);
        }
        LOG.d(TAG, "write verifyPermissionCommand key length =" + mKey.length());
        BluetoothGattCharacteristic characteristic = getCharacteristic(TalmetroDefine.GuardianDefine.GuardianUUID.SERVICE_UUID,
                TalmetroDefine.GuardianDefine.GuardianUUID.VERY_AND_PERMISSON_UUID);
        if (characteristic != null) {
            characteristic.setValue(mKey.getBytes());
            mDeviceHandler.writeCharacteristic(characteristic, this);
        } else {
            if (!isCommandExecuteDone()) {
                executeCommandDone(null, null, BTCommand.COMMAND_RESULT_FAIL_BT_UNKNOWN);
            }
        }
    }

    @Override
    protected boolean setCommandResult(BluetoothGatt gatt,
                                       BluetoothGattCharacteristic characteristic, int status) {
        boolean result = false;
        try {
            mUserPermission = Integer.valueOf(characteristic.getStringValue(0));
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public int getUserPrimission() {
        return mUserPermission;
    }
}
