/*
 * Registers a device through DeviceUpdateCommand's inherited setters, passing UUID, name, owner,
 * PIN code and missing state. mURL is assigned after super(), so it replaces any URL the parent
 * set.
 */
package com.talmetro.web.command;

public class DeviceAddCommand extends DeviceUpdateCommand {
    private static final Class CLASS = DeviceAddCommand.class;

    public DeviceAddCommand(String deviceUUID, String deviceName, String ownerUID, String pinCode, int missingState) {
        super();
        mURL = "https://api.service.example/device/update";

        setDeviceName(deviceName);
        setOwnerUID(ownerUID);
        setDeviceUUID(deviceUUID);
        setPinCode(pinCode);
        setMissingState(missingState);

    }
}
