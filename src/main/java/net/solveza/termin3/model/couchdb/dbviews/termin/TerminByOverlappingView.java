/*
 * Builds a Couchbase Lite map view over confirmed, non-deleted termin documents that have staff.
 * For each staff entry with a staff id, it emits a [staff id, slot time] key for every 15-minute
 * step from the start until the end is reached. A query for one staff member and a time range then
 * finds the termins already occupying that range. The constructor stores the database before init
 * fetches the named view and registers the mapper. addDocumentToData wraps result documents as
 * TerminEntity objects.
 */
package net.solveza.termin3.model.couchdb.dbviews.termin;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.solveza.termin3.model.couchdb.dbviews.AbstractView;
import net.solveza.termin3.model.couchdb.entities.CommonEntity;
import net.solveza.termin3.model.couchdb.entities.TerminEntity;
import net.solveza.termin3.model.couchdb.utils.CouchDbParseUtil;
import net.solveza.termin3.utils.DateUtil;
import net.solveza.termin3.utils.LogUtil;

public class TerminByOverlappingView extends AbstractView {

    /**
     * Update this value whenever VIEW code changes!!!<p/>
     * Version changes enforce View map to be regenerated.
     */
    private static final String VIEW_MAP_VERSION = "12";

    private static final String VIEW_NAME = "termin_by_overlapping";

    @SuppressWarnings("unused")
    private static final String TAG = LogUtil.calculateTag(TerminByOverlappingView.class);


    public TerminByOverlappingView(Database database) {
        this.database = database;
        init();
    }

    private void init() {

        view = database.getView(getViewName());

        Mapper mapper = new Mapper() {

            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                // The staff null check guards the cast and loop below; entries without a staff id
                // are skipped inside the loop.
                if (document.get(CommonEntity.FIELD_TYPE) != null
                        && document.get(CommonEntity.FIELD_TYPE).equals("termin")
                        && document.get(CommonEntity.FIELD_TIME_DELETE) == null
                        && document.get(TerminEntity.FIELD_STATUS).equals("confirmed")
                        && document.get(TerminEntity.FIELD_STAFF) != null) {
                    for (HashMap<String, String> staffEntry : (List<HashMap<String, String>>) document.get(TerminEntity.FIELD_STAFF)) {
                        if (staffEntry.get(TerminEntity.FIELD_STAFF_ID_STAFF) != null) {

                            // The start is parsed again for each staff entry because the loop
                            // below advances startD in place. A Date reused from an earlier entry
                            // would already sit past the end and emit nothing.
                            final Date startD = CouchDbParseUtil
                                    .parseJSONDate((String) document.get(TerminEntity.FIELD_TIME_START));
                            final Date endD = CouchDbParseUtil
                                    .parseJSONDate((String) document.get(TerminEntity.FIELD_TIME_END));

                            // one key per 15-minute slot occupied by the termin
                            while(DateUtil.isTime1BeforeTime2(startD, endD)) {
                                emitter.emit(Arrays.asList(
                                        staffEntry.get(TerminEntity.FIELD_STAFF_ID_STAFF),
                                        CouchDbParseUtil.getJSONDate(startD)),
                                        null);
                                // 900000 ms is 15 minutes. For 10:00 to 10:40 the loop emits
                                // 10:00, 10:15 and 10:30, then stops at 10:45, which is past the
                                // end.
                                startD.setTime(startD.getTime() + 900000L);
                            }

                        }
                    }
                }
            }
        };

        view.setMap(mapper, VIEW_MAP_VERSION);

    }

    @Override
    protected String getViewName() {
        return VIEW_NAME;
    }

    @Override
    protected void addDocumentToData(Document doc) {
        data.add(new TerminEntity(doc));
    }
}
