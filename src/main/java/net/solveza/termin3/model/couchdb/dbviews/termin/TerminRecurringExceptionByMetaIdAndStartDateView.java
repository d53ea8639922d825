/*
 * Builds a Couchbase Lite map view over non-deleted termin documents that mark an exception to a
 * recurrence. Each one is keyed by [recurring meta id, exception date], so a query for one meta
 * and date shows whether that occurrence was replaced. The constructor stores the database before
 * init fetches the named view and registers the mapper. addDocumentToData wraps result documents
 * as TerminEntity objects.
 */
package net.solveza.termin3.model.couchdb.dbviews.termin;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;

import java.util.Arrays;
import java.util.Map;

import net.solveza.termin3.model.couchdb.dbviews.AbstractView;
import net.solveza.termin3.model.couchdb.entities.CommonEntity;
import net.solveza.termin3.model.couchdb.entities.TerminEntity;
import net.solveza.termin3.utils.LogUtil;

public class TerminRecurringExceptionByMetaIdAndStartDateView extends AbstractView {

    /**
     * Update this value whenever VIEW code changes!!!<p/>
     * Version changes enforce View map to be regenerated.
     */
    private static final String VIEW_MAP_VERSION = "11";

    private static final String VIEW_NAME = "termin_recurring_exception_by_meta_id_and_start_date";

    @SuppressWarnings("unused")
    private static final String TAG = LogUtil.calculateTag(TerminRecurringExceptionByMetaIdAndStartDateView.class);


    public TerminRecurringExceptionByMetaIdAndStartDateView(Database database) {
        this.database = database;
        init();
    }

    private void init() {

        view = database.getView(getViewName());

        Mapper mapper = new Mapper() {

            @Override
            public void map(Map<String, Object> document, Emitter emitter) {

                    // Calling equals on the constant "exception" gives false for a missing
                    // recurring state instead of failing. Unlike the other termin views, the
                    // status is not checked, so exceptions of any status are indexed.
                    if (document.get(CommonEntity.FIELD_TYPE) != null
                            && document.get(CommonEntity.FIELD_TYPE).equals("termin")
                            && document.get(CommonEntity.FIELD_TIME_DELETE) == null
                            && document.get(TerminEntity.FIELD_ID_RECURRING_META) != null
                            && "exception"
                                    .equals(document.get(TerminEntity.FIELD_RECURRING_STATE))
                            && document.get(TerminEntity.FIELD_RECURRING_EXCEPTION_DATE) != null) {

                        // The meta id comes first so that all exceptions of one recurrence sort
                        // together, ordered by exception date.
                        emitter.emit(
                                Arrays.asList(
                                        document.get(TerminEntity.FIELD_ID_RECURRING_META),
                                        document.get(TerminEntity.FIELD_RECURRING_EXCEPTION_DATE)
                                ),
                                null);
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
