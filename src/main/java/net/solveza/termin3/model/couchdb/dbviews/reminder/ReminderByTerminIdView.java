/*
 * Defines the "reminder_by_termin_id_view" map view, which indexes live, non-canceled reminders by
 * a two-part array: the termin id, then the last change time. All reminders for one termin are
 * contiguous in the index and sorted by when they last changed. The constructor stores the
 * database before init fetches the view and installs the mapper, and each result document becomes
 * a ReminderEntity.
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

public class ReminderByTerminIdView extends AbstractView {
    private static final String TAG = LogUtil.calculateTag(ReminderByTerminIdView.class);
    private static final String VIEW_NAME = "reminder_by_termin_id_view";
    /**
     * Bump this whenever the map logic changes so the stored index is rebuilt.
     */
    private static final String VIEW_MAP_VERSION = "4";

    public ReminderByTerminIdView(Database database) {
        this.database = database;
        init();
    }

    @Override
    protected String getViewName() {
        return VIEW_NAME;
    }

    @Override
    protected void addDocumentToData(Document document) {
        // Wraps one result document as a ReminderEntity and adds it to the inherited data list.
        data.add(new ReminderEntity(document));
    }

    private void init() {

        view = database.getView(getViewName());

        view.setMap(new Mapper() {
            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                // A reminder is indexed only with the type "reminder", no delete time, a termin
                // id, a create time, and a status other than "canceled". A missing status passes
                // the status test.
                if (document.get(CommonEntity.FIELD_TYPE) != null &&
                        document.get(CommonEntity.FIELD_TYPE).equals("reminder") &&
                        document.get(CommonEntity.FIELD_TIME_DELETE) == null &&
                        document.get(ReminderEntity.FIELD_ID_TERMIN) != null &&
                        document.get(CommonEntity.FIELD_TIME_CREATE) != null &&
                        !"canceled".equals(document.get(ReminderEntity.FIELD_REMINDER_STATUS))) {
                    // The update time is used when set, otherwise the create time. For example,
                    // termin "t1" created at T and updated at U gives the key [t1, U].
                    emitter.emit(Arrays.asList(document.get(ReminderEntity.FIELD_ID_TERMIN),
                            document.get(CommonEntity.FIELD_TIME_UPDATE) == null ? document.get(CommonEntity.FIELD_TIME_CREATE) :
                                    document.get(CommonEntity.FIELD_TIME_UPDATE)), null);
                }
            }
        }, VIEW_MAP_VERSION);
    }
}
