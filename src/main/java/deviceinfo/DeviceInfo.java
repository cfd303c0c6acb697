/*
 * Captures a secure-settings advertising id and the build's device and brand names at
 * construction; AppGlobals.getDeviceInfo builds a new one, and so reads them again, on every call.
 */
package deviceinfo;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

// What the device tells of itself; what it doesn't give stays null.
public final class DeviceInfo {
    public final String adv;
    public final String device;
    public final String brand;

    public DeviceInfo(Context context) {
        this.adv = Settings.Secure.getString(context.getContentResolver(), "advertising_id");
        this.device = Build.DEVICE;
        this.brand = Build.BRAND;
    }
}
