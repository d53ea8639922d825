/*
 * Opens or creates a Couchbase Lite database on the device and, for any type other than LOCAL,
 * keeps it in continuous two-way replication with a remote CouchDB whose URL carries the user's
 * credentials. The constructor runs the sequence: look for an existing database, create one if
 * missing, then attach a change listener and build the pull and push replications. Replication
 * callbacks go through checkReplication, which tracks pull progress in syncCurrent and syncTotal
 * and posts ReplicationEvents on the default EventBus. Initialization is reached once the database
 * holds documents, the facade returns the organization or user, and no pull batch is in progress;
 * an initialized event is then posted. External database changes are also scanned for new licences
 * and confirmed termins.
 */
package net.solveza.termin3.model.couchdb;

import android.content.Context;
import android.util.Log;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.DocumentChange;
import com.couchbase.lite.Manager;
import com.couchbase.lite.android.AndroidContext;
import com.couchbase.lite.internal.database.sqlite.exception.SQLiteDatabaseCorruptException;
import com.couchbase.lite.replicator.Replication;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import net.solveza.termin3.Termin3Application;
import net.solveza.termin3.common.Enums;
import net.solveza.termin3.eventbus.NewLicenceEvent;
import net.solveza.termin3.eventbus.NewTerminConfirmedEvent;
import net.solveza.termin3.eventbus.OrgDbInitializedEvent;
import net.solveza.termin3.eventbus.ReplicationEvent;
import net.solveza.termin3.eventbus.UserDbInitializedEvent;
import net.solveza.termin3.model.couchdb.entities.LicenceRefEntity;
import net.solveza.termin3.model.couchdb.entities.TerminEntity;
import net.solveza.termin3.model.couchdb.helpers.CrashHelper;
import net.solveza.termin3.utils.LogUtil;

public class CouchDbManager {

    private static final String TAG = LogUtil.calculateTag(CouchDbManager.class);
    /**
     * Decides whether LogUtil.log writes the revision and termin event messages in
     * checkIfNewTerminConfirmed.
     */
    private static final boolean debug = Termin3Application.isClassInDebugMode(CouchDbManager.class);

    /**
     * Default scheme for the remote URL, used unless the system property termin3.sync.protocol is
     * set.
     */
    private static final String protocol = "https";

    // protocol, user, url-encoded password, host, database name
    private static final String URL_FORMAT = "%s://%s:%s@%s/%s/";

    /**
     * Created lazily by createManagerIfNeeded and left null if creation throws IOException.
     */
    private Manager manager;

    /**
     * Filled by databaseExists or initDatabase; stays null when no database could be opened or
     * created, and setupDatabase then skips the listener and replications.
     */
    private Database database;

    private Context ctx;

    private Replication replicationPull;
    private Replication replicationPush;
    private Replication replicationPushToLocal;

    /**
     * Last status posted for each direction, compared with the current one in checkReplication so
     * an unchanged status is not posted again.
     */
    private Replication.ReplicationStatus replicationStatusPush;
    private Replication.ReplicationStatus replicationStatusPull;

    /**
     * Completed and total change counts of the current pull batch, taken from pull events and
     * reset to zero when the pull is neither idle nor active.
     */
    private int syncCurrent;
    private int syncTotal;

    private String user;
    private String pass;
    private String databaseName;

    private Enums.DatabaseType databaseType;

    /**
     * Set to true by checkIfInitializationDone and never set back to false in this class.
     */
    private boolean initialized;
    /**
     * True while a pull batch has not completed all its changes; it blocks initialization.
     */
    private boolean syncInProgress;


    /**
     * databaseExists stores any existing database in the field as a side effect, so initDatabase
     * runs only to create a missing one, and setupDatabase must come last because it needs that
     * field.
     */
    public CouchDbManager(Context ctx, String user, String pass, String databaseName, Enums.DatabaseType databaseType) {
        this.user = user;
        this.pass = pass;
        this.databaseName = databaseName;
        this.ctx = ctx;
        this.databaseType = databaseType;

        if(!databaseExists())
            initDatabase();

        setupDatabase();
    }

    public String getDatabaseName() {
        return databaseName;
    }

