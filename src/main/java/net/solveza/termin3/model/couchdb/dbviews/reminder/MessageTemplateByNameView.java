/*
 * Defines the "message_template_by_name_view" map view, which keys live message templates by their
 * name field so a template can be found by name. The constructor sets the database and then runs
 * init, which installs the mapper on the named view. Its filter matches the id view: the template
 * must have a create time and no delete time. Result documents become MessageTemplateEntity
 * objects.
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

public class MessageTemplateByNameView extends AbstractView {
    private static final String TAG = LogUtil.calculateTag(MessageTemplateByNameView.class);
    private static final String VIEW_NAME = "message_template_by_name_view";
    /**
     * A new value here forces Couchbase Lite to rebuild the index from scratch.
     */
    private static final String VIEW_MAP_VERSION = "1";

    public MessageTemplateByNameView(Database database) {
        this.database = database;
        init();
    }

    @Override
    protected String getViewName() {
        return VIEW_NAME;
    }

    @Override
    protected void addDocumentToData(Document document) {
        // Wraps one result document as a MessageTemplateEntity and adds it to the inherited data
        // list.
        data.add(new MessageTemplateEntity(document));
    }

    private void init() {

        view = database.getView(getViewName());

        view.setMap(new Mapper() {
            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                // The name itself is not checked, so a template without a name is emitted with a
                // null key. Two templates with the same name both appear under that key.
                if (document.get(CommonEntity.FIELD_TYPE) != null &&
                        "message_template".equals(document.get(CommonEntity.FIELD_TYPE)) &&
                        document.get(CommonEntity.FIELD_TIME_DELETE) == null &&
                        document.get(CommonEntity.FIELD_TIME_CREATE) != null) {
                    emitter.emit(document.get(MessageTemplateEntity.FIELD_NAME), null);
                }
            }
        }, VIEW_MAP_VERSION);
    }
}
