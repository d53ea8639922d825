/*
 * Describes one device of a user, kept in the user database with type "device". Hardware, OS, app
 * version, locale, timezone and feature flags are plain properties, alongside the owning user's id
 * and a settings object. The settings are held as a nested map in the properties and turned into a
 * SettingsEntity with Jackson when read; save writes that object back before the common save.
 * hasChanges compares the stored copy with this one field by field, and the owning staff entry is
 * looked up through the facade and cached.
 */
package net.solveza.termin3.model.couchdb.entities;

import com.couchbase.lite.Document;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import net.solveza.termin3.common.Enums;
import net.solveza.termin3.model.couchdb.CouchDbFacade;
import net.solveza.termin3.utils.CodeUtil;

public class DeviceEntity extends CommonEntity {

	public static String FIELD_ID_USER 						= "id_user";
	public static String FIELD_IMEI 						= "imei";
	public static String FIELD_ANDROID_ID 					= "android_id";
	public static String FIELD_OS_VERSION 					= "os_version";
	public static String FIELD_TERMIN3_VERSION 				= "termin3_version";
	public static String FIELD_TERMIN3_CODE 				= "termin3_code";
	public static String FIELD_LOCALE_LANGUAGE 				= "locale_language";
	public static String FIELD_LOCALE_COUNTRY 				= "locale_country";
	public static String FIELD_LOCALE_DISPLAY_LANGUAGE 		= "locale_display_language";
	public static String FIELD_LOCALE_DISPLAY_COUNTRY 		= "locale_display_country";
	public static String FIELD_TIMEZONE_ID 					= "timezone_id";
	public static String FIELD_TIMEZONE_DISPLAY_NAME 		= "timezone_display_name";
	public static String FIELD_BUILD_BRAND 					= "build_brand";
	public static String FIELD_BUILD_MANUFACTURER 			= "build_manufacturer";
	public static String FIELD_BUILD_MODEL 					= "build_model";
	public static String FIELD_BUILD_SERIAL 				= "build_serial";
	public static String FIELD_FEATURE_TELEPHONY 			= "feature_telephony";
	public static String FIELD_FEATURE_LOCATION 			= "feature_location";
	public static String FIELD_SETTINGS						= "settings";

	/**
	 * New devices get an empty document in the user database.
	 */
	public DeviceEntity(){
		super(Enums.DatabaseType.USER);
		setType("device");
	}
	
	public DeviceEntity(Document doc) {
		super(doc);
	}

	/**
	 * Returns false for an entity with no id, unlike ClientEntity, which returns true there. With
	 * an id it reloads the stored device and reports a change if any of 18 fields differs. For
	 * example, a stored IMEI "A" against an edited IMEI "B" gives true. Settings are not compared,
	 * so an edit to the settings alone gives false.
	 */
	public boolean hasChanges(){
		boolean changed = false;
		if(getId() != null){
			DeviceEntity changeTrackerOriginal = CouchDbFacade.getInstance().getUserDeviceById(getId());
			if(	  !CodeUtil.isEqual(changeTrackerOriginal.getAndroidId(), getAndroidId())
				|| !CodeUtil.isEqual(changeTrackerOriginal.getBrand(), getBrand())
				|| !CodeUtil.isEqual(changeTrackerOriginal.getFeatureLocation(), getFeatureLocation())
				|| !CodeUtil.isEqual(changeTrackerOriginal.getFeatureTelephony(), getFeatureTelephony())
				|| !CodeUtil.isEqual(changeTrackerOriginal.getIMEI(), getIMEI())
				|| !CodeUtil.isEqual(changeTrackerOriginal.getLocaleCountry(), getLocaleCountry())
				|| !CodeUtil.isEqual(changeTrackerOriginal.getLocaleDisplayCountry(), getLocaleDisplayCountry())
				|| !CodeUtil.isEqual(changeTrackerOriginal.getLocaleDisplayLanguage(), getLocaleDisplayLanguage())
				|| !CodeUtil.isEqual(changeTrackerOriginal.getLocaleLanguage(), getLocaleLanguage())
				|| !CodeUtil.isEqual(changeTrackerOriginal.getManufacturer(), getManufacturer())
				|| !CodeUtil.isEqual(changeTrackerOriginal.getModel(), getModel())
				|| !CodeUtil.isEqual(changeTrackerOriginal.getOSVersion(), getOSVersion())
				|| !CodeUtil.isEqual(changeTrackerOriginal.getSerial(), getSerial())
				|| !CodeUtil.isEqual(changeTrackerOriginal.getTermin3Code(), getTermin3Code())
				|| !CodeUtil.isEqual(changeTrackerOriginal.getTermin3Version(), getTermin3Version())
				|| !CodeUtil.isEqual(changeTrackerOriginal.getTimezoneDisplayName(), getTimezoneDisplayName())
				|| !CodeUtil.isEqual(changeTrackerOriginal.getTimezoneId(), getTimezoneId())
				|| !CodeUtil.isEqual(changeTrackerOriginal.getUserId(), getUserId())
				)
					changed = true;
		}
		return changed;
	}

