// Stand-in for the cursor of Couchbase Lite's native Android SQLite engine (not loadable here):
// rows already read from sqlite-jdbc, walked the Android way (starts before the first row).
package com.couchbase.lite.android;

import com.couchbase.lite.storage.Cursor;

import java.nio.charset.StandardCharsets;
import java.util.List;

class RowCursor implements Cursor {

    private final List<Object[]> rows;
    private int pos = -1;

    RowCursor(List<Object[]> rows) {
        this.rows = rows;
    }

    @Override
    public boolean moveToNext() {
        if (pos < rows.size())
            pos++;
        return pos < rows.size();
    }

    @Override
    public boolean isAfterLast() {
        return rows.isEmpty() || pos >= rows.size();
    }

    @Override
    public String getString(int column) {
        Object v = rows.get(pos)[column];
        return v instanceof byte[] ? new String((byte[]) v, StandardCharsets.UTF_8) : v == null ? null : v.toString();
    }

    @Override
    public int getInt(int column) {
        return (int) getLong(column);
    }

    @Override
    public long getLong(int column) {
        Object v = rows.get(pos)[column];
        // Non-numeric text throws here; a native cursor gives its leading number, or 0.
        return v instanceof Number ? ((Number) v).longValue() : v == null ? 0 : Long.parseLong(getString(column));
    }

    @Override
    public byte[] getBlob(int column) {
        Object v = rows.get(pos)[column];
        return v instanceof String ? ((String) v).getBytes(StandardCharsets.UTF_8) : (byte[]) v;
    }

    @Override
    public void close() {
    }

    @Override
    public boolean isNull(int column) {
        return rows.get(pos)[column] == null;
    }
}
