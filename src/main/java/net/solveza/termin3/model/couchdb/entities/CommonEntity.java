/*
 * Gives each database entity a Couchbase Lite document plus a separate working copy of its
 * properties, which the getters and setters read and write. Changes reach the database only
 * through save, which stamps the creation or update time and user. It then writes the working copy
 * as a new revision inside a transaction and reloads the copy from that revision. delete is a soft
 * delete that stamps the delete time and user and then saves. Staff behind the create, update and
 * delete stamps are looked up on first access and cached until the matching setter runs.
 */
package net.solveza.termin3.model.couchdb.entities;

import android.util.Log;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;
import com.couchbase.lite.TransactionalTask;
import com.couchbase.lite.UnsavedRevision;
import com.couchbase.lite.internal.database.sqlite.exception.SQLiteDatabaseCorruptException;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.solveza.termin3.common.Enums;
import net.solveza.termin3.model.couchdb.CouchDbFacade;
import net.solveza.termin3.model.couchdb.helpers.CrashHelper;
import net.solveza.termin3.model.couchdb.utils.CouchDbParseUtil;
import net.solveza.termin3.utils.LogUtil;

public abstract class CommonEntity {
	private static final String TAG = LogUtil.calculateTag(CommonEntity.class);
	
    public static String FIELD_ID 			= "_id";
	public static String FIELD_TYPE 		= "type";
	public static String FIELD_TIME_CREATE 	= "time_create";
	public static String FIELD_TIME_UPDATE 	= "time_update";
	public static String FIELD_TIME_DELETE 	= "time_delete";
	public static String FIELD_USER_CREATE 	= "user_create";
	public static String FIELD_USER_UPDATE 	= "user_update";
	public static String FIELD_USER_DELETE 	= "user_delete";

	protected Document doc;

	/**
	 * Copy made in setProperties, so edits stay off the document until save writes them.
	 */
	protected Map<String, Object> properties;

	protected CommonEntity(Document doc){
		init(doc);
	}
	
	/**
	 * Starts the entity on a new empty document from the org, user or local database chosen by
	 * dbType.
	 */
	protected CommonEntity(Enums.DatabaseType dbType){
		switch (dbType) {
		case ORG:
			init(CouchDbFacade.getInstance().createEmptyDocumentForOrgDb());
			break;
		case USER:
			init(CouchDbFacade.getInstance().createEmptyDocumentForUserDb());
			break;
		case LOCAL:
			init(CouchDbFacade.getInstance().createEmptyDocumentForLocalDb());
			break;

		default:
			break;
		}
	}
	
	/**
	 * Can also point an existing entity at another document. A null document gives an empty
	 * property map, and a later save then only logs and reports it.
	 */
	public void init(Document doc){
		this.doc = doc;
		setProperties(doc == null? null: doc.getProperties());
	}
	
	private void setProperties(Map<String, Object> props){
		properties = new HashMap<>();
		if(props != null)
			properties.putAll(props);
	}

	public void save(){
		if(doc == null){
			Log.e(TAG, "Doc is null");
			LogUtil.reportToDevelopers(new Exception("doc is null"));
		} else if(doc.getDatabase() == null){
			Log.e(TAG, "Doc database is null");
			LogUtil.reportToDevelopers(new Exception("doc database is null"));
		} else {
			// A missing creation time marks the first save, which sets the create fields; later
			// saves set only the update fields and leave the create stamp as it was.
			if(getTimeCreate() == null){
				setTimeCreate(new Date());
				setUserCreate(CouchDbFacade.getInstance().getUser());
			} else {
				setTimeUpdate(new Date());
				setUserUpdate(CouchDbFacade.getInstance().getUser());
			}
			
			final int mode = 2;
			switch (mode) {
			
			case 1:
				doc.getDatabase().runInTransaction(new TransactionalTask() {
					@Override
					public boolean run() {
						boolean success = false;
						try {
							doc.putProperties(properties);
							Log.d(TAG, "updated: " + properties);
							success = true;
						} catch (SQLiteDatabaseCorruptException ex){
							CrashHelper.handleSQLDatabaseCorruption(ex);
						} catch (CouchbaseLiteException e) {
							Log.e(TAG, "Cannot update document");
							LogUtil.reportToDevelopers(e);
						}
						return success;
					}
				});
				break;
				
			case 2:
				// Returning false from the task rolls the transaction back. The two exceptions are
				// caught here, so the caller of save is not told of them.
				doc.getDatabase().runInTransaction(new TransactionalTask() {
					@Override
					public boolean run() {
						boolean success = false;
						try {
							doc.update(new Document.DocumentUpdater() {
								@Override
								public boolean update(UnsavedRevision newRevision) {
									// setUserProperties replaces only keys without a leading
									// underscore, so the revision keeps its own _id and _rev.
									// Reading the revision's properties back keeps the working
									// copy in step with what was stored.
									newRevision.setUserProperties(properties);
									setProperties(newRevision.getProperties());
									return true;
								}
							});
							success = true;
						} catch (SQLiteDatabaseCorruptException ex){
							CrashHelper.handleSQLDatabaseCorruption(ex);
						} catch (CouchbaseLiteException e) {
							Log.e(TAG, "Cannot update document");
							LogUtil.reportToDevelopers(e);
						}
						return success;
					}
				});
				break;
			default:
				break;
			}

		}
	}

