/*
 * Stand-in for the phone's system side: the application that Robolectric starts for every test and
 * for the README's start (robolectric.properties) first registers the device services that the
 * app reaches through ServiceManager.
 */
package device;

import android.app.Application;

public class DeviceApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        PersistentDataBlockService.register();
    }
}
