// A stand-in for the Nokia UI API's DeviceControl, a device API that no registry serves. The
// emulated phone has no backlight, so there is nothing to switch.
package com.nokia.mid.ui;

public class DeviceControl {
        public static void setLights(int num, int level) {
        }
}
