package jp.dradania.ht.oswriter;

import android.app.IntentService;

/**
 * Base of the app's services. The framework's IntentService does the work: each start request is
 * handed to onHandleIntent on a worker thread, one at a time, and the service stops itself when
 * none is left.
 */
public abstract class LocalIntentService extends IntentService {
    public LocalIntentService(String name) {
        super(name);
    }
}
