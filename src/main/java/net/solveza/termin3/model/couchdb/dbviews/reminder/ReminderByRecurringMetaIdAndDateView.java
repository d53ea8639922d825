/*
 * Defines the "reminder_by_rec_meta_id_and_date_view" map view, which indexes live, non-canceled
 * reminders that belong to a recurring series. The key is a three-part array: the recurring meta
 * id, the recurring date, and the last change time. Because array keys sort element by element,
 * all rows for one meta id and date sit together, ordered by when they last changed. The
 * constructor stores the database before init installs the mapper, and results become
 * ReminderEntity objects.
 */
package net.solveza.termin3.model.couchdb.dbviews.reminder;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;

import java.util.Arrays;
import java.util.Map;

import net.solveza.termin3.model.couchdb.dbviews.AbstractView;
import net.solveza.termin3.model.couchdb.entities.CommonEntity;
import net.solveza.termin3.model.couchdb.entities.ReminderEntity;
import net.solveza.termin3.utils.LogUtil;

public class ReminderByRecurringMetaIdAndDateView extends AbstractView {
    private static final String TAG = LogUtil.calculateTag(ReminderByRecurringMetaIdAndDateView.class);
    private static final String VIEW_NAME = "reminder_by_rec_meta_id_and_date_view";
    /**
     * Raise this whenever the filter or key layout changes, so Couchbase Lite rebuilds the index.
     */
    private static final String VIEW_MAP_VERSION = "4";

    public ReminderByRecurringMetaIdAndDateView(Database database) {
        this.database = database;
        init();
    }

    @Override
    protected String getViewName() {
        return VIEW_NAME;
    }

    @Override
    protected void addDocumentToData(Document document) {
        data.add(new ReminderEntity(document));
    }

    private void init() {

        view = database.getView(getViewName());

        view.setMap(new Mapper() {
            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                // A reminder qualifies only when it has no delete time, has both recurring fields
                // and a create time, and its status is not "canceled". The literal-first equals
                // lets a missing status pass the filter.
                if (document.get(CommonEntity.FIELD_TYPE) != null &&
                        document.get(CommonEntity.FIELD_TYPE).equals("reminder") &&
                        document.get(CommonEntity.FIELD_TIME_DELETE) == null &&
                        document.get(ReminderEntity.FIELD_ID_RECURRING_META) != null &&
                        document.get(ReminderEntity.FIELD_ID_RECURRING_DATE) != null &&
                        document.get(CommonEntity.FIELD_TIME_CREATE) != null &&
                        !"canceled".equals(document.get(ReminderEntity.FIELD_REMINDER_STATUS))) {
                    // The third element is the update time if present, otherwise the create time.
                    // For example, meta "m1", date "d1", no update time and create time T gives
                    // the key [m1, d1, T]. After an update at U, the same reminder emits [m1, d1,
                    // U].
                    emitter.emit(Arrays.asList(
                            document.get(ReminderEntity.FIELD_ID_RECURRING_META),
                            document.get(ReminderEntity.FIELD_ID_RECURRING_DATE),
                            document.get(CommonEntity.FIELD_TIME_UPDATE) == null ? document.get(CommonEntity.FIELD_TIME_CREATE) :
                                    document.get(CommonEntity.FIELD_TIME_UPDATE)), null);
                }
            }
        }, VIEW_MAP_VERSION);
    }
}
