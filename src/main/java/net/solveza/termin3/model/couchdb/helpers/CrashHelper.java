package net.solveza.termin3.model.couchdb.helpers;

import android.content.Context;
import android.util.Log;

import com.couchbase.lite.internal.database.sqlite.exception.SQLiteDatabaseCorruptException;
import com.crashlytics.android.Crashlytics;

import de.greenrobot.event.EventBus;

import java.io.File;

import net.solveza.termin3.eventbus.DatabaseCorruptionEvent;
import net.solveza.termin3.model.couchdb.CouchDbFacade;
import net.solveza.termin3.model.couchdb.CouchDbManager;
import net.solveza.termin3.utils.LogUtil;

/**
 * Handling of a corrupted local database: report it and start the recovery, which FloatMenuService
 * runs on DatabaseCorruptionEvent (clear the local data, then restart the app so it syncs again).
 */
public class CrashHelper {

    private static final String TAG = LogUtil.calculateTag(CrashHelper.class);

    /**
     * Called from catch blocks on any thread, so it never throws.
     */
    public static void handleSQLDatabaseCorruption(SQLiteDatabaseCorruptException ex) {
        try {
            Log.e(TAG, "Database corruption detected", ex);
            Crashlytics.logException(ex);
            // The event is posted after logging, so the corruption is recorded even if posting
            // fails.
            EventBus.getDefault().post(new DatabaseCorruptionEvent());
        } catch (Exception e) {
            // The exception is swallowed so that the caller's catch block cannot throw again.
            Log.e(TAG, "Can't handle database corruption", e);
        }
    }

    /**
     * Stops replication, forgets the open databases and deletes the local database files. The
     * stored credentials stay, so the next route() creates the databases again and pulls them.
     * The process keeps running.
     */
    public static void clearApplicationUserData(Context context) {
        CouchDbFacade couchDbFacade = CouchDbFacade.getInstance();
        // Replication stops before any file is deleted, so no replicator writes into files being
        // removed. Managers that are null are skipped.
        for (CouchDbManager couchDbManager : new CouchDbManager[]{
                couchDbFacade.couchDbUser, couchDbFacade.couchDbOrg, couchDbFacade.couchDbLocal}) {
            if (couchDbManager != null) {
                couchDbManager.stopReplication();
            }
        }
        couchDbFacade.signOut();
        couchDbFacade.couchDbLocal = null;
        // listFiles returns null when the directory cannot be read; then nothing is deleted.
        File[] files = context.getFilesDir().listFiles();
        if (files != null) {
            for (File file : files) {
                delete(file);
            }
        }
    }

    /**
     * Children are removed first because File.delete fails on a non-empty directory. A failure is
     * only logged, so the remaining files are still tried.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        if (!file.delete()) {
            Log.w(TAG, "Can't delete " + file);
        }
    }
}
