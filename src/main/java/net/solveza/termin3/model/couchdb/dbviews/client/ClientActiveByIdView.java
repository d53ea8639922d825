/*
 * Indexes client documents that have no deletion time, keyed by id, so deleted clients never reach
 * the results. AbstractView.refresh queries the index and turns each matching document into a
 * ClientEntity. The map runs when documents are indexed, not per query, so start and end keys only
 * narrow an already filtered set.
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
 * View for accessing all active clients. This doesn't include clients that are
 * marked as deleted.
 * 
 */
public class ClientActiveByIdView extends AbstractView {

	private static final String VIEW_NAME = "client_active_by_id";
	/**
	 * Any change to the filter below needs a new version here, or Couchbase Lite keeps serving the
	 * index built by the old map.
	 */
	private static final String VIEW_MAP_VERSION = "7";
	private static final String TAG = LogUtil.calculateTag(ClientActiveByIdView.class);

	public ClientActiveByIdView(Database database) {
		// Assigned before init, which needs it to look up the view.
		this.database = database;
		init();
	}

	private void init() {

		view = database.getView(getViewName());
		view.setMap(new Mapper() {
			
			@Override
			public void map(Map<String, Object> document, Emitter emitter) {
				// A document is indexed only if its type is "client" and the deletion-time field
				// is absent or null; any other deletion value keeps it out.
				if(document.get(CommonEntity.FIELD_TYPE) != null && document.get(CommonEntity.FIELD_TYPE).equals("client") &&
						document.get(CommonEntity.FIELD_TIME_DELETE) == null) {
					// Keying by id lets callers fetch one active client by using the same id as
					// start and end key.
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
		// Only runs for rows that passed the deletion filter at index time.
		data.add(new ClientEntity(document));
	}

}
