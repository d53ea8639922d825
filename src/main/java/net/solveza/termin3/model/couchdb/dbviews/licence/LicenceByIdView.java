/*
 * Defines the "licence_by_id" map view, which indexes every document of type "licence" by its id
 * field with no emitted value. The constructor stores the database and then calls init, which
 * fetches the view and installs the mapper. Matching result documents are wrapped as
 * LicenceRefEntity objects.
 */
package net.solveza.termin3.model.couchdb.dbviews.licence;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;

import java.util.Map;

import net.solveza.termin3.model.couchdb.dbviews.AbstractView;
import net.solveza.termin3.model.couchdb.entities.CommonEntity;
import net.solveza.termin3.model.couchdb.entities.LicenceRefEntity;
import net.solveza.termin3.utils.LogUtil;

public class LicenceByIdView extends AbstractView {
    private static final String TAG = LogUtil.calculateTag(LicenceByIdView.class);
    private static final String VIEW_NAME = "licence_by_id";
    /**
     * Must change together with any edit to the map function so the stored index is rebuilt.
     */
    private static final String VIEW_MAP_VERSION = "4";

    public LicenceByIdView(Database database) {
        this.database = database;
        init();
    }

    @Override
    protected String getViewName() {
        return VIEW_NAME;
    }

    @Override
    protected void addDocumentToData(Document document) {
        // Result documents from this view become LicenceRefEntity objects in the inherited data
        // list.
        data.add(new LicenceRefEntity(document));
    }

    private void init() {

        view = database.getView(getViewName());

        view.setMap(new Mapper() {
            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                // Deleted licences are not excluded; the null check on the type keeps equals off a
                // missing field.
                if (document.get(CommonEntity.FIELD_TYPE) != null &&
                        document.get(CommonEntity.FIELD_TYPE).equals("licence")) {
                    emitter.emit(document.get(CommonEntity.FIELD_ID), null);
                }
            }
        }, VIEW_MAP_VERSION);
    }
}
