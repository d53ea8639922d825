/*
 * Defines the "message_template_by_id" map view, which indexes message template documents by their
 * id field. The constructor stores the database before init fetches the view and installs the
 * mapper. Only templates that have a create time and no delete time reach the index, and each
 * result document is wrapped as a MessageTemplateEntity.
 */
package net.solveza.termin3.model.couchdb.dbviews.reminder;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;

import java.util.Map;

import net.solveza.termin3.model.couchdb.dbviews.AbstractView;
import net.solveza.termin3.model.couchdb.entities.CommonEntity;
import net.solveza.termin3.model.couchdb.entities.MessageTemplateEntity;
import net.solveza.termin3.utils.LogUtil;

public class MessageTemplateByIdView extends AbstractView {
    private static final String TAG = LogUtil.calculateTag(MessageTemplateByIdView.class);
    private static final String VIEW_NAME = "message_template_by_id";
    /**
     * Bump this when the filter or the key changes; otherwise Couchbase Lite keeps serving the
     * index built by the earlier map function.
     */
    private static final String VIEW_MAP_VERSION = "1";

    public MessageTemplateByIdView(Database database) {
        this.database = database;
        init();
    }

    @Override
    protected String getViewName() {
        return VIEW_NAME;
    }

    @Override
    protected void addDocumentToData(Document document) {
        // Each result document becomes a MessageTemplateEntity appended to the inherited data
        // list.
        data.add(new MessageTemplateEntity(document));
    }

    private void init() {

        view = database.getView(getViewName());

        view.setMap(new Mapper() {
            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                // Calling equals on the literal would already handle a null type; beyond that, a
                // template is indexed only when its create time is set and its delete time is
                // absent.
                if (document.get(CommonEntity.FIELD_TYPE) != null &&
                        "message_template".equals(document.get(CommonEntity.FIELD_TYPE)) &&
                        document.get(CommonEntity.FIELD_TIME_DELETE) == null &&
                        document.get(CommonEntity.FIELD_TIME_CREATE) != null) {
                    emitter.emit(document.get(CommonEntity.FIELD_ID), null);
                }
            }
        }, VIEW_MAP_VERSION);
    }
}