	public String getId() {
		return (String)properties.get(FIELD_ID);
	}
	public void setId(String id) {
		properties.put(FIELD_ID, id);
	}

	public String getType() {
		return (String)properties.get(FIELD_TYPE);
	}

	public void setType(String type) {
		properties.put(FIELD_TYPE, type);
	}

	/**
	 * Dates are stored as JSON date strings through CouchDbParseUtil and parsed on each read.
	 */
	public Date getTimeCreate() {
		return CouchDbParseUtil.parseJSONDate((String)properties.get(FIELD_TIME_CREATE));
	}
	protected void setTimeCreate(Date timeCreate) {
		properties.put(FIELD_TIME_CREATE, CouchDbParseUtil.getJSONDate(timeCreate));
	}

	public Date getTimeUpdate() {
		return CouchDbParseUtil.parseJSONDate((String)properties.get(FIELD_TIME_UPDATE));
	}
	private void setTimeUpdate(Date timeUpdate) {
		properties.put(FIELD_TIME_UPDATE, CouchDbParseUtil.getJSONDate(timeUpdate));
	}

	public Date getTimeDelete() {
		return CouchDbParseUtil.parseJSONDate((String)properties.get(FIELD_TIME_DELETE));
	}
	private void setTimeDelete(Date timeDelete) {
		properties.put(FIELD_TIME_DELETE, CouchDbParseUtil.getJSONDate(timeDelete));
	}
	
	/**
	 * Soft delete: the document stays in the database and is only marked by a delete time.
	 */
	protected boolean isDeleted(){
		return getTimeDelete() != null;
	}
	
	/**
	 * Staff found by the create-user id on the first call and then cached; setUserCreate clears
	 * the cache.
	 */
	private StaffEntity mStaffCreate;
	public StaffEntity getUserCreate() {
		if(mStaffCreate == null){
			mStaffCreate = CouchDbFacade.getInstance().getStaffByIdUser(getUserCreateId());
		}
		return mStaffCreate;
	}

	private StaffEntity mStaffUpdate;
	public StaffEntity getUserUpdate() {
		if(mStaffUpdate == null){
			mStaffUpdate = CouchDbFacade.getInstance().getStaffByIdUser(getUserUpdateId());
		}
		return mStaffUpdate;
	}

	private StaffEntity mStaffDelete;
	public StaffEntity getUserDelete() {
		if(mStaffDelete == null){
			mStaffDelete = CouchDbFacade.getInstance().getStaffByIdUser(getUserDeleteId());
		}
		return mStaffDelete;
	}

	/**
	 * Stores only the user's id, and a null user clears it. Clearing the cached staff makes the
	 * next getUserCreate look up the new user.
	 */
	public void setUserCreate(UserEntity value) {
		properties.put(FIELD_USER_CREATE, value == null? null : value.getId());
		mStaffCreate = null;
	}

	public void setUserUpdate(UserEntity value) {
		properties.put(FIELD_USER_UPDATE, value == null? null : value.getId());
		mStaffUpdate = null;
	}

	public void setUserDelete(UserEntity value) {
		properties.put(FIELD_USER_DELETE, value == null? null : value.getId());
		mStaffDelete = null;
	}

	private String getUserCreateId() {
		return (String)properties.get(FIELD_USER_CREATE);
	}

	private String getUserUpdateId() {
		return (String)properties.get(FIELD_USER_UPDATE);
	}

	private String getUserDeleteId() {
		return (String)properties.get(FIELD_USER_DELETE);
	}
	
	/**
	 * After the delete stamp, save also sets the update stamp, or the create stamp if the entity
	 * was never saved.
	 */
	public void delete(){
		setTimeDelete(new Date());
		setUserDelete(CouchDbFacade.getInstance().getUser());
		save();
	}

	/**
	 * Entities are equal by id; one without an id is equal only to itself.
	 */
	@Override
	public boolean equals(Object another) {
		return	another == this || another instanceof CommonEntity 
				&& (getId() == null || ((CommonEntity)another).getId() == null? false 
						: (getId().equals(((CommonEntity)another).getId())));
	}

	@Override
	public int hashCode() {
		// Matches equals: an entity with an id hashes by it, and one without an id hashes by
		// identity, since equals then holds only for itself.
		return getId() == null? System.identityHashCode(this) : getId().hashCode();
	}
}
