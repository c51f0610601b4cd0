/*
 * Stand-in for the phone's system side: the application that Robolectric starts for every test and
 * for the README's start (robolectric.properties) first registers the device services that the
 * app reaches through ServiceManager and the media store, on a device whose recovery has been asked
 * nothing yet.
 */
package device;

import android.app.Application;

public class DeviceApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ShadowRecoverySystem.reset();
        PersistentDataBlockService.register();
        MediaStoreProvider.register();
    }
}
