package net.solveza.termin3.model.couchdb.dbviews.termin;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Reducer;

import java.util.List;
import java.util.Map;

import net.solveza.termin3.model.couchdb.dbviews.AbstractView;
import net.solveza.termin3.model.couchdb.entities.CommonEntity;
import net.solveza.termin3.model.couchdb.entities.TerminEntity;
import net.solveza.termin3.utils.LogUtil;

/**
 * Map/reduce view keyed by create time over confirmed, live termins, whose reduced value is the
 * number of matching rows.
 */
public class TerminByTimeCreateCount extends AbstractView {

    /**
     * Update this value whenever VIEW code changes!!!<p/>
     * Version changes enforce View map to be regenerated.
     */
    private static final String VIEW_MAP_VERSION = "3";

    private static final String VIEW_NAME = "termin_by_time_created_count";

    @SuppressWarnings("unused")
    private static final String TAG = LogUtil.calculateTag(TerminByTimeCreateCount.class);


    public TerminByTimeCreateCount(Database database) {
        this.database = database;
        init();
    }

    private void init() {

        view = database.getView(getViewName());

        Mapper mapper = new Mapper() {

            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                // A termin without a status throws here, because the status is compared without a
                // null check.
                if (document.get(CommonEntity.FIELD_TYPE) != null
                        && document.get(CommonEntity.FIELD_TYPE).equals("termin")
                        && document.get(CommonEntity.FIELD_TIME_DELETE) == null
                        && document.get(TerminEntity.FIELD_STATUS).equals("confirmed")) {

                    emitter.emit(document.get(CommonEntity.FIELD_TIME_CREATE), null);
                }
            }
        };

        // values.size() counts the rows in a chunk. On a rereduce the values are earlier counts,
        // which are summed.
        Reducer reducer = new Reducer() {

            @Override
            public Object reduce(List<Object> keys, List<Object> values, boolean rereduce) {
                if (!rereduce) {
                    return values.size();
                }
                int count = 0;
                for (Object value : values) {
                    count += ((Number) value).intValue();
                }
                return count;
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
}
