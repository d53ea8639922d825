/*
 * Defines the "device_by_serial_view" map view, which keys live device documents by their build
 * serial field. The constructor sets the database and then runs init, which fetches the view and
 * installs the mapper. Result documents are wrapped as DeviceEntity objects. Its filter matches
 * the IMEI view: soft-deleted devices and devices with no serial are left out of the index.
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

public class DeviceBySerialView extends AbstractView {
    private static final String TAG = LogUtil.calculateTag(DeviceBySerialView.class);
    private static final String VIEW_NAME = "device_by_serial_view";
    /**
     * Changing the map logic without changing this string leaves the old index in use.
     */
    private static final String VIEW_MAP_VERSION = "3";

    public DeviceBySerialView(Database database) {
        this.database = database;
        init();
    }

    @Override
    protected String getViewName() {
        return VIEW_NAME;
    }

    @Override
    protected void addDocumentToData(Document document) {
        // Each result document becomes a DeviceEntity appended to the inherited data list.
        data.add(new DeviceEntity(document));
    }

    private void init() {

        view = database.getView(getViewName());

        view.setMap(new Mapper() {
            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                // A document passes only if its type is "device", its delete time is absent and
                // its build serial is present, which keeps a null serial out of the keys.
                if (document.get(CommonEntity.FIELD_TYPE) != null &&
                        document.get(CommonEntity.FIELD_TIME_DELETE) == null &&
                        document.get(CommonEntity.FIELD_TYPE).equals("device") &&
                        document.get(DeviceEntity.FIELD_BUILD_SERIAL) != null) {
                    emitter.emit(document.get(DeviceEntity.FIELD_BUILD_SERIAL), null);
                }
            }
        }, VIEW_MAP_VERSION);
    }
}
