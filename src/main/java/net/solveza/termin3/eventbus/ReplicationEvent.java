/*
 * Describes one replication progress update for a database and direction. Each setter returns the
 * same event, so an event can be built in one chained expression, and getSyncProgress turns the
 * two counters into a percentage.
 */
package net.solveza.termin3.eventbus;

import com.couchbase.lite.replicator.Replication;

import net.solveza.termin3.common.Enums;

/**
 * Triggered while replication is under process
 */
public class ReplicationEvent {

    public Enums.DatabaseType databaseType;

    public Enums.ReplicationDirection direction;

    public Replication.ReplicationStatus replicationStatus;

    /**
     * Stays null unless setError is called.
     */
    public Throwable error;

    public int syncTotal;

    /**
     * Number of documents processed so far, compared with syncTotal.
     */
    public int syncCurrent;

    /**
     * Sets database type
     */
    public ReplicationEvent setDatabaseType(Enums.DatabaseType databaseType) {
        this.databaseType = databaseType;
        return this;
    }

    /**
     * Sets direction
     */
    public ReplicationEvent setDirection(Enums.ReplicationDirection direction) {
        this.direction = direction;
        return this;
    }

    /**
     * Sets replication status
     */
    public ReplicationEvent setReplicationStatus(Replication.ReplicationStatus replicationStatus) {
        this.replicationStatus = replicationStatus;
        return this;
    }

    /**
     * Sets replication error
     */
    public ReplicationEvent setError(Throwable error) {
        this.error = error;
        return this;
    }

    /**
     * Sets replication total
     */
    public ReplicationEvent setSyncTotal(int syncTotal) {
        this.syncTotal = syncTotal;
        return this;
    }

    /**
     * Sets current document in replication volume.
     */
    public ReplicationEvent setSyncCurrent(int syncCurrent) {
        this.syncCurrent = syncCurrent;
        return this;
    }

    /**
     * Gets sync progress
     */
    public float getSyncProgress() {
        // Integer division truncates before the float conversion: syncCurrent 3 of syncTotal 8
        // gives 300 / 8 = 37, and syncTotal 0 reports 100 so an empty replication shows as
        // complete.
        return syncTotal > 0 ? (syncCurrent * 100 / syncTotal) : 100;
    }

}
