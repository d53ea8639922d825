/*
 * Builds a Couchbase Lite map view that keys every recurring_meta document by its id field, for
 * direct lookups by id. The constructor stores the database before init fetches the named view and
 * registers the mapper. addDocumentToData wraps result documents as RecurringMetaEntity objects.
 */
package net.solveza.termin3.model.couchdb.dbviews.termin;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;

import java.util.Map;

import net.solveza.termin3.model.couchdb.dbviews.AbstractView;
import net.solveza.termin3.model.couchdb.entities.CommonEntity;
import net.solveza.termin3.model.couchdb.entities.RecurringMetaEntity;
import net.solveza.termin3.utils.LogUtil;

public class RecurringMetaByIdView extends AbstractView {

    /**
     * Update this value whenever VIEW code changes!!!<p/>
     * Version changes enforce View map to be regenerated.
     */
    private static final String VIEW_MAP_VERSION = "1";

    private static final String VIEW_NAME = "recurring_meta_by_id";

    @SuppressWarnings("unused")
    private static final String TAG = LogUtil.calculateTag(RecurringMetaByIdView.class);


    public RecurringMetaByIdView(Database database) {
        this.database = database;
        init();
    }

    private void init() {

        view = database.getView(getViewName());

        Mapper mapper = new Mapper() {

            @Override
            public void map(Map<String, Object> document, Emitter emitter) {

                    // There is no delete-time check here, unlike in the date views, so documents
                    // with a delete time are still indexed and found by id.
                    if (document.get(CommonEntity.FIELD_TYPE) != null
                            && document.get(CommonEntity.FIELD_TYPE).equals("recurring_meta")) {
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
        // Each result document becomes a RecurringMetaEntity appended to the inherited data list.
        data.add(new RecurringMetaEntity(doc));
    }
}