    /**
     * The password is URL-encoded because it sits in the user-info part of the URL; for example
     * "a@b" becomes "a%40b", so the '@' does not end the user-info early. If encoding fails the
     * raw password is used.
     */
    private String getRemoteCouchDbUrl() {
        String urlEncodedPass = pass;
        try {
            urlEncodedPass = URLEncoder.encode(pass, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }

        return String.format(URL_FORMAT, System.getProperty("termin3.sync.protocol", protocol),
                user, urlEncodedPass, System.getProperty("termin3.sync.host", "sync.example/couchdb"), databaseName);
    }

    /**
     * Only the first successful call creates the manager; after a failure the field stays null and
     * the next call tries again.
     */
    private void createManagerIfNeeded() {
        if (manager == null) {
            try {
                manager = new Manager(new AndroidContext(ctx), Manager.DEFAULT_OPTIONS);
                Log.d(TAG, "Manager created");
            } catch (IOException e) {
                Log.e(TAG, "Cannot create manager object");
            }
        }
    }

    /**
     * Returns true only when getExistingDatabase yields a database, which is also stored in the
     * field. A null name returns false without creating the manager; corruption goes to
     * CrashHelper and lookup errors are reported, and both give false.
     */
    public boolean databaseExists() {
        boolean result = false;

        if(databaseName != null) {
            createManagerIfNeeded();

            try {
                database = manager.getExistingDatabase(databaseName);

                if (database != null) {
                    Log.d(TAG, "Database found");
                    result = true;
                }
            } catch (SQLiteDatabaseCorruptException ex) {
                CrashHelper.handleSQLDatabaseCorruption(ex);
            }
            catch (CouchbaseLiteException e) {
                Log.e(TAG, "Couldn't find database");
                LogUtil.reportToDevelopers(e);
            }
        }

        return result;
    }

    /**
     * Returns the stored database if present, otherwise repeats the lookup and, if nothing is
     * found, creates the database with getDatabase. The result is null for an invalid name, a
     * CouchbaseLiteException, or corruption during creation.
     */
    public Database initDatabase() {
        Database result = null;

        if(database != null) {
            Log.d(TAG, "Database found");
            result = database;
        }
        else {
            createManagerIfNeeded();
            try {
                database = manager.getExistingDatabase(databaseName);

                if (database != null) {
                    Log.d(TAG, "Database found");
                    return database;
                }

            } catch (SQLiteDatabaseCorruptException ex) {
                CrashHelper.handleSQLDatabaseCorruption(ex);
            } catch (CouchbaseLiteException e) {
                Log.e(TAG, "Couldn't find database");
                LogUtil.reportToDevelopers(e);
            }

            // The name is checked before getDatabase, so a name the manager rejects is only logged
            // and null is returned.
            if (!Manager.isValidDatabaseName(databaseName)) {
                Log.e(TAG, "Bad database name");
            } else {
                try {
                    database = manager.getDatabase(databaseName);
                    Log.d(TAG, "Database created");
                } catch (SQLiteDatabaseCorruptException ex) {
                    CrashHelper.handleSQLDatabaseCorruption(ex);
                } catch (CouchbaseLiteException e) {
                    Log.e(TAG, "Cannot get database");
                    LogUtil.reportToDevelopers(e);
                    return result;
                }

                result = database;
            }
        }

        return result;
    }

    /**
     * The change listener reacts only to external changes, which are the ones written by
     * replication, and only after initialization. A database that could not be opened or created
     * gets neither.
     */
    private void setupDatabase() {
        try {
            if (database != null && !Enums.DatabaseType.LOCAL.equals(databaseType)) {
                database.addChangeListener(new Database.ChangeListener() {
                    @Override
                    public void changed(Database.ChangeEvent event) {
                        // Start time for the log line that reports how long the listener took.
                        long time = System.currentTimeMillis();

                        if(isInitialized() && event.isExternal()) {
                            checkIfInitializationDone();
                            checkIfLicenceArrived(event);
                            checkIfNewTerminConfirmed(event);
                        }


                        Log.d(TAG, String.format("Database change listener: %dms", System.currentTimeMillis() - time));
                    }
                });

                // Both replications are built but not started; if the existing local data already
                // satisfies initialization, replication is not started here and a caller must use
                // startReplication.
                setupReplicationPull();
                setupReplicationPush();

                checkIfInitializationDone();

                if (!isInitialized())
                    startReplication();
            }
        } catch (SQLiteDatabaseCorruptException ex) {
            CrashHelper.handleSQLDatabaseCorruption(ex);
        }
    }

    /**
     * Builds a continuous pull from the remote URL whose events go to checkReplication as PULL; it
     * is not started here. Any exception while building is logged and reported, and the field then
     * keeps its previous value.
     */
    public void setupReplicationPull() {
        if(database == null) {
            Log.e(TAG, "Cannot setup replication since local database is not initialized");
            replicationPull = null;
        }

        try {
            URL url = new URL(getRemoteCouchDbUrl());

            replicationPull = database.createPullReplication(url);
            replicationPull.setContinuous(true);
            replicationPull.addChangeListener(new Replication.ChangeListener() {
                @Override
                public void changed(Replication.ChangeEvent event) {
                    checkReplication(event, Enums.ReplicationDirection.PULL);
                }
            });

            // logged without the credentials embedded in the URL
            Log.d(TAG, String.format("Replication setup with %s is success",
                    url.getProtocol() + "://" + url.getHost() + url.getPath()));
        }
        catch (Exception e) {
            Log.e(TAG, "Cannot setup replication", e);
            LogUtil.reportToDevelopers(e);
        }
    }

    /**
     * Pushes only the documents accepted by the named filter to the listener's URL and, unlike the
     * remote replications, starts at once. A null URL throws an IllegalArgumentException that the
     * catch below logs and reports.
     */
    public void setupFilteredReplicationPushToLocal(CouchDbListener listener, String filter) {
        if(database == null) {
            Log.e(TAG, "Cannot setup local replication since database is not initialized");
            replicationPushToLocal = null;
        }

        try {
            if(listener.getURL() == null)
                throw new IllegalArgumentException("replication url is null");

            replicationPushToLocal = database.createPushReplication(listener.getURL());
            replicationPushToLocal.setFilter(filter);
            replicationPushToLocal.setContinuous(true);
            replicationPushToLocal.addChangeListener(new Replication.ChangeListener() {
                @Override
                public void changed(Replication.ChangeEvent event) {
                    Log.d(TAG, String.format("Local replication ChangeEvent %s", event.toString()));
                }
            });

            replicationPushToLocal.start();

            Log.d(TAG, String.format("Filtered local replication setup with %s is success", listener.getURL()));
        }
        catch (Exception e) {
            Log.e(TAG, "Cannot setup local replication", e);
            LogUtil.reportToDevelopers(e);
        }
    }

    /**
     * Same as setupReplicationPull but for the push direction, with its events reported to
     * checkReplication as PUSH.
     */
    public void setupReplicationPush() {
        if(database == null) {
            Log.e(TAG, "Cannot setup replication since local database is not initialized");
            replicationPush = null;
        }

        try {
            URL url = new URL(getRemoteCouchDbUrl());

            replicationPush = database.createPushReplication(url);
            replicationPush.setContinuous(true);
            replicationPush.addChangeListener(new Replication.ChangeListener() {
                @Override
                public void changed(Replication.ChangeEvent event) {
                    checkReplication(event, Enums.ReplicationDirection.PUSH);
                }
            });

            // logged without the credentials embedded in the URL
            Log.d(TAG, String.format("Replication setup with %s is success",
                    url.getProtocol() + "://" + url.getHost() + url.getPath()));
        }
        catch (Exception e) {
            Log.e(TAG, "Cannot setup replication", e);
            LogUtil.reportToDevelopers(e);
        }
    }

    /**
     * Each replication is started only if it exists and is not running, so a repeated call does
     * not restart a running one.
     */
    public void startReplication() {
        if (replicationPull != null && !replicationPull.isRunning()) {
            replicationPull.start();
            Log.d(TAG, "Pull replication started!");
        }

        if (replicationPush != null && !replicationPush.isRunning()) {
            replicationPush.start();
            Log.d(TAG, "Push replication started!");
        }
    }

    /**
     * Each replication is stopped only if it exists and is running.
     */
    public void stopReplication() {
        if (replicationPull != null && replicationPull.isRunning()) {
            replicationPull.stop();
            Log.d(TAG, "Pull replication stopped!");
        }

        if (replicationPush != null && replicationPush.isRunning()) {
            replicationPush.stop();
            Log.d(TAG, "Push replication stopped!");
        }
    }

    /**
     * Synchronized so that calls from the pull and push listeners, which both update the counters
     * and the last-status fields, do not interleave.
     */
    private synchronized void checkReplication(Replication.ChangeEvent event, Enums.ReplicationDirection direction) {
        boolean error = false;
        boolean statusChanged = false;

        // The pull status drives the progress bookkeeping for both directions; a push event only
        // reaches the posting switch below.
        Replication.ReplicationStatus repPullStatusCurrent = replicationPull.getStatus();

        // When idle, a pull event with 40 changes and 40 completed clears syncInProgress and
        // retries initialization; with 35 completed the sync stays in progress.
        if(repPullStatusCurrent.equals(Replication.ReplicationStatus.REPLICATION_IDLE)) {

            if(event != null && direction == Enums.ReplicationDirection.PULL && event.getChangeCount() > 0) {
                syncTotal = event.getChangeCount();
                syncCurrent = event.getCompletedChangeCount();

                setSyncInProgress(syncTotal != syncCurrent);

                if(!isSyncInProgress())
                    checkIfInitializationDone();

                Log.d(TAG, String.format("SYNC CURRENT = %d", syncCurrent));
                Log.d(TAG, String.format("SYNC TOTAL = %d", syncTotal));
            }
        }
        else if(repPullStatusCurrent.equals(Replication.ReplicationStatus.REPLICATION_ACTIVE)) {
            // While active, the counters follow the event and the sync is marked in progress
            // whatever the counts are.
            if (event != null && direction == Enums.ReplicationDirection.PULL && event.getChangeCount() > 0) {
                syncTotal = event.getChangeCount();
                syncCurrent = event.getCompletedChangeCount();
                setSyncInProgress(true);

                Log.d(TAG, String.format("SYNC %d/%d", syncCurrent, syncTotal));
            }
        }
        else {
            // Any other pull status, such as offline or stopped, resets the progress to 0 of 0.
            syncCurrent = 0;
            syncTotal = 0;
            setSyncInProgress(false);

            Log.d(TAG, "SYNC RESET");
        }

        // Posting is considered only when the pull is offline, stopped or active, or the event
        // carries an error; an idle pull without an error posts nothing for either direction.
        if ((repPullStatusCurrent == Replication.ReplicationStatus.REPLICATION_OFFLINE) ||
            (repPullStatusCurrent == Replication.ReplicationStatus.REPLICATION_STOPPED) ||
            (repPullStatusCurrent == Replication.ReplicationStatus.REPLICATION_ACTIVE) ||
            (event != null && event.getError() != null)) {

            switch(direction) {
                case PULL:
                    // A pull event is posted when its status changed, when it has an error, or
                    // while a sync is in progress, so every active progress step sends the updated
                    // counts. The status is cached before posting.
                    statusChanged = (replicationStatusPull == repPullStatusCurrent) ? false : true;
                    error = (event != null && event.getError() != null) ? true : false;

                    if (!statusChanged && !error && !isSyncInProgress())
                        break;

                    replicationStatusPull = repPullStatusCurrent;
                    EventBus.getDefault().post(new ReplicationEvent().setDatabaseType(databaseType).setDirection(direction)
                            .setReplicationStatus(repPullStatusCurrent)
                            .setError((event != null) ? event.getError() : null)
                            .setSyncTotal(syncTotal).setSyncCurrent(syncCurrent));

                    break;

                case PUSH:
                    // Push compares the push replication's own status, but it is reached only when
                    // the pull status checked above allows it. It posts on a change or an error
                    // and carries the pull counters.
                    statusChanged = (replicationStatusPush == replicationPush.getStatus()) ? false : true;
                    error = (event != null && event.getError() != null) ? true : false;

                    if (!statusChanged && !error)
                        break;

                    replicationStatusPush = replicationPush.getStatus();

                    EventBus.getDefault().post(new ReplicationEvent().setDatabaseType(databaseType).setDirection(direction)
                            .setReplicationStatus(replicationPush.getStatus())
                            .setError((event != null) ? event.getError() : null)
                            .setSyncTotal(syncTotal).setSyncCurrent(syncCurrent));

                    break;

            }
        }
    }

    /**
     * Once initialized, later calls do nothing. ORG needs the organization and USER needs the user
     * from the facade, plus documents in the database and no pull in progress; any other type
     * never becomes initialized.
     */
    public void checkIfInitializationDone() {
        Log.d(TAG, "checkIfInitializationDone");

        if( !isInitialized() && database != null && database.getDocumentCount() > 0) {
            switch (databaseType) {
                case ORG: {
                    if(CouchDbFacade.getInstance().getOrganization() != null && !isSyncInProgress()) {
                        setInitialized(true);
                        EventBus.getDefault().post(new OrgDbInitializedEvent());
                    }

                    break;
                }

                case USER: {
                    if(CouchDbFacade.getInstance().getUser() != null && !isSyncInProgress()) {
                        setInitialized(true);
                        EventBus.getDefault().post(new UserDbInitializedEvent());
                    }

                    break;
                }

                default:
                    break;
            }
        }
    }

    private void checkIfLicenceArrived(Database.ChangeEvent event) {
        // External changes are the ones written by replication rather than by this app.
        if(event.isExternal()) {
            List<DocumentChange> changes = event.getChanges();

            for(DocumentChange change : changes) {
                // Generation 1 is a document's first revision, so only newly created documents are
                // checked, and an event is posted only when the facade returns a licence for that
                // id.
                if( change.getAddedRevision().getGeneration() == 1) {
                    LicenceRefEntity licence = CouchDbFacade.getInstance().getLicenceById(change.getDocumentId());

                    if(licence != null) {
                        EventBus.getDefault().post(new NewLicenceEvent(licence));
                        Log.d(TAG, "NewLicenceEvent");
                    }
                }
            }
        }
    }

    private void checkIfNewTerminConfirmed(Database.ChangeEvent event) {
        if(event.isExternal()) {
            List<DocumentChange> changes = event.getChanges();

            for (DocumentChange change : changes) {
                // Every revision has a generation of at least 1, so both created and updated
                // documents are checked here.
                if (change.getAddedRevision().getGeneration() >= 1) {

                    LogUtil.log(debug, TAG, "Document revision (for new or changed document): " + change.getAddedRevision().getGeneration());

                    TerminEntity termin = CouchDbFacade.getInstance().getTerminById(change.getDocumentId());
                    // The event is posted whenever the termin's status is "confirmed", so a later
                    // update to an already confirmed termin posts it again.
                    if (termin != null && termin.getStatus().equals("confirmed")) {
                        EventBus.getDefault().post(new NewTerminConfirmedEvent(termin));
                        LogUtil.log(debug, TAG, "EVENT: NewTerminConfirmedEvent");
                    }
                }
            }
        }
    }

    public Replication getReplicationPush() {
        return replicationPush;
    }

    public Replication getReplicationPull() {
        return replicationPull;
    }

    public Database getDatabase() {
        return database;
    }

    /**
     * Each read and write of the flags below is logged at debug level to trace the initialization
     * and sync states.
     */
    public boolean isInitialized() {
        Log.d(TAG, String.format("initialized[r] = %s", initialized));
        return initialized;
    }

    private void setInitialized(boolean initialized) {
        this.initialized = initialized;
        Log.d(TAG, String.format("initialized[w] = %s", initialized));
    }

    private boolean isSyncInProgress() {
        Log.d(TAG, String.format("syncInProgress[r] = %s", syncInProgress));
        return syncInProgress;
    }

    private void setSyncInProgress(boolean syncInProgress) {
        this.syncInProgress = syncInProgress;
        Log.d(TAG, String.format("syncInProgress[w] = %s", syncInProgress));
    }

    public Manager getManager() {
        return manager;
    }
}
