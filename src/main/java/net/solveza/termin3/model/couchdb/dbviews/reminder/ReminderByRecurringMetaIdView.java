/*
 * Defines the "reminder_by_rec_meta_id_view" map view, which indexes live, non-canceled reminders
 * that have a recurring meta id. The key is a two-part array: the meta id, then the last change
 * time. Every reminder in one series is therefore contiguous in the index and sorted by when it
 * last changed. The constructor stores the database before init installs the mapper, and results
 * become ReminderEntity objects.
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

public class ReminderByRecurringMetaIdView extends AbstractView {
    private static final String TAG = LogUtil.calculateTag(ReminderByRecurringMetaIdView.class);
    private static final String VIEW_NAME = "reminder_by_rec_meta_id_view";
    /**
     * This version string controls when Couchbase Lite discards and rebuilds the stored index.
     */
    private static final String VIEW_MAP_VERSION = "5";

    public ReminderByRecurringMetaIdView(Database database) {
        this.database = database;
        init();
    }

    @Override
    protected String getViewName() {
        return VIEW_NAME;
    }

    @Override
    protected void addDocumentToData(Document document) {
        // Each result document is wrapped as a ReminderEntity and added to the inherited data
        // list.
        data.add(new ReminderEntity(document));
    }

    private void init() {

        view = database.getView(getViewName());

        view.setMap(new Mapper() {
            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                // The filter requires a reminder with no delete time, with a create time and a
                // meta id, and with a status other than "canceled". A reminder with no status at
                // all still passes.
                if (document.get(CommonEntity.FIELD_TYPE) != null &&
                        document.get(CommonEntity.FIELD_TYPE).equals("reminder") &&
                        document.get(CommonEntity.FIELD_TIME_DELETE) == null &&
                        document.get(CommonEntity.FIELD_TIME_CREATE) != null &&
                        document.get(ReminderEntity.FIELD_ID_RECURRING_META) != null &&
                        !"canceled".equals(document.get(ReminderEntity.FIELD_REMINDER_STATUS))) {
                    // The second element falls back to the create time when no update time exists.
                    // For example, meta "m1" created at T and never updated gives the key [m1, T].
                    emitter.emit(Arrays.asList(
                            document.get(ReminderEntity.FIELD_ID_RECURRING_META),
                            document.get(CommonEntity.FIELD_TIME_UPDATE) == null ? document.get(CommonEntity.FIELD_TIME_CREATE) :
                                    document.get(CommonEntity.FIELD_TIME_UPDATE)), null);
                }
            }
        }, VIEW_MAP_VERSION);
    }
}
