/*
 * Keeps a client's name, mobile phone number and origin fields in the entity's property map and
 * passes them between Android components as a Parcel. Clients built from a name and phone go into
 * the org database with origin "couchdb". hasChanges compares the name and phone against the
 * stored copy fetched by id.
 */
package net.solveza.termin3.model.couchdb.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.couchbase.lite.Document;

import net.solveza.termin3.common.Enums;
import net.solveza.termin3.model.couchdb.CouchDbFacade;
import net.solveza.termin3.utils.CodeUtil;
import net.solveza.termin3.utils.ParcelableUtils;

public class ClientEntity extends CommonEntity implements Parcelable {

	public static String FIELD_NAME 		= "name";
	public static String FIELD_PHONE_MOBILE = "phone_mobile";
	public static String FIELD_ORIGIN 		= "origin";
	public static String FIELD_ID_ORIGIN	= "id_origin";
	public static String FIELD_DEVICE_IMEI	= "device_imei";
	
	protected ClientEntity(Enums.DatabaseType dbType) {
		super(dbType);
	}
	
	public ClientEntity(Document doc) {
		super(doc);
	}
	
	public ClientEntity(String name, String phoneMobile){
		super(Enums.DatabaseType.ORG);
		setType("client");
		setName(name);
		setPhoneMobile(phoneMobile);
		setOrigin("couchdb");
	}


	/**
	 * Returns true for an entity with no id, since it has never been stored. Otherwise it reloads
	 * the stored client by id and reports a change only when the name or mobile phone differs, so
	 * edits to origin, id origin or IMEI alone give false.
	 */
	public boolean hasChanges(){
		boolean changed = true;
		if(getId() != null){
			ClientEntity changeTrackerOriginal = CouchDbFacade.getInstance().getClientById(getId());
			if(	CodeUtil.isEqual(changeTrackerOriginal.getName(), getName())
				&& CodeUtil.isEqual(changeTrackerOriginal.getPhoneMobile(), getPhoneMobile())
				)
					changed = false;
		}
		return changed;
	}

	public String getName() {
		return (String)properties.get(FIELD_NAME);
	}
	public void setName(String name) {
		properties.put(FIELD_NAME, name);
	}
	public String getPhoneMobile() {
		return (String)properties.get(FIELD_PHONE_MOBILE);
	}
	public void setPhoneMobile(String phoneMobile) {
		properties.put(FIELD_PHONE_MOBILE, phoneMobile);
	}

	public String getOrigin() {
		return (String)properties.get(FIELD_ORIGIN);
	}
	public void setOrigin(String origin) {
		properties.put(FIELD_ORIGIN, origin);
	}

	public String getIdOrigin() {
		return (String)properties.get(FIELD_ID_ORIGIN);
	}
	public void setIdOrigin(String idOrigin) {
		properties.put(FIELD_ID_ORIGIN, idOrigin);
	}
	
	public String getDeviceIMEI() {
		return (String)properties.get(FIELD_DEVICE_IMEI);
	}
	public void setDeviceIMEI(String deviceIMEI) {
		properties.put(FIELD_DEVICE_IMEI, deviceIMEI);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes six strings in a fixed order that the Parcel constructor below reads back in the
		// same order; adding or moving a field means changing both.
		ParcelableUtils.write(dest, getId());
		ParcelableUtils.write(dest, getName());
		ParcelableUtils.write(dest, getPhoneMobile());
		ParcelableUtils.write(dest, getOrigin());
		ParcelableUtils.write(dest, getIdOrigin());
		ParcelableUtils.write(dest, getDeviceIMEI());
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public ClientEntity createFromParcel(Parcel in) {
			return new ClientEntity(in);
		}

		public ClientEntity[] newArray(int size) {
			return new ClientEntity[size];
		}
	};

	/**
	 * Rebuilds the client on a new empty document from the org database and then restores the id
	 * and fields. A ClientDeviceEntity sent this way therefore comes back as a ClientEntity tied
	 * to the org database.
	 */
	private ClientEntity(Parcel in) {
		this(Enums.DatabaseType.ORG);
		setId(ParcelableUtils.readString(in));
		setName(ParcelableUtils.readString(in));
		setPhoneMobile(ParcelableUtils.readString(in));
		setOrigin(ParcelableUtils.readString(in));
		setIdOrigin(ParcelableUtils.readString(in));
		setDeviceIMEI(ParcelableUtils.readString(in));
	}
}
