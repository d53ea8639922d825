/*
 * Indexes every service document by the value of its id field and turns each matched document into
 * a ServiceEntity.
 */
package net.solveza.termin3.model.couchdb.dbviews.service;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;

import java.util.Map;

import net.solveza.termin3.model.couchdb.dbviews.AbstractView;
import net.solveza.termin3.model.couchdb.entities.CommonEntity;
import net.solveza.termin3.model.couchdb.entities.ServiceEntity;
import net.solveza.termin3.utils.LogUtil;

public class ServiceByIdView extends AbstractView {

    private static final String TAG = LogUtil.calculateTag(ServiceByIdView.class);

    /**
     * Changing this version makes Couchbase Lite discard and rebuild the stored index for this
     * view.
     */
    private static final String VIEW_MAP_VERSION = "5";
    private static final String VIEW_NAME = "service_by_id";

    public ServiceByIdView(Database database) {
        this.database = database;
        init();
    }

    private void init() {
        view = database.getView(getViewName());
        view.setMap(new Mapper() {
            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                // There is no delete-time check here, so unlike the active-by-name view, a lookup
                // in this index can return a deleted service.
                if (document.get(CommonEntity.FIELD_TYPE) != null
                        && document.get(CommonEntity.FIELD_TYPE).equals("service")) {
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
        data.add(new ServiceEntity(doc));
    }

}
