package net.solveza.termin3.model.couchdb.dbviews.statistics;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Reducer;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.solveza.termin3.model.couchdb.dbviews.AbstractView;
import net.solveza.termin3.model.couchdb.entities.CommonEntity;
import net.solveza.termin3.utils.LogUtil;

/**
 * Map/reduce view keyed by [user_create, type] over live documents, whose reduced value is the
 * number of matching rows, i.e. how many documents of a type a user has created.
 */
public class EntityByUserCreateAndTypeCount extends AbstractView {

    /**
     * Update this value whenever VIEW code changes!!!<p/>
     * Version changes enforce View map to be regenerated.
     */
    private static final String VIEW_MAP_VERSION = "1";

    private static final String VIEW_NAME = "entity_by_user_create_and_type_count";

    @SuppressWarnings("unused")
    private static final String TAG = LogUtil.calculateTag(EntityByUserCreateAndTypeCount.class);


    public EntityByUserCreateAndTypeCount(Database database) {
        // The database must be set before init, which reads it.
        this.database = database;
        init();
    }

    private void init() {

        view = database.getView(getViewName());

        Mapper mapper = new Mapper() {

            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                // Documents without a type or creator, or with a deletion time, emit nothing and
                // so are never counted.
                if (document.get(CommonEntity.FIELD_TYPE) != null
                        && document.get(CommonEntity.FIELD_USER_CREATE) != null
                        && document.get(CommonEntity.FIELD_TIME_DELETE) == null) {

                    // The value is null because only the number of rows matters to the reducer.
                    emitter.emit(Arrays.asList(document.get(CommonEntity.FIELD_USER_CREATE),
                            document.get(CommonEntity.FIELD_TYPE)), null);
                }
            }
        };

        // Rows are counted; on a rereduce the values are earlier counts, which are summed.
        Reducer reducer = new Reducer() {

            @Override
            public Object reduce(List<Object> keys, List<Object> values, boolean rereduce) {
                if (!rereduce) {
                    // On the first pass there is one value per emitted row, so the list size is
                    // the count.
                    return values.size();
                }
                int count = 0;
                for (Object value : values) {
                    // On a rereduce the values are counts returned earlier, so they are read as
                    // Number and summed.
                    count += ((Number) value).intValue();
                }
                return count;
            }
        };

        // The index is rebuilt only when VIEW_MAP_VERSION changes. Edits to the mapper or reducer
        // without a new version keep the old results.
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
