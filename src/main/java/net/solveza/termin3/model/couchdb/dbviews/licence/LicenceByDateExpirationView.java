/*
 * Defines the "licence_by_date_expiration" map view, which keys every document of type "licence"
 * by its expiration date field so licences can be read in date order or by date range. The
 * constructor stores the database before init fetches the view and installs the mapper. Results
 * are wrapped as LicenceRefEntity objects.
 */
package net.solveza.termin3.model.couchdb.dbviews.licence;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;

import java.util.Map;

import net.solveza.termin3.model.couchdb.dbviews.AbstractView;
import net.solveza.termin3.model.couchdb.entities.CommonEntity;
import net.solveza.termin3.model.couchdb.entities.LicenceRefEntity;
import net.solveza.termin3.utils.LogUtil;

public class LicenceByDateExpirationView extends AbstractView {
    private static final String TAG = LogUtil.calculateTag(LicenceByDateExpirationView.class);
    private static final String VIEW_NAME = "licence_by_date_expiration";
    /**
     * Couchbase Lite reindexes all documents when this version differs from the one stored with
     * the view.
     */
    private static final String VIEW_MAP_VERSION = "4";

    public LicenceByDateExpirationView(Database database) {
        this.database = database;
        init();
    }

    @Override
    protected String getViewName() {
        return VIEW_NAME;
    }

    @Override
    protected void addDocumentToData(Document document) {
        // Builds a LicenceRefEntity from each result document and adds it to the inherited data
        // list.
        data.add(new LicenceRefEntity(document));
    }

    private void init() {

        view = database.getView(getViewName());

        view.setMap(new Mapper() {
            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                // Only the type is tested: deleted licences are included, and a licence with no
                // expiration date is still emitted, with a null key, which sorts before any date
                // value.
                if (document.get(CommonEntity.FIELD_TYPE) != null &&
                        document.get(CommonEntity.FIELD_TYPE).equals("licence")) {
                    emitter.emit(document.get(LicenceRefEntity.FIELD_DATE_EXPIRATION), null);
                }
            }
        }, VIEW_MAP_VERSION);
    }
}
