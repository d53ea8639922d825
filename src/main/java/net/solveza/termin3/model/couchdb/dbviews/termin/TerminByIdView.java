/*
 * Builds a Couchbase Lite map view that keys every termin document by its id field, for direct
 * lookups by id. The constructor stores the database before init fetches the named view and
 * registers the mapper. addDocumentToData wraps result documents as TerminEntity objects.
 */
package net.solveza.termin3.model.couchdb.dbviews.termin;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;

import java.util.Map;

import net.solveza.termin3.model.couchdb.dbviews.AbstractView;
import net.solveza.termin3.model.couchdb.entities.CommonEntity;
import net.solveza.termin3.model.couchdb.entities.TerminEntity;
import net.solveza.termin3.utils.LogUtil;

public class TerminByIdView extends AbstractView {

    /**
     * Update this value whenever VIEW code changes!!!<p/>
     * Version changes enforce View map to be regenerated.
     */
    private static final String VIEW_MAP_VERSION = "3";

    private static final String VIEW_NAME = "termin_by_id";

    @SuppressWarnings("unused")
    private static final String TAG = LogUtil.calculateTag(TerminByIdView.class);


    public TerminByIdView(Database database) {
        this.database = database;
        init();
    }

    private void init() {

        view = database.getView(getViewName());

        Mapper mapper = new Mapper() {

            @Override
            public void map(Map<String, Object> document, Emitter emitter) {

                    // Only the type is checked, so termins with a delete time or a status other
                    // than confirmed are also indexed.
                    if (document.get(CommonEntity.FIELD_TYPE) != null
                            && document.get(CommonEntity.FIELD_TYPE).equals("termin")) {
                        emitter.emit(document.get(CommonEntity.FIELD_ID), null);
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
        // Each result document becomes a TerminEntity appended to the inherited data list.
        data.add(new TerminEntity(doc));
    }
}
