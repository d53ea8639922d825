/*
 * Defines the "reminder_by_status_view" map view, which keys every non-deleted reminder by a
 * two-part array of its status and scheduled time. Because array keys sort element by element,
 * reminders with the same status sit together, ordered by scheduled time, so one status can be
 * read as a time range. The constructor stores the database before init installs the mapper, and
 * results become ReminderEntity objects.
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

public class ReminderByStatusView extends AbstractView {
    private static final String TAG = LogUtil.calculateTag(ReminderByStatusView.class);
    private static final String VIEW_NAME = "reminder_by_status_view";
    /**
     * Changing this value makes Couchbase Lite rebuild the index with the current mapper.
     */
    private static final String VIEW_MAP_VERSION = "1";

    public ReminderByStatusView(Database database) {
        this.database = database;
        init();
    }

    @Override
    protected String getViewName() {
        return VIEW_NAME;
    }

    @Override
    protected void addDocumentToData(Document document) {
        // Each result document becomes a ReminderEntity appended to the inherited data list.
        data.add(new ReminderEntity(document));
    }

    private void init() {

        view = database.getView(getViewName());

        view.setMap(new Mapper() {
            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                // Unlike the other reminder views, canceled reminders are kept here, and documents
                // without a create time are not excluded.
                if (document.get(CommonEntity.FIELD_TYPE) != null &&
                        document.get(CommonEntity.FIELD_TYPE).equals("reminder") &&
                        document.get(CommonEntity.FIELD_TIME_DELETE) == null) {
                    // A missing status or scheduled time is emitted as null inside the key. For
                    // example, status "s" with scheduled time S gives the key [s, S].
                    emitter.emit(Arrays.asList(document.get(ReminderEntity.FIELD_REMINDER_STATUS),
                            document.get(ReminderEntity.FIELD_SCHEDULED_TIME)), null);
                }
            }
        }, VIEW_MAP_VERSION);
    }
}
