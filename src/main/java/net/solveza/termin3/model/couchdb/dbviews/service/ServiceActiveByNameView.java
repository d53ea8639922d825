/*
 * Indexes active services by name, giving a name-sorted list or a lookup by exact name. The map
 * function emits one row per qualifying service with a null value, and each result document is
 * wrapped in a ServiceEntity.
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

public class ServiceActiveByNameView extends AbstractView {

    private static final String TAG = LogUtil.calculateTag(ServiceActiveByNameView.class);

    private static final String VIEW_MAP_VERSION = "14";
    private static final String VIEW_NAME = "service_active_by_name";

    /**
     * The database must be assigned before init, because init reads it to open the view.
     */
    public ServiceActiveByNameView(Database database) {
        this.database = database;
        init();
    }

    private void init() {
        view = database.getView(getViewName());
        view.setMap(new Mapper() {
            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                // A service qualifies only if it is not deleted, has a creation time and has a
                // name. A service missing any of these never appears in this index.
                if (document.get(CommonEntity.FIELD_TYPE) != null
                        && "service".equals(document.get(CommonEntity.FIELD_TYPE))
                        && document.get(CommonEntity.FIELD_TIME_DELETE) == null
                        && document.get(CommonEntity.FIELD_TIME_CREATE) != null
                        && document.get(ServiceEntity.FIELD_NAME) != null) {
                    emitter.emit(document.get(ServiceEntity.FIELD_NAME), null);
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
