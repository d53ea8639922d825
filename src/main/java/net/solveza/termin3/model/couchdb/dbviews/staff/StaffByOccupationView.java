/*
 * Indexes staff documents by each occupation they list, so a query for one occupation returns
 * every staff member who holds it. Matching documents are wrapped in StaffEntity objects.
 */
package net.solveza.termin3.model.couchdb.dbviews.staff;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;

import java.util.List;
import java.util.Map;

import net.solveza.termin3.model.couchdb.dbviews.AbstractView;
import net.solveza.termin3.model.couchdb.entities.CommonEntity;
import net.solveza.termin3.model.couchdb.entities.StaffEntity;
import net.solveza.termin3.utils.LogUtil;

public class StaffByOccupationView extends AbstractView {

    private static final String TAG = LogUtil.calculateTag(StaffByOccupationView.class);

    /**
     * Raise this when the map changes so the stored occupation index is rebuilt.
     */
    private static final String VIEW_MAP_VERSION = "6";
    private static final String VIEW_NAME = "staff_by_occupation";

    public StaffByOccupationView(Database database) {
        this.database = database;
        init();
    }

    private void init() {
        view = database.getView(getViewName());
        view.setMap(new Mapper() {
            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                if (document.get(CommonEntity.FIELD_TYPE) != null
                        && document.get(CommonEntity.FIELD_TYPE).equals("staff")) {
                    // Emits one row per list entry: a staff member with occupations [a, b] appears
                    // under both a and b, and a value repeated in the list yields repeated rows.
                    // The cast requires the field to hold a list of strings.
                    for (String trade: (List<String>)document.get(StaffEntity.FIELD_OCCUPATION)) {
                        emitter.emit(trade, null);
                    }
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
