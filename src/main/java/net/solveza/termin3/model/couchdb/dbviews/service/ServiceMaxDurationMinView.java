/*
 * Finds the longest service duration with a map-reduce view. Every undeleted service emits its
 * duration under one shared key, and the reducer folds those values into a single maximum. Results
 * are read as the reduced value, so no entities are collected.
 */
package net.solveza.termin3.model.couchdb.dbviews.service;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Reducer;

import java.util.List;
import java.util.Map;

import net.solveza.termin3.model.couchdb.dbviews.AbstractView;
import net.solveza.termin3.model.couchdb.entities.CommonEntity;
import net.solveza.termin3.model.couchdb.entities.ServiceEntity;
import net.solveza.termin3.utils.LogUtil;

public class ServiceMaxDurationMinView extends AbstractView {

    private static final String TAG = LogUtil.calculateTag(ServiceMaxDurationMinView.class);

    private static final String VIEW_MAP_VERSION = "3";
    private static final String VIEW_NAME = "service_max_duration";

    public ServiceMaxDurationMinView(Database database) {
        this.database = database;
        init();
    }

    private void init() {
        view = database.getView(getViewName());
        view.setMapReduce(new Mapper() {
            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                if (document.get(CommonEntity.FIELD_TYPE) != null
                        && document.get(CommonEntity.FIELD_TYPE).equals("service")
                        && document.get(CommonEntity.FIELD_TIME_DELETE) == null) {
                    // The constant key puts every row in one group, so reducing with or without
                    // grouping gives the same single number.
                    emitter.emit("duration", document.get(ServiceEntity.FIELD_DURATION_MIN));
                }
            }
        }, new Reducer() {
            @Override
            public Object reduce(List<Object> keys, List<Object> values, boolean rereduce) {
                // Starting at 0 makes an empty set reduce to 0. The same loop handles rereduce,
                // where the values are earlier maxima. For example, durations 30, 90 and 45 give
                // 90.
                int max = 0;
                for (Object dur : values) {
                    // The cast needs each value to be an Integer.
                    max = Math.max(max, (int) dur);
                }
                return max;
            }
        }, VIEW_MAP_VERSION);
    }

    @Override
    protected String getViewName() {
        return VIEW_NAME;
    }

    /**
     * Adds nothing to data, because rows here carry a reduced number rather than a document.
     */
    @Override
    protected void addDocumentToData(Document doc) {
    }

}
