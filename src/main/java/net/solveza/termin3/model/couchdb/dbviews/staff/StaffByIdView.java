/*
 * Indexes every staff document by the value of its id field and wraps each result document in a
 * StaffEntity. Deleted records are included, because the map checks only the type.
 */
package net.solveza.termin3.model.couchdb.dbviews.staff;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;

import java.util.Map;

import net.solveza.termin3.model.couchdb.dbviews.AbstractView;
import net.solveza.termin3.model.couchdb.entities.CommonEntity;
import net.solveza.termin3.model.couchdb.entities.StaffEntity;
import net.solveza.termin3.utils.LogUtil;

public class StaffByIdView extends AbstractView {

    private static final String TAG = LogUtil.calculateTag(StaffByIdView.class);

    /**
     * Raising this version forces Couchbase Lite to rebuild the view's index from all documents.
     */
    private static final String VIEW_MAP_VERSION = "5";
    private static final String VIEW_NAME = "staff_by_id";

    public StaffByIdView(Database database) {
        this.database = database;
        init();
    }

    private void init() {
        view = database.getView(getViewName());
        view.setMap(new Mapper() {
            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                // The null check must come first, since calling equals on a missing type would
                // throw.
                if (document.get(CommonEntity.FIELD_TYPE) != null
                        && document.get(CommonEntity.FIELD_TYPE).equals("staff")) {
                    emitter.emit(document.get(CommonEntity.FIELD_ID), null);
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
        data.add(new StaffEntity(doc));
    }

}
