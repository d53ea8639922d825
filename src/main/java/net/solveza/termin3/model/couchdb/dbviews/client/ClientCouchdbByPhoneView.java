/*
 * Indexes non-deleted client documents whose origin is "couchdb", keyed by mobile phone. A
 * document must have both a name and a mobile phone to be indexed, so clients with a phone but no
 * name never match. AbstractView.refresh queries a phone range and wraps each document in a
 * ClientEntity.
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
 * View for getting clients from couchdb, by phone
 * 
 */
public class ClientCouchdbByPhoneView extends AbstractView {

	private static final String VIEW_NAME = "client_couchdb_by_phone";
	/**
	 * Rebuild trigger for the stored index; raise it when the map changes.
	 */
	private static final String VIEW_MAP_VERSION = "27";
	private static final String TAG = LogUtil.calculateTag(ClientCouchdbByPhoneView.class);
	
	public ClientCouchdbByPhoneView(Database database) {
		// Assigned ahead of init, which calls database.getView.
		this.database = database;
		init();
	}

	private void init() {

		view = database.getView(getViewName());
		view.setMap(new Mapper() {
			
			@Override
			public void map(Map<String, Object> document, Emitter emitter) {
				// The name is required here even though the key is the phone.
				if(document.get(CommonEntity.FIELD_TYPE) != null && "client".equals(document.get(CommonEntity.FIELD_TYPE)) &&
						"couchdb".equals(document.get(ClientEntity.FIELD_ORIGIN)) && document.get(ClientEntity.FIELD_NAME) != null && 
						document.get(ClientEntity.FIELD_PHONE_MOBILE) != null && document.get(CommonEntity.FIELD_TIME_DELETE) == null) {
					
					// The cast means the stored mobile phone must be a String; any other type
					// throws while the index is built.
					emitter.emit(((String) document.get(ClientEntity.FIELD_PHONE_MOBILE)), null);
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
		// Appends one entity per matching row to the list refresh manages.
		data.add(new ClientEntity(document));
	}

}
