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

/**
 * Map view keyed by staff, start and create time over confirmed, live termins. Multi-day termins
 * get extra keys so that they show up on every day they cover.
 */
public class TerminByTimeStartView extends AbstractView {

    /**
     * Update this value whenever VIEW code changes!!!<p/>
     * Version changes enforce View map to be regenerated.
     */
    private static final String VIEW_MAP_VERSION = "14";

    private static final String VIEW_NAME = "termin_by_time_start";

    @SuppressWarnings("unused")
    private static final String TAG = LogUtil.calculateTag(TerminByTimeStartView.class);


    public TerminByTimeStartView(Database database) {
        this.database = database;
        init();
    }

    private void init() {

        view = database.getView(getViewName());

        Mapper mapper = new Mapper() {

            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                if (document.get(CommonEntity.FIELD_TYPE) != null
                        && document.get(CommonEntity.FIELD_TYPE).equals("termin")
                        && document.get(CommonEntity.FIELD_TIME_DELETE) == null
                        && document.get(TerminEntity.FIELD_STATUS).equals("confirmed")
                        && document.get(TerminEntity.FIELD_STAFF) != null) {
                    for (HashMap<String, String> staffEntry : (List<HashMap<String, String>>) document.get(TerminEntity.FIELD_STAFF)) {
                        // Staff entries without a staff id get no keys.
                        if (staffEntry.get(TerminEntity.FIELD_STAFF_ID_STAFF) != null) {
                            emitter.emit(Arrays.asList(
                                    staffEntry.get(TerminEntity.FIELD_STAFF_ID_STAFF),
                                    document.get(TerminEntity.FIELD_TIME_START),
                                    document.get(CommonEntity.FIELD_TIME_CREATE)
                                    ),
                                    null);

                            final Date timeStart = CouchDbParseUtil.parseJSONDate((String) document.get(TerminEntity.FIELD_TIME_START));
                            final Date timeEnd = CouchDbParseUtil.parseJSONDate((String) document.get(TerminEntity.FIELD_TIME_END));

                            // termins spanning midnight also get a key for each following day
                            if(!DateUtil.isSameDay(timeStart, timeEnd)) {
                                // The stop is the day after the day of the termin's last minute,
                                // and the loop runs until it reaches that day, so that day is
                                // included. Example: 22:00 on the 3rd to 02:00 on the 4th emits the
                                // start key plus a midnight key for the 4th; an end at 00:00 on the
                                // 4th emits none for the 4th.
                                Date timeMidnight = DateUtil.addDays(DateUtil.trimTime(timeStart), 1);
                                final Date timeMidnightStop = DateUtil.addDays(DateUtil.trimTime(DateUtil.addMinutes(timeEnd, -1)), 1);
                                while(!DateUtil.isSameDay(timeMidnight, timeMidnightStop)) {
                                    // Continuation keys use the midnight of each day in place of
                                    // the start time, so a day-range query still matches them.
                                    emitter.emit(Arrays.asList(
                                            staffEntry.get(TerminEntity.FIELD_STAFF_ID_STAFF),
                                            CouchDbParseUtil.getJSONDate(timeMidnight),
                                            document.get(CommonEntity.FIELD_TIME_CREATE)
                                    ),
                                            null);

                                    timeMidnight = DateUtil.addDays(timeMidnight, 1);
                                }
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
