/*
 * Defines the "device_by_imei_view" map view, which keys live device documents by their IMEI so a
 * device can be looked up from that number. The constructor stores the database before init
 * fetches the view and installs the mapper, and result documents become DeviceEntity objects.
 * Unlike the id view, this view skips soft-deleted documents and documents that have no IMEI.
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

public class DeviceByImeiView extends AbstractView {
    private static final String TAG = LogUtil.calculateTag(DeviceByImeiView.class);
    private static final String VIEW_NAME = "device_by_imei_view";
    /**
     * Raising this value makes Couchbase Lite discard and rebuild the stored index with the
     * current map function.
     */
    private static final String VIEW_MAP_VERSION = "4";

    public DeviceByImeiView(Database database) {
        this.database = database;
        init();
    }

    @Override
    protected String getViewName() {
        return VIEW_NAME;
    }

    @Override
    protected void addDocumentToData(Document document) {
        data.add(new DeviceEntity(document));
    }

    private void init() {

        view = database.getView(getViewName());

        view.setMap(new Mapper() {
            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                // A document is indexed only if it has a type of "device", has no delete time and
                // has a non-null IMEI, so the view never emits a null key.
                if (document.get(CommonEntity.FIELD_TYPE) != null &&
                        document.get(CommonEntity.FIELD_TIME_DELETE) == null &&
                        document.get(CommonEntity.FIELD_TYPE).equals("device") &&
                        document.get(DeviceEntity.FIELD_IMEI) != null) {
                    emitter.emit(document.get(DeviceEntity.FIELD_IMEI), null);
                }
            }
        }, VIEW_MAP_VERSION);
    }
}
