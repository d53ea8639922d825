/*
 * Indexes non-deleted device clients keyed by name, for range or exact-name lookups through
 * AbstractView.refresh, which wraps each hit in a ClientDeviceEntity. The filter also requires a
 * mobile phone, so device clients without a phone never appear here even though the key is only
 * the name. It uses the same filter as the by-phone view, so the two indexes cover the same set of
 * documents.
 */
package net.solveza.termin3.model.couchdb.dbviews.client;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;

import java.util.Map;

import net.solveza.termin3.model.couchdb.dbviews.AbstractView;
import net.solveza.termin3.model.couchdb.entities.ClientDeviceEntity;
import net.solveza.termin3.model.couchdb.entities.ClientEntity;
import net.solveza.termin3.model.couchdb.entities.CommonEntity;
import net.solveza.termin3.utils.LogUtil;

/**
 * View for getting clients from device, by name.
 * 
 */
public class ClientDeviceByNameView extends AbstractView {

	private static final String VIEW_NAME = "client_local_by_name";
	/**
	 * Couchbase Lite compares this with the stored version and re-indexes when they differ.
	 */
	private static final String VIEW_MAP_VERSION = "3";
	private static final String TAG = LogUtil.calculateTag(ClientDeviceByNameView.class);
	
	public ClientDeviceByNameView(Database database) {
		// Must precede init, which looks up the view from it.
		this.database = database;
		init();
	}

	private void init() {

		view = database.getView(getViewName());
		view.setMap(new Mapper() {
			
			@Override
			public void map(Map<String, Object> document, Emitter emitter) {
				// A document is indexed only with type "client", origin "device", a non-null name,
				// a non-null mobile phone and no deletion time.
				if(document.get(CommonEntity.FIELD_TYPE) != null && "client".equals(document.get(CommonEntity.FIELD_TYPE)) &&
						"device".equals(document.get(ClientEntity.FIELD_ORIGIN)) && document.get(ClientEntity.FIELD_NAME) != null && 
						document.get(ClientEntity.FIELD_PHONE_MOBILE) != null && document.get(CommonEntity.FIELD_TIME_DELETE) == null) {
					
					// Clients sharing a name each produce their own row under the same key, so an
					// exact-name query can return several entities.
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
		// Appends to the list refresh has just cleared.
		data.add(new ClientDeviceEntity(document));
	}

}
