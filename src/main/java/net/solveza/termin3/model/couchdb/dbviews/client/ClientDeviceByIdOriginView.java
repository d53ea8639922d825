/*
 * Indexes client documents whose origin is "device", keyed by their origin id, so a device record
 * can be found from the id it came with. No deletion check is made, so deleted device clients are
 * still returned. AbstractView.refresh queries the index and wraps each hit in a
 * ClientDeviceEntity, not a ClientEntity.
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
 * View for getting clients from device, by origin id.
 * 
 */
public class ClientDeviceByIdOriginView extends AbstractView {

	private static final String VIEW_NAME = "client_device_by_id_origin";
	/**
	 * A new value makes Couchbase Lite drop the old index and re-run the map over all documents.
	 */
	private static final String VIEW_MAP_VERSION = "9";
	private static final String TAG = LogUtil.calculateTag(ClientDeviceByIdOriginView.class);
	
	public ClientDeviceByIdOriginView(Database database) {
		// Needed by init to obtain the view.
		this.database = database;
		init();
	}

	private void init() {

		view = database.getView(getViewName());
		view.setMap(new Mapper() {
			
			@Override
			public void map(Map<String, Object> document, Emitter emitter) {
				// Only type, origin "device" and a non-null origin id are checked; name, phone and
				// deletion time play no part.
				if(document.get(CommonEntity.FIELD_TYPE) != null && "client".equals(document.get(CommonEntity.FIELD_TYPE)) &&
						"device".equals(document.get(ClientEntity.FIELD_ORIGIN)) && document.get(ClientEntity.FIELD_ID_ORIGIN) != null) {
					
					// Querying with the same origin id as start and end key gives every device
					// client carrying that id; if several exist, all are returned.
					emitter.emit(document.get(ClientEntity.FIELD_ID_ORIGIN), null);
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
		// Device clients are wrapped as ClientDeviceEntity.
		data.add(new ClientDeviceEntity(document));
	}

}
