/*
 * Checks that the backup agent's onBackup waits on CloudSyncHelper.lockHead before doing its work.
 * The test thread takes that lock, starts onBackup on a second thread and polls until that thread
 * is BLOCKED. It then lets go of the lock and expects the backup to finish within five seconds.
 */
package com.nordatra.tetrico;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class BackupTTest {

    /**
     * Creates the file if it is missing and opens it for both reading and writing.
     */
    private static ParcelFileDescriptor open(File file) throws IOException {
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE);
    }

    @Test
    public void backupWaitsForTheSaveFilesLock() throws Exception {
        BackupT agent = Robolectric.buildBackupAgent(BackupT.class).create().get();
        BackupDataOutput data = new BackupDataOutput(open(new File(agent.getCacheDir(), "data")).getFileDescriptor());
        ParcelFileDescriptor state = open(new File(agent.getCacheDir(), "state"));
        Thread backup = new Thread(() -> {
            try {
                // Null is passed as the old state, and the state file as the new state.
                agent.onBackup(null, data, state);
            } catch (IOException e) {
                // A Runnable cannot throw the checked IOException, so it is wrapped.
                throw new IllegalStateException(e);
            }
        });
        synchronized (CloudSyncHelper.lockHead) {
            backup.start();
            // BLOCKED means the thread is waiting to enter a monitor, here the lockHead this
            // thread holds. A backup that never reaches the lock runs on instead, and the
            // five-second deadline then fails the test.
            for (long end = System.currentTimeMillis() + 5000; backup.getState() != Thread.State.BLOCKED; Thread.sleep(5)) {
                assertTrue("the backup did not wait for the lock", System.currentTimeMillis() < end);
            }
        }
        // Leaving the synchronized block above lets the backup through; it must then end within
        // five seconds.
        backup.join(5000);
        assertFalse(backup.isAlive());
    }
}
