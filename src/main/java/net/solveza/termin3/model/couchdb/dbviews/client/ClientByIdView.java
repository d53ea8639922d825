/*
 * Indexes every client document by id, with no check on deletion time, so clients marked deleted
 * are still returned. AbstractView.refresh queries the index and wraps each matching document in a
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
 * View for accessing all clients, even those that are previously deleted.
 * 
 */
public class ClientByIdView extends AbstractView {

	private static final String VIEW_NAME = "client_by_id";
	/**
	 * Couchbase Lite rebuilds this index when the version string differs from the stored one.
	 */
	private static final String VIEW_MAP_VERSION = "7";
	private static final String TAG = LogUtil.calculateTag(ClientByIdView.class);

	public ClientByIdView(Database database) {
		// Needed before init, which obtains the view from the database.
		this.database = database;
		init();
	}

	private void init() {

		view = database.getView(getViewName());
		view.setMap(new Mapper() {
			
			@Override
			public void map(Map<String, Object> document, Emitter emitter) {
				// Only the type is checked; a client with a deletion time set is indexed like any
				// other.
				if(document.get(CommonEntity.FIELD_TYPE) != null && document.get(CommonEntity.FIELD_TYPE).equals("client")) {
					// Id key with no value; refresh fetches each document itself.
					emitter.emit(document.get(CommonEntity.FIELD_ID), null);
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
		// Appends to the list refresh has just emptied.
		data.add(new ClientEntity(document));
	}

}
