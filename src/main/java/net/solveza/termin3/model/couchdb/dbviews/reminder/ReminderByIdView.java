/*
 * Defines the "reminder_by_id_view" map view, which indexes every document of type "reminder" by
 * its id field with no emitted value. The constructor stores the database before init fetches the
 * view and installs the mapper. Result documents become ReminderEntity objects.
 */
package net.solveza.termin3.model.couchdb.dbviews.reminder;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;

import java.util.Map;

import net.solveza.termin3.model.couchdb.dbviews.AbstractView;
import net.solveza.termin3.model.couchdb.entities.CommonEntity;
import net.solveza.termin3.model.couchdb.entities.ReminderEntity;
import net.solveza.termin3.utils.LogUtil;

public class ReminderByIdView extends AbstractView {
    private static final String TAG = LogUtil.calculateTag(ReminderByIdView.class);
    private static final String VIEW_NAME = "reminder_by_id_view";
    /**
     * Must be changed along with the map function so the persisted index is recomputed.
     */
    private static final String VIEW_MAP_VERSION = "1";

    public ReminderByIdView(Database database) {
        this.database = database;
        init();
    }

    @Override
    protected String getViewName() {
        return VIEW_NAME;
    }

    @Override
    protected void addDocumentToData(Document document) {
        // Builds a ReminderEntity from each result document and appends it to the inherited data
        // list.
        data.add(new ReminderEntity(document));
    }

    private void init() {

        view = database.getView(getViewName());

        view.setMap(new Mapper() {
            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                // Only the type is tested, so deleted and canceled reminders are still indexed
                // here, unlike in the other reminder views.
                if (document.get(CommonEntity.FIELD_TYPE) != null &&
                        document.get(CommonEntity.FIELD_TYPE).equals("reminder")) {
                    emitter.emit(document.get(CommonEntity.FIELD_ID), null);
                }
            }
        }, VIEW_MAP_VERSION);
    }
}
