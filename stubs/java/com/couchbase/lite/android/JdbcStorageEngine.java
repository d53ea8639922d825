// Stand-in for the SQLite storage engine of Couchbase Lite's Android module, whose native library
// loads on Android only: the same calls run on sqlite-jdbc, one connection per database file.
// One lock per engine; a transaction keeps it from begin to its outermost end, as on Android.
package com.couchbase.lite.android;

import com.couchbase.lite.internal.database.ContentValues;
import com.couchbase.lite.internal.database.sqlite.exception.SQLiteDatabaseCorruptException;
import com.couchbase.lite.storage.Cursor;
import com.couchbase.lite.storage.SQLException;
import com.couchbase.lite.storage.SQLiteStorageEngine;
import com.couchbase.lite.support.security.SymmetricKey;

import org.sqlite.SQLiteConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

class JdbcStorageEngine implements SQLiteStorageEngine {

    private static final String[] CONFLICT = {"", " OR ROLLBACK", " OR ABORT", " OR FAIL", " OR IGNORE", " OR REPLACE"};

    private final ReentrantLock lock = new ReentrantLock();
    // one entry per open transaction level: {marked successful, a nested level failed}
    private final Deque<boolean[]> transactions = new ArrayDeque<>();
    private Connection conn;

    @Override
    public boolean open(String path, SymmetricKey encryptionKey) throws SQLException {
        if (encryptionKey != null)
            throw new SQLException(SQLException.SQLITE_ENCRYPTION_NOTAVAILABLE, "encryption is not available");
        lock.lock();
        try {
            SQLiteConfig config = new SQLiteConfig();
            config.setJournalMode(SQLiteConfig.JournalMode.WAL);
            config.setBusyTimeout(10000);
            conn = config.createConnection("jdbc:sqlite:" + path);
            // before any schema statement names them
            Collations.register(conn);
            return true;
        } catch (java.sql.SQLException e) {
            throw wrap(e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public int getVersion() {
        Cursor c = rawQuery("PRAGMA user_version", null);
        return c.moveToNext() ? c.getInt(0) : 0;
    }

    @Override
    public void setVersion(int version) {
        execSQL("PRAGMA user_version = " + version);
    }

    @Override
    public boolean isOpen() {
        return conn != null;
    }

    @Override
    public void beginTransaction() {
        lock.lock();
        try {
            // This sends BEGIN IMMEDIATE, where Android's beginTransaction sends BEGIN EXCLUSIVE.
            // Under WAL both take the write lock at once and still let readers go on.
            if (transactions.isEmpty())
                execSQL("BEGIN IMMEDIATE");
        } catch (RuntimeException e) {
            lock.unlock();
            throw e;
        }
        transactions.push(new boolean[2]);
    }

    @Override
    public void endTransaction() {
        try {
            boolean[] level = transactions.pop();
            boolean ok = level[0] && !level[1];
            if (transactions.isEmpty())
                execSQL(ok ? "COMMIT" : "ROLLBACK");
            else if (!ok)
                transactions.peek()[1] = true;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void setTransactionSuccessful() {
        // Outside a transaction this throws NullPointerException, and a repeated call is accepted.
        // Android throws IllegalStateException in both cases.
        transactions.peek()[0] = true;
    }

    /** Through sqlite3_exec: takes several statements and the store's ";ROLLBACK TO ..." as sent. */
    @Override
    public void execSQL(String sql) throws SQLException {
        lock.lock();
        try (Statement st = conn.createStatement()) {
            st.executeUpdate(sql);
        } catch (java.sql.SQLException e) {
            throw wrap(e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void execSQL(String sql, Object[] bindArgs) throws SQLException {
        run(sql, bindArgs);
    }

    /** Arguments bind as text, as on Android; the whole result is read before the lock is let go. */
    @Override
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        lock.lock();
        try (PreparedStatement st = conn.prepareStatement(sql)) {
            for (int i = 0; selectionArgs != null && i < selectionArgs.length; i++)
                st.setString(i + 1, selectionArgs[i]);
            List<Object[]> rows = new ArrayList<>();
            try (ResultSet rs = st.executeQuery()) {
                int columns = -1;
                while (rs.next()) {
                    if (columns < 0)
                        columns = rs.getMetaData().getColumnCount();
                    Object[] row = new Object[columns];
                    for (int i = 0; i < columns; i++)
                        row[i] = rs.getObject(i + 1);
                    rows.add(row);
                }
            }
            return new RowCursor(rows);
        } catch (java.sql.SQLException e) {
            throw wrap(e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public long insert(String table, String nullColumnHack, ContentValues values) {
        try {
            return insertWithOnConflict(table, nullColumnHack, values, CONFLICT_NONE);
        } catch (SQLException e) {
            return -1;
        }
    }

    @Override
    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) throws SQLException {
        return insertWithOnConflict(table, nullColumnHack, values, CONFLICT_NONE);
    }

    /** Returns the new row id, or -1 when no row was written (an ignored conflict). */
    @Override
    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        StringBuilder sql = new StringBuilder("INSERT").append(CONFLICT[conflictAlgorithm]).append(" INTO ").append(table);
        List<Object> args = new ArrayList<>();
        if (values.size() == 0) {
            sql.append(" (").append(nullColumnHack).append(") VALUES (NULL)");
        } else {
            StringBuilder marks = new StringBuilder();
            for (Map.Entry<String, Object> e : values.valueSet()) {
                sql.append(args.isEmpty() ? " (" : ",").append(e.getKey());
                marks.append(args.isEmpty() ? "?" : ",?");
                args.add(e.getValue());
            }
            sql.append(") VALUES (").append(marks).append(')');
        }
        lock.lock();
        try {
            if (run(sql.toString(), args.toArray()) == 0)
                return -1;
            Cursor c = rawQuery("SELECT last_insert_rowid()", null);
            c.moveToNext();
            return c.getLong(0);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        // Empty values build an UPDATE with no columns, which fails as an SQLite syntax error.
        // Android's update rejects empty values with IllegalArgumentException first.
        StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET ");
        List<Object> args = new ArrayList<>();
        for (Map.Entry<String, Object> e : values.valueSet()) {
            sql.append(args.isEmpty() ? "" : ",").append(e.getKey()).append("=?");
            args.add(e.getValue());
        }
        return run(where(sql, whereClause, whereArgs, args), args.toArray());
    }

    @Override
    public int delete(String table, String whereClause, String[] whereArgs) {
        List<Object> args = new ArrayList<>();
        return run(where(new StringBuilder("DELETE FROM ").append(table), whereClause, whereArgs, args), args.toArray());
    }

    @Override
    public void close() {
        lock.lock();
        try {
            if (conn != null)
                conn.close();
            conn = null;
        } catch (java.sql.SQLException e) {
            throw wrap(e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean supportEncryption() {
        return false;
    }

    @Override
    public byte[] derivePBKDF2SHA256Key(String password, byte[] salt, int rounds) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, rounds, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (Exception e) {
            return null;
        }
    }

    private static String where(StringBuilder sql, String whereClause, String[] whereArgs, List<Object> args) {
        if (whereClause != null && !whereClause.isEmpty())
            sql.append(" WHERE ").append(whereClause);
        if (whereArgs != null)
            for (String a : whereArgs)
                args.add(a);
        return sql.toString();
    }

    private int run(String sql, Object[] args) {
        lock.lock();
        try (PreparedStatement st = conn.prepareStatement(sql)) {
            for (int i = 0; args != null && i < args.length; i++) {
                Object v = args[i];
                if (v == null)
                    st.setNull(i + 1, Types.NULL);
                else if (v instanceof byte[])
                    st.setBytes(i + 1, (byte[]) v);
                else if (v instanceof Boolean)
                    st.setLong(i + 1, (Boolean) v ? 1 : 0);
                else if (v instanceof Float || v instanceof Double)
                    st.setDouble(i + 1, ((Number) v).doubleValue());
                else if (v instanceof Number)
                    st.setLong(i + 1, ((Number) v).longValue());
                else
                    st.setString(i + 1, v.toString());
            }
            return st.executeUpdate();
        } catch (java.sql.SQLException e) {
            throw wrap(e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * SQLiteStore looks for the primary result code, e.g. 19 for a constraint. A damaged file
     * (SQLITE_CORRUPT, SQLITE_NOTADB) is reported the way callers catch it on Android.
     */
    private static RuntimeException wrap(java.sql.SQLException e) {
        int code = e.getErrorCode() & 0xff;
        if (code == 11 || code == 26)
            return new SQLiteDatabaseCorruptException(e.getMessage());
        return new SQLException(code, e);
    }
}
