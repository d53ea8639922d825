/*
 * Builds a Couchbase Lite map/reduce view over confirmed, non-deleted termin documents that have a
 * client id and a non-empty note. The map emits [client id, note] keys with null values. The
 * reducer turns the keys it receives into a list of distinct note texts, so a query grouped or
 * filtered by client yields that client's notes. The constructor stores the database before init
 * registers both functions. No documents are collected, and getReduceResultClass declares the
 * reduced result as a List.
 */
package net.solveza.termin3.model.couchdb.dbviews.termin;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Reducer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.solveza.termin3.model.couchdb.dbviews.AbstractView;
import net.solveza.termin3.model.couchdb.entities.CommonEntity;
import net.solveza.termin3.model.couchdb.entities.TerminEntity;
import net.solveza.termin3.utils.CodeUtil;
import net.solveza.termin3.utils.LogUtil;

public class TerminNotesByClientId extends AbstractView {

    /**
     * Update this value whenever VIEW code changes!!!<p/>
     * Version changes enforce View map to be regenerated.
     */
    private static final String VIEW_MAP_VERSION = "1";

    private static final String VIEW_NAME = "termin_notes_by_client_id";

    @SuppressWarnings("unused")
    private static final String TAG = LogUtil.calculateTag(TerminNotesByClientId.class);


    public TerminNotesByClientId(Database database) {
        this.database = database;
        init();
    }

    private void init() {

        view = database.getView(getViewName());

        Mapper mapper = new Mapper() {

            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                // The null check on the note comes before the isEmpty call, so the cast there
                // never sees a missing note. Notes that fail isEmpty are not emitted.
                if (document.get(CommonEntity.FIELD_TYPE) != null
                        && document.get(CommonEntity.FIELD_TYPE).equals("termin")
                        && document.get(CommonEntity.FIELD_TIME_DELETE) == null
                        && document.get(TerminEntity.FIELD_STATUS).equals("confirmed")
                        && document.get(TerminEntity.FIELD_ID_CLIENT) != null
                        && document.get(TerminEntity.FIELD_NOTE) != null
                        && !CodeUtil.isEmpty((String)document.get(TerminEntity.FIELD_NOTE))) {
                    // The note is part of the key rather than the value, because the reducer reads
                    // notes from the keys and every emitted value is null.
                    emitter.emit(Arrays.asList(
                            document.get(TerminEntity.FIELD_ID_CLIENT),
                            document.get(TerminEntity.FIELD_NOTE)
                            ),
                            null);
                }
            }
        };

        Reducer reducer = new Reducer() {

            // collects the distinct notes (second key element)
            @Override
            public Object reduce(List<Object> keys, List<Object> values, boolean rereduce) {
                // The map's keys act as a set: duplicate notes overwrite one entry. Example: rows
                // with the notes a, b and a reduce to a and b.
                HashMap<String, Object> notes = new HashMap<String, Object>();
                for(Object rowKey : keys) {
                    List key = (List)rowKey;
                    notes.put((String)key.get(1), null);
                }
                // The result follows the HashMap's key order, which is unspecified, so callers
                // must not rely on the order of the notes.
                LinkedList<String> result = new LinkedList<String>();
                result.addAll(notes.keySet());
                return result;
            }
        };

        view.setMapReduce(mapper, reducer, VIEW_MAP_VERSION);

    }

    @Override
    protected String getViewName() {
        return VIEW_NAME;
    }

    @Override
    protected void addDocumentToData(Document doc) {
        /*
         * Intentionally empty: this is a reduce view, its result is the reduced value
         * rather than a list of documents.
         */
    }


    @Override
    protected Class getReduceResultClass() {
        // List matches the LinkedList the reducer returns.
        return List.class;
    }

}
