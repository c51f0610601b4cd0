/*
 * Backup agent whose callbacks neither write nor read anything, so a backup holds no data for this
 * app and a restore changes nothing.
 */
package jp.dradania.ht.oswriter;

import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

public class MyBackupAgent extends BackupAgent {
    /**
     * Writes no entities and leaves the new state descriptor empty.
     */
    @Override
    public void onBackup(ParcelFileDescriptor parcelFileDescriptor,
                         BackupDataOutput backupDataOutput,
                         ParcelFileDescriptor parcelFileDescriptor1) throws IOException {
        //何もしない
    }

    /**
     * Reads nothing, whatever app version is passed in.
     */
    @Override
    public void onRestore(BackupDataInput backupDataInput,
                          int i,
                          ParcelFileDescriptor parcelFileDescriptor) throws IOException {
        //何もしない
    }
}
