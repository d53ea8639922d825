/*
 * Builds a Couchbase Lite map view over recurring_meta documents that are not deleted and have a
 * start date but no end date. Each such document is keyed by its start date, so a query up to a
 * given date finds the open-ended recurrences that have begun by then. The constructor stores the
 * database before init fetches the named view and registers the mapper. addDocumentToData wraps
 * result documents as RecurringMetaEntity objects.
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

public class RecurringMetaByStartDateOnlyForeverView extends AbstractView {

    /**
     * Update this value whenever VIEW code changes!!!<p/>
     * Version changes enforce View map to be regenerated.
     */
    private static final String VIEW_MAP_VERSION = "8";

    private static final String VIEW_NAME = "recurring_meta_by_start_date_only_forever_id";

    @SuppressWarnings("unused")
    private static final String TAG = LogUtil.calculateTag(RecurringMetaByStartDateOnlyForeverView.class);


    public RecurringMetaByStartDateOnlyForeverView(Database database) {
        this.database = database;
        init();
    }

    private void init() {

        view = database.getView(getViewName());

        Mapper mapper = new Mapper() {

            @Override
            public void map(Map<String, Object> document, Emitter emitter) {

                if (document.get(CommonEntity.FIELD_TYPE) != null
                        && document.get(CommonEntity.FIELD_TYPE).equals("recurring_meta")
                        && document.get(CommonEntity.FIELD_TIME_DELETE) == null) {

                    // The end date must be null here, the opposite of
                    // RecurringMetaByActiveDateWithoutForeverView, so no document appears in both
                    // views. Create time and original termin id are only filters.
                    if(document.get(CommonEntity.FIELD_TIME_CREATE) != null
                            && document.get(RecurringMetaEntity.FIELD_ID_TERMIN_ORIGINAL) != null
                            && document.get(RecurringMetaEntity.FIELD_START_DATE) != null
                            && document.get(RecurringMetaEntity.FIELD_END_DATE) == null) {

                        // The stored start-date string is emitted unparsed and untrimmed, so key
                        // ranges compare against it exactly as it is stored.
                        emitter.emit(document.get(RecurringMetaEntity.FIELD_START_DATE), null);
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
        data.add(new RecurringMetaEntity(doc));
    }
}
