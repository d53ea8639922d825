/*
 * Builds a Couchbase Lite map view over recurring_meta documents that are not deleted and have
 * both a start and an end date. It emits one day key for the start day and for each further day
 * through the end day, so a query for one day finds every recurrence active on it. The constructor
 * stores the database before calling init, because init needs it to fetch the named view and
 * register the mapper. addDocumentToData wraps result documents as RecurringMetaEntity objects in
 * the inherited data list.
 */
package net.solveza.termin3.model.couchdb.dbviews.termin;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;

import java.util.Date;
import java.util.Map;

import net.solveza.termin3.model.couchdb.dbviews.AbstractView;
import net.solveza.termin3.model.couchdb.entities.CommonEntity;
import net.solveza.termin3.model.couchdb.entities.RecurringMetaEntity;
import net.solveza.termin3.model.couchdb.utils.CouchDbParseUtil;
import net.solveza.termin3.utils.DateUtil;
import net.solveza.termin3.utils.LogUtil;

public class RecurringMetaByActiveDateWithoutForeverView extends AbstractView {

    /**
     * Update this value whenever VIEW code changes!!!<p/>
     * Version changes enforce View map to be regenerated.
     */
    private static final String VIEW_MAP_VERSION = "11";

    /**
     * Couchbase Lite stores the view index under this name, so renaming it gives a new view with
     * its own index.
     */
    private static final String VIEW_NAME = "recurring_meta_by_active_date_without_forever_id";

    @SuppressWarnings("unused")
    private static final String TAG = LogUtil.calculateTag(RecurringMetaByActiveDateWithoutForeverView.class);


    public RecurringMetaByActiveDateWithoutForeverView(Database database) {
        this.database = database;
        init();
    }

    private void init() {

        view = database.getView(getViewName());

        Mapper mapper = new Mapper() {

            @Override
            public void map(Map<String, Object> document, Emitter emitter) {

                if (document.get(CommonEntity.FIELD_TYPE) != null
                        && document.get(CommonEntity.FIELD_TYPE).equals("recurring_meta")
                        && document.get(CommonEntity.FIELD_TIME_DELETE) == null) {

                    // Create time and original termin id are only filters and are never emitted. A
                    // null end date routes the document to RecurringMetaByStartDateOnlyForeverView
                    // instead, so each qualifying recurring meta lands in exactly one of the two
                    // views.
                    if(document.get(CommonEntity.FIELD_TIME_CREATE) != null
                            && document.get(RecurringMetaEntity.FIELD_ID_TERMIN_ORIGINAL) != null
                            && document.get(RecurringMetaEntity.FIELD_START_DATE) != null
                            && document.get(RecurringMetaEntity.FIELD_END_DATE) != null) {

                        // Both dates are parsed here because the loop below walks from the start
                        // day to the end day.
                        final Date timeStart = CouchDbParseUtil.parseJSONDate((String) document.get(RecurringMetaEntity.FIELD_START_DATE));
                        final Date timeEnd = CouchDbParseUtil.parseJSONDate((String) document.get(RecurringMetaEntity.FIELD_END_DATE));

                        emitter.emit(CouchDbParseUtil.getJSONDate(DateUtil.trimTime(timeStart)), null);

                        // emit one key per further day the recurrence is active
                        if(!DateUtil.isSameDay(timeStart, timeEnd)) {
                            // Example: a start on the 3rd and an end on the 5th emits the 3rd
                            // above, then the 4th and 5th here. The stop is the 6th, one day past
                            // the end, so the end day itself is included.
                            Date timeMidnight = DateUtil.addDays(DateUtil.trimTime(timeStart), 1);
                            final Date timeMidnightStop = DateUtil.addDays(DateUtil.trimTime(timeEnd), 1);
                            while(DateUtil.isDay1BeforeDay2(timeMidnight, timeMidnightStop)) {
                                emitter.emit(CouchDbParseUtil.getJSONDate(timeMidnight), null);

                                timeMidnight = DateUtil.addDays(timeMidnight, 1);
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
        // Each result document becomes a RecurringMetaEntity appended to the inherited data list.
        data.add(new RecurringMetaEntity(doc));
    }
}
