/*
 * Indexes client documents whose origin is "couchdb", keyed by name, leaving out those without a
 * name and those with a deletion time. AbstractView.refresh runs a range query over names and
 * wraps each hit in a ClientEntity. For example, a client with origin "couchdb", name "Ana" and no
 * deletion time is emitted under key "Ana", so a query from "A" to "B" returns it.
 */
package net.solveza.termin3.model.couchdb.dbviews.client;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;

import java.util.Map;

import net.solveza.termin3.model.couchdb.dbviews.AbstractView;
import net.solveza.termin3.model.couchdb.entities.ClientEntity;
import net.solveza.termin3.model.couchdb.entities.CommonEntity;
import net.solveza.termin3.utils.LogUtil;

/**
 * View for getting clients from couchdb, by name.
 * 
 */
public class ClientCouchdbByNameView extends AbstractView {

	private static final String VIEW_NAME = "client_couchdb_by_name";
	/**
	 * Changing this string forces Couchbase Lite to rebuild the index from scratch.
	 */
	private static final String VIEW_MAP_VERSION = "27";
	private static final String TAG = LogUtil.calculateTag(ClientCouchdbByNameView.class);
	
	public ClientCouchdbByNameView(Database database) {
		// Set before init, which reads it.
		this.database = database;
		init();
	}

	private void init() {

		view = database.getView(getViewName());
		view.setMap(new Mapper() {
			
			@Override
			public void map(Map<String, Object> document, Emitter emitter) {
				// Four conditions must all hold: type "client", origin "couchdb", a non-null name,
				// and no deletion time; failing any of them keeps the document out of the index.
				if(document.get(CommonEntity.FIELD_TYPE) != null && "client".equals(document.get(CommonEntity.FIELD_TYPE)) &&
						"couchdb".equals(document.get(ClientEntity.FIELD_ORIGIN)) && document.get(ClientEntity.FIELD_NAME) != null && 
						document.get(CommonEntity.FIELD_TIME_DELETE) == null) {
					// The name is the key, so rows come back sorted by name, and reversed when
					// setDescending(true) is used.
					emitter.emit(document.get(ClientEntity.FIELD_NAME), null);
				}
			}
			
		}, VIEW_MAP_VERSION);
	}

	@Override
	protected String getViewName() {
		return VIEW_NAME;
	}

	@Override
	protected void addDocumentToData(Document document) {
		// Builds a ClientEntity for each row, even though origin is "couchdb".
		data.add(new ClientEntity(document));
	}

}
