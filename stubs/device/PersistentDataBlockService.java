/*
 * Stand-in for the device's persistent data block service, which Util.wipePersistentData reaches
 * through ServiceManager under the name "persistent_data_block". Robolectric hands the app this
 * object; it records the wipe.
 */
package device;

import android.service.persistentdata.IPersistentDataBlockService;

import org.robolectric.shadows.ShadowServiceManager;

public class PersistentDataBlockService extends IPersistentDataBlockService.Default {
    /** How often the block was wiped since the application started. */
    public static int wipes;

    static void register() {
        wipes = 0;
        ShadowServiceManager.addBinderService("persistent_data_block", IPersistentDataBlockService.class, new PersistentDataBlockService());
    }

    @Override
    public void wipe() {
        wipes++;
    }
}