	public String getIMEI() {
		return (String)properties.get(FIELD_IMEI);
	}
	public void setIMEI(String value) {
		properties.put(FIELD_IMEI, value);
	}
	
	public String getAndroidId() {
		return (String)properties.get(FIELD_ANDROID_ID);
	}
	public void setAndroidId(String value) {
		properties.put(FIELD_ANDROID_ID, value);
	}
	
	public String getOSVersion() {
		return (String)properties.get(FIELD_OS_VERSION);
	}
	public void setOSVersion(String value) {
		properties.put(FIELD_OS_VERSION, value);
	}
	
	public String getTermin3Version() {
		return (String)properties.get(FIELD_TERMIN3_VERSION);
	}
	public void setTermin3Version(String value) {
		properties.put(FIELD_TERMIN3_VERSION, value);
	}
	
	/**
	 * Gives -1 when no code is stored; a stored value must be an Integer, because it is cast
	 * directly.
	 */
	public int getTermin3Code() {
		return properties.get(FIELD_TERMIN3_CODE) == null? -1
				: ((Integer)properties.get(FIELD_TERMIN3_CODE)).intValue();
	}
	public void setTermin3Code(int value) {
		properties.put(FIELD_TERMIN3_CODE, value);
	}
	
	public String getLocaleLanguage() {
		return (String)properties.get(FIELD_LOCALE_LANGUAGE);
	}
	public void setLocaleLanguage(String value) {
		properties.put(FIELD_LOCALE_LANGUAGE, value);
	}
	
	public String getLocaleCountry() {
		return (String)properties.get(FIELD_LOCALE_COUNTRY);
	}
	public void setLocaleCountry(String value) {
		properties.put(FIELD_LOCALE_COUNTRY, value);
	}
	
	public String getLocaleDisplayLanguage() {
		return (String)properties.get(FIELD_LOCALE_DISPLAY_LANGUAGE);
	}
	public void setLocaleDisplayLanguage(String value) {
		properties.put(FIELD_LOCALE_DISPLAY_LANGUAGE, value);
	}
	
	public String getLocaleDisplayCountry() {
		return (String)properties.get(FIELD_LOCALE_DISPLAY_COUNTRY);
	}
	public void setLocaleDisplayCountry(String value) {
		properties.put(FIELD_LOCALE_DISPLAY_COUNTRY, value);
	}
	
	public String getTimezoneId() {
		return (String)properties.get(FIELD_TIMEZONE_ID);
	}
	public void setTimezoneId(String value) {
		properties.put(FIELD_TIMEZONE_ID, value);
	}
	
	public String getTimezoneDisplayName() {
		return (String)properties.get(FIELD_TIMEZONE_DISPLAY_NAME);
	}
	public void setTimezoneDisplayName(String value) {
		properties.put(FIELD_TIMEZONE_DISPLAY_NAME, value);
	}
	
	public String getBrand() {
		return (String)properties.get(FIELD_BUILD_BRAND);
	}
	public void setBrand(String value) {
		properties.put(FIELD_BUILD_BRAND, value);
	}
	
