package com.nordatra.tetrico;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

/**
 * Copia de seguridad de los archivos del juego.
 */
public class BackupT extends BackupAgentHelper {

    @Override
    public void onCreate() {
        // All five files are backed up under the key b_tetrico. They are named by string
        // resources, so the game must read and write them under the same names.
        FileBackupHelper filesHelper = new FileBackupHelper(
                this, getResources().getString(R.string.arch1),
                getResources().getString(R.string.arch0),
                getResources().getString(R.string.arch2),
                getResources().getString(R.string.arch3),
                getResources().getString(R.string.arch4));
        // Obtener instancia de ayudante y añadirlo.
        addHelper("b_tetrico", filesHelper);
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState,
                         BackupDataOutput data,
                         ParcelFileDescriptor newState) throws IOException {
        // Holding CloudSyncHelper.lockHead keeps backup and restore from overlapping any file
        // access that synchronizes on the same lock.
        synchronized (CloudSyncHelper.lockHead) {
            super.onBackup(oldState, data, newState);
        }
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode,
                          ParcelFileDescriptor newState) throws IOException {
        synchronized (CloudSyncHelper.lockHead) {
            super.onRestore(data, appVersionCode, newState);
        }
    }
}
