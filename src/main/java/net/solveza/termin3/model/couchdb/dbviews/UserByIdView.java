/*
 * Indexes user documents by their id field; AbstractView.refresh runs the key-range query and
 * passes each matching document here to become a UserEntity. No reduce is registered, so only the
 * row-by-row path of refresh is used.
 */
package net.solveza.termin3.model.couchdb.dbviews;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;

import java.util.Map;

import net.solveza.termin3.model.couchdb.entities.CommonEntity;
import net.solveza.termin3.model.couchdb.entities.UserEntity;
import net.solveza.termin3.utils.LogUtil;

/**
 * View for getting all users by id.
 * 
 */
public class UserByIdView extends AbstractView {

	private static final String VIEW_NAME = "user_by_id";
	/**
	 * Raising this version makes Couchbase Lite discard and rebuild the index, which is needed
	 * after any change to the map below.
	 */
	private static final String VIEW_MAP_VERSION = "3";
	private static final String TAG = LogUtil.calculateTag(UserByIdView.class);
	
	public UserByIdView(Database database) {
		// Set first because init calls database.getView.
		this.database = database;
		init();
	}

	private void init() {

		view = database.getView(getViewName());
		view.setMap(new Mapper() {
			
			@Override
			public void map(Map<String, Object> document, Emitter emitter) {
				if(document.get(CommonEntity.FIELD_TYPE) != null && document.get(CommonEntity.FIELD_TYPE).equals("user")) {
					// The key is the id, so setStartKey and setEndKey with the same id narrow the
					// result to that one user.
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
		// Called once per row by refresh, appending to the list it prepared.
		data.add(new UserEntity(document));
	}

}
