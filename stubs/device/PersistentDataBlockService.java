/*
 * Stand-in for the device's persistent data block service, which Util.wipePersistentData reaches
 * through ServiceManager under the name "persistent_data_block". Robolectric hands its calls on
 * to this object; it records the wipe.
 */
package device;

import android.os.IBinder;
import android.os.IInterface;
import android.service.persistentdata.IPersistentDataBlockService;

import org.robolectric.shadows.ShadowServiceManager;

public class PersistentDataBlockService implements IInterface {
    /** How often the block was wiped since the application started. */
    public static int wipes;

    static void register() {
        wipes = 0;
        ShadowServiceManager.addBinderService("persistent_data_block", IPersistentDataBlockService.class, new PersistentDataBlockService());
    }

    public void wipe() {
        wipes++;
    }

    @Override
    public IBinder asBinder() {
        return null;
    }
}
