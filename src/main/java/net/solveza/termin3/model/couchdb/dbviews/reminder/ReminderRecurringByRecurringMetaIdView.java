/*
 * Indexes live recurring reminders by their recurring-meta id, so the reminders of one recurring
 * series can be found together. The constructor stores the database and registers the map function
 * on the named view. Each result document is wrapped in a ReminderEntity by addDocumentToData.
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

public class ReminderRecurringByRecurringMetaIdView extends AbstractView {

    private static final String TAG = LogUtil.calculateTag(ReminderRecurringByRecurringMetaIdView.class);

    /**
     * Couchbase Lite rebuilds the stored index when this version string changes, so raise it
     * whenever the map logic below is edited.
     */
    private static final String VIEW_MAP_VERSION = "5";
    private static final String VIEW_NAME = "reminder_recurring_by_rec_meta_id_view";

    public ReminderRecurringByRecurringMetaIdView(Database database) {
        this.database = database;
        init();
    }

    private void init() {
        view = database.getView(getViewName());
        view.setMap(new Mapper() {
            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                // Keeps reminders that are not deleted, have a meta id but no recurring date, and
                // have a creation time. Any status except "canceled" passes, including a missing
                // one, because equals is called on the literal.
                if (document.get(CommonEntity.FIELD_TYPE) != null
                        && document.get(CommonEntity.FIELD_TYPE).equals("reminder")
                        && document.get(CommonEntity.FIELD_TIME_DELETE) == null
                        && document.get(ReminderEntity.FIELD_ID_RECURRING_META) != null
                        && document.get(ReminderEntity.FIELD_ID_RECURRING_DATE) == null
                        && document.get(CommonEntity.FIELD_TIME_CREATE) != null
                        && !"canceled".equals(document.get(ReminderEntity.FIELD_REMINDER_STATUS))) {
                    // The compound key sorts by meta id, then by last change time: meta id m with
                    // create time 100 and no update time gives [m, 100], and an update time of 200
                    // gives [m, 200].
                    emitter.emit(Arrays.asList(document.get(ReminderEntity.FIELD_ID_RECURRING_META),
                                    document.get(CommonEntity.FIELD_TIME_UPDATE) == null ? document.get(CommonEntity.FIELD_TIME_CREATE) : document.get(CommonEntity.FIELD_TIME_UPDATE)),
                            null);
                }
            }
        }, VIEW_MAP_VERSION);
    }

    @Override
    protected String getViewName() {
        return VIEW_NAME;
    }

    @Override
    protected void addDocumentToData(Document doc) {
        data.add(new ReminderEntity(doc));
    }

}
