/*
 * Indexes organization documents by their id field, so that AbstractView.refresh can query a key
 * range and wrap each matching document in an OrganizationEntity. The map is registered once, from
 * the constructor, and no reduce is set, so refresh always walks the rows one by one.
 */
package net.solveza.termin3.model.couchdb.dbviews;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;

import java.util.Map;

import net.solveza.termin3.model.couchdb.entities.CommonEntity;
import net.solveza.termin3.model.couchdb.entities.OrganizationEntity;
import net.solveza.termin3.utils.LogUtil;

/**
 * View for getting all organizations by id.
 */
public class OrganizationByIdView extends AbstractView {

    /**
     * Name under which Couchbase Lite stores this index; database.getView returns the same View
     * for the same name, so another view reusing it would replace this map.
     */
    private static final String VIEW_NAME = "organization_by_id";
    /**
     * Couchbase Lite rebuilds the stored index when this string changes, so it must be raised
     * whenever the map logic below is edited.
     */
    private static final String VIEW_MAP_VERSION = "3";
    private static final String TAG = LogUtil.calculateTag(OrganizationByIdView.class);

    public OrganizationByIdView(Database database) {
        // Must be assigned before init, which reads database to obtain the view.
        this.database = database;
        init();
    }

    private void init() {

        view = database.getView(getViewName());
        view.setMap(new Mapper() {

            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                if(document.get(CommonEntity.FIELD_TYPE) != null && document.get(CommonEntity.FIELD_TYPE).equals("org")) {
                    // Emits only the id as key; refresh loads the full document for each row, so
                    // no value is needed.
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
    protected void addDocumentToData(Document document) {
        // data is the list refresh has just cleared, so it holds only this query's rows, in key
        // order.
        data.add(new OrganizationEntity(document));
    }

}
