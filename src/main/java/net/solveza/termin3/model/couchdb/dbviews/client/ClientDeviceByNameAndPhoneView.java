/*
 * Indexes non-deleted device clients under a compound key made of name and mobile phone, so both
 * can be matched in a single query. Only documents of type "client" with origin "device", a name
 * and a mobile phone are indexed. AbstractView.refresh passes the list keys straight to the query
 * and wraps each hit in a ClientDeviceEntity. For example, setStartKey and setEndKey both set to
 * Arrays.asList("Ana", "555") return only clients whose name is "Ana" and whose phone is "555".
 */
package net.solveza.termin3.model.couchdb.dbviews.client;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;

import java.util.Arrays;
import java.util.Map;

import net.solveza.termin3.model.couchdb.dbviews.AbstractView;
import net.solveza.termin3.model.couchdb.entities.ClientDeviceEntity;
import net.solveza.termin3.model.couchdb.entities.ClientEntity;
import net.solveza.termin3.model.couchdb.entities.CommonEntity;
import net.solveza.termin3.utils.LogUtil;

/**
 * View for getting clients from device by name and phone
 * 
 */
public class ClientDeviceByNameAndPhoneView extends AbstractView {

	/**
	 * The stored index name; it must stay unique among views in the same database.
	 */
	private static final String VIEW_NAME = "client_local_by_name_and_phone";
	/**
	 * Raise this whenever the map changes, so Couchbase Lite rebuilds the stored index.
	 */
	private static final String VIEW_MAP_VERSION = "40";
	private static final String TAG = LogUtil.calculateTag(ClientDeviceByNameAndPhoneView.class);
	
	public ClientDeviceByNameAndPhoneView(Database database) {
		// Set before init, which reads it.
		this.database = database;
		init();
	}

	private void init() {

		view = database.getView(getViewName());
		view.setMap(new Mapper() {
			
			@Override
			public void map(Map<String, Object> document, Emitter emitter) {
				// Both key parts must be non-null, which is why name and phone are required.
				if(document.get(CommonEntity.FIELD_TYPE) != null && "client".equals(document.get(CommonEntity.FIELD_TYPE)) &&
						"device".equals(document.get(ClientEntity.FIELD_ORIGIN)) && document.get(ClientEntity.FIELD_NAME) != null && 
						document.get(ClientEntity.FIELD_PHONE_MOBILE) != null && document.get(CommonEntity.FIELD_TIME_DELETE) == null) {
					
					// List keys sort element by element, by name first and then by phone, so a
					// range over the first element alone still groups all phones for one name.
					emitter.emit(Arrays.asList(document.get(ClientEntity.FIELD_NAME), document.get(ClientEntity.FIELD_PHONE_MOBILE)), null);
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
		// One ClientDeviceEntity per matching row.
		data.add(new ClientDeviceEntity(document));
	}

}
