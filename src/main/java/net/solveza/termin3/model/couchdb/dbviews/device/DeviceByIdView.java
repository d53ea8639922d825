/*
 * Defines the Couchbase Lite map view "device_by_id", which indexes every document whose type is
 * "device" by its id field and emits no value. The constructor stores the database and then calls
 * init, which fetches the named view from the database and installs the map function. Each
 * matching result document is turned into a DeviceEntity through addDocumentToData.
 */
package net.solveza.termin3.model.couchdb.dbviews.device;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;

import java.util.Map;

import net.solveza.termin3.model.couchdb.dbviews.AbstractView;
import net.solveza.termin3.model.couchdb.entities.CommonEntity;
import net.solveza.termin3.model.couchdb.entities.DeviceEntity;
import net.solveza.termin3.utils.LogUtil;

public class DeviceByIdView extends AbstractView {
    private static final String TAG = LogUtil.calculateTag(DeviceByIdView.class);
    private static final String VIEW_NAME = "device_by_id";
    /**
     * Couchbase Lite rebuilds the index when this version string changes, so bump it whenever the
     * map logic below changes.
     */
    private static final String VIEW_MAP_VERSION = "1";

    public DeviceByIdView(Database database) {
        // This must be set before init runs, because init reads the database field.
        this.database = database;
        init();
    }

    @Override
    protected String getViewName() {
        return VIEW_NAME;
    }

    @Override
    protected void addDocumentToData(Document document) {
        // Wraps one result document as a DeviceEntity and appends it to the inherited data list.
        data.add(new DeviceEntity(document));
    }

    private void init() {

        view = database.getView(getViewName());

        view.setMap(new Mapper() {
            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                // The type is null-checked first so equals is never called on a missing field;
                // deleted devices are not filtered out here.
                if (document.get(CommonEntity.FIELD_TYPE) != null &&
                        document.get(CommonEntity.FIELD_TYPE).equals("device")) {
                    emitter.emit(document.get(CommonEntity.FIELD_ID), null);
                }
            }
        }, VIEW_MAP_VERSION);
    }
}