	public String getManufacturer() {
		return (String)properties.get(FIELD_BUILD_MANUFACTURER);
	}
	public void setManufacturer(String value) {
		properties.put(FIELD_BUILD_MANUFACTURER, value);
	}
	
	public String getModel() {
		return (String)properties.get(FIELD_BUILD_MODEL);
	}
	public void setModel(String value) {
		properties.put(FIELD_BUILD_MODEL, value);
	}
	
	public String getSerial() {
		return (String)properties.get(FIELD_BUILD_SERIAL);
	}
	public void setSerial(String value) {
		properties.put(FIELD_BUILD_SERIAL, value);
	}
	
	/**
	 * A missing flag reads as false, so an absent value and a stored false compare equal in
	 * hasChanges.
	 */
	public Boolean getFeatureTelephony() {
		return properties.get(FIELD_FEATURE_TELEPHONY) == null? Boolean.FALSE
				: (Boolean)properties.get(FIELD_FEATURE_TELEPHONY);
	}
	public void setFeatureTelephony(Boolean value) {
		properties.put(FIELD_FEATURE_TELEPHONY, value);
	}

	public Boolean getFeatureLocation() {
		return properties.get(FIELD_FEATURE_LOCATION) == null? Boolean.FALSE
				: (Boolean)properties.get(FIELD_FEATURE_LOCATION);
	}
	public void setFeatureLocation(Boolean value) {
		properties.put(FIELD_FEATURE_LOCATION, value);
	}
	
	private String getUserId() {
		return (String)properties.get(FIELD_ID_USER);
	}

	private StaffEntity mStaffEntity;
	
	/**
	 * Looks up the staff entry for the stored user id on the first call and caches it. A null
	 * result is not cached, so the lookup repeats on the next call.
	 */
	public StaffEntity getStaffEntity() {
		if(mStaffEntity == null) {
			mStaffEntity = CouchDbFacade.getInstance().getStaffByIdUser(getUserId());
		}
		return mStaffEntity;
	}

	/**
	 * Stores the user's id and fills the staff cache at once, so when a staff entry is found,
	 * getStaffEntity returns it without another lookup.
	 */
	public void setUserEntity(UserEntity value) {
		properties.put(FIELD_ID_USER, value == null? null : value.getId());
		mStaffEntity = value != null? CouchDbFacade.getInstance().getStaffByIdUser(value.getId()) : null;
	}

	private void setUserId(String value) {
		properties.put(FIELD_ID_USER, value);
	}
	
	private SettingsEntity mSettings;
	
	/**
	 * Converts the stored settings map to a SettingsEntity with Jackson on the first call and then
	 * returns that same object, so changes made to it are what save writes back. When no settings
	 * are stored it returns null and checks again on the next call.
	 */
	public SettingsEntity getSettings() {
		if(mSettings == null){
			if(properties.get(FIELD_SETTINGS) == null) {
				mSettings = null;
			} else {
				ObjectMapper m = new ObjectMapper();
				mSettings = m.convertValue(properties.get(FIELD_SETTINGS), SettingsEntity.class);
			}
		}
		return mSettings;
	}
	/**
	 * Jackson turns the settings into a map of plain values, so the document stores them as nested
	 * JSON. A null value stores null under the settings key rather than removing it. The given
	 * object becomes the cached one that getSettings returns.
	 */
	public void setSettings(SettingsEntity value) {
		if(value != null){
			ObjectMapper objectMapper = new ObjectMapper();
			@SuppressWarnings("unchecked")
			Map<String, Object> props = (Map<String, Object>)objectMapper.convertValue(value, Map.class);
			properties.put(FIELD_SETTINGS, props);
		} else 
			properties.put(FIELD_SETTINGS, null);
		mSettings = value;
	}

	/**
	 * save changes
	 */
	@Override
	public void save(){
		// Writes the settings object back into properties so edits made through getSettings are
		// saved. getSettings loads the stored settings if they were never read, so they are kept.
		setSettings(getSettings());
		super.save();
	}
}
