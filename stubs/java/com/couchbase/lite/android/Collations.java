// Stand-in for the SQLite collations REVID, JSON, JSON_ASCII and JSON_RAW that Couchbase Lite's
// native Android storage library registers (not loadable here); registered through sqlite-jdbc.
package com.couchbase.lite.android;

import com.couchbase.lite.internal.RevisionInternal;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import org.sqlite.Collation;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.Collator;
import java.util.Locale;

class Collations {

    private static final JsonFactory JSON = new JsonFactory();

    // type order by token; index: end of array/object, null, false, true, number, string, array, object
    private static final int[] COUCH_ORDER = {0, 1, 2, 3, 4, 5, 6, 7};
    // raw order follows the server's term order: numbers < false < null < true < objects < arrays < strings
    private static final int[] RAW_ORDER = {0, 3, 2, 4, 1, 7, 6, 5};

    static void register(Connection conn) throws SQLException {
        Collation.create(conn, "REVID", new Collation() {
            @Override
            protected int xCompare(String a, String b) {
                // the core's own Java comparison: generation as a number, then the digest
                return RevisionInternal.CBLCollateRevIDs(a, b);
            }
        });
        final Collator unicode = Collator.getInstance(Locale.ROOT);
        unicode.setStrength(Collator.TERTIARY);
        Collation.create(conn, "JSON", new JsonCollation(COUCH_ORDER, unicode));
        Collation.create(conn, "JSON_ASCII", new JsonCollation(COUCH_ORDER, null));
        Collation.create(conn, "JSON_RAW", new JsonCollation(RAW_ORDER, null));
    }

    /**
     * Walks both JSON texts token by token. As long as everything before was equal both stand at
     * the same place, so an end token meeting a value means the shorter array or object comes first.
     */
    static class JsonCollation extends Collation {

        private final int[] order;
        private final Collator strings;

        JsonCollation(int[] order, Collator strings) {
            this.order = order;
            this.strings = strings;
        }

        @Override
        protected int xCompare(String a, String b) {
            try (JsonParser pa = JSON.createParser(a); JsonParser pb = JSON.createParser(b)) {
                while (true) {
                    JsonToken ta = pa.nextToken(), tb = pb.nextToken();
                    if (ta == null || tb == null)
                        return (ta == null ? 0 : 1) - (tb == null ? 0 : 1);
                    int c = Integer.compare(order[rank(ta)], order[rank(tb)]);
                    if (c == 0) {
                        if (ta.isNumeric())
                            c = Double.compare(pa.getDoubleValue(), pb.getDoubleValue());
                        else if (ta == JsonToken.VALUE_STRING || ta == JsonToken.FIELD_NAME)
                            c = compareStrings(pa.getText(), pb.getText());
                    }
                    if (c != 0)
                        return c;
                }
            } catch (IOException e) {
                return a.compareTo(b);
            }
        }

        private int compareStrings(String a, String b) {
            int c = strings == null ? 0 : strings.compare(a, b);
            return c != 0 ? c : a.compareTo(b);
        }

        private static int rank(JsonToken t) {
            switch (t) {
                case VALUE_NULL: return 1;
                case VALUE_FALSE: return 2;
                case VALUE_TRUE: return 3;
                case VALUE_NUMBER_INT:
                case VALUE_NUMBER_FLOAT: return 4;
                case VALUE_STRING:
                case FIELD_NAME: return 5;
                case START_ARRAY: return 6;
                case START_OBJECT: return 7;
                default: return 0;
            }
        }
    }
}
