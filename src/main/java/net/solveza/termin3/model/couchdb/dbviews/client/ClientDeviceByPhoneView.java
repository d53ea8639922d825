/*
 * Indexes non-deleted device clients keyed by mobile phone, with the same filter as the by-name
 * view: a name, a phone and no deletion time are all required. AbstractView.refresh queries a
 * phone range and wraps each row's document in a ClientDeviceEntity. Unlike the couchdb phone
 * view, the phone is emitted without a cast, so it may be of any type.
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
 * View for getting clients from device, by phone
 * 
 */
public class ClientDeviceByPhoneView extends AbstractView {

	private static final String VIEW_NAME = "client_local_by_phone";
	/**
	 * Versions are tracked per view name, so this value is independent of the other views that
	 * also use "3".
	 */
	private static final String VIEW_MAP_VERSION = "3";
	private static final String TAG = LogUtil.calculateTag(ClientDeviceByNameView.class);
	
	public ClientDeviceByPhoneView(Database database) {
		// Set before init, which reads it.
		this.database = database;
		init();
	}

	private void init() {

		view = database.getView(getViewName());
		view.setMap(new Mapper() {
			
			@Override
			public void map(Map<String, Object> document, Emitter emitter) {
				// The name must be non-null even though only the phone is used as the key.
				if(document.get(CommonEntity.FIELD_TYPE) != null && "client".equals(document.get(CommonEntity.FIELD_TYPE)) &&
						"device".equals(document.get(ClientEntity.FIELD_ORIGIN)) && document.get(ClientEntity.FIELD_NAME) != null && 
						document.get(ClientEntity.FIELD_PHONE_MOBILE) != null && document.get(CommonEntity.FIELD_TIME_DELETE) == null) {
					
					// Keyed by phone; if several device clients share a number, a query on that
					// number returns each of them.
					emitter.emit(document.get(ClientEntity.FIELD_PHONE_MOBILE), null);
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
		// Each row becomes a ClientDeviceEntity in the list refresh manages.
		data.add(new ClientDeviceEntity(document));
	}

}
