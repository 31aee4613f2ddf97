// Stand-in for Nokia's UI API backlight control, which no registry serves. It lights no device:
// it prints the light and the level asked for.
package com.nokia.mid.ui;

public final class DeviceControl {

    private DeviceControl() {
    }

    public static void setLights(int light, int level) {
        System.out.println("DeviceControl.setLights light=" + light + " level=" + level);
    }
}
