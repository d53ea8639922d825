/*
 * Builds a Couchbase Lite map view over confirmed, non-deleted termin documents that have a client
 * id. It emits one row per staff entry, keyed by staff id, start time, create time and client id.
 * The constructor stores the database before init fetches the named view and registers the mapper.
 * addDocumentToData wraps result documents as TerminEntity objects.
 */
package net.solveza.termin3.model.couchdb.dbviews.termin;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.solveza.termin3.model.couchdb.dbviews.AbstractView;
import net.solveza.termin3.model.couchdb.entities.CommonEntity;
import net.solveza.termin3.model.couchdb.entities.TerminEntity;
import net.solveza.termin3.utils.LogUtil;

public class TerminByClientNameView extends AbstractView {

    /**
     * Update this value whenever VIEW code changes!!!<p/>
     * Version changes enforce View map to be regenerated.
     */
    private static final String VIEW_MAP_VERSION = "2";

    private static final String VIEW_NAME = "termin_by_client_name";

    @SuppressWarnings("unused")
    private static final String TAG = LogUtil.calculateTag(TerminByClientNameView.class);


    public TerminByClientNameView(Database database) {
        this.database = database;
        init();
    }

    private void init() {

        view = database.getView(getViewName());

        Mapper mapper = new Mapper() {

            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                // A document passes only if its type is termin, it has no delete time, its status
                // is confirmed and its client id is set. The staff list must also be present for
                // the loop below.
                if (document.get(CommonEntity.FIELD_TYPE) != null
                        && document.get(CommonEntity.FIELD_TYPE).equals("termin")
                        && document.get(CommonEntity.FIELD_TIME_DELETE) == null
                        && document.get(TerminEntity.FIELD_STATUS).equals("confirmed")
                        && document.get(TerminEntity.FIELD_ID_CLIENT) != null) {
                    // A termin with two staff entries yields two rows, one under each staff id, so
                    // the same termin can appear in several staff members' ranges.
                    for (HashMap<String, String> staffEntry : (List<HashMap<String, String>>) document.get(TerminEntity.FIELD_STAFF)) {
                        // The key order makes rows sort by staff first, then by start time, then
                        // by create time. The client id sits last, so it only orders rows that tie
                        // on the first three elements.
                        emitter.emit(Arrays.asList(
                                staffEntry.get(TerminEntity.FIELD_STAFF_ID_STAFF),
                                document.get(TerminEntity.FIELD_TIME_START),
                                document.get(CommonEntity.FIELD_TIME_CREATE),
                                document.get(TerminEntity.FIELD_ID_CLIENT)),
                                null);
                    }
                }
            }
        };

        view.setMap(mapper, VIEW_MAP_VERSION);

    }

    @Override
    protected String getViewName() {
        return VIEW_NAME;
    }

    @Override
    protected void addDocumentToData(Document doc) {
        data.add(new TerminEntity(doc));
    }
}
