/*
 * Reads a licence reference document: start and expiration dates, an activation flag, a db_org
 * string and a monthly appointment limit. It only wraps loaded documents and has no setters.
 */
package net.solveza.termin3.model.couchdb.entities;

import com.couchbase.lite.Document;

import java.util.Date;

import net.solveza.termin3.model.couchdb.utils.CouchDbParseUtil;

public class LicenceRefEntity extends CommonEntity {

	public static String FIELD_DATE_EXPIRATION 				= "date_expiration";
	public static String FIELD_DATE_START 					= "date_start";
	public static String FIELD_ACTIVATED					= "activated";
	public static String FIELD_DB_ORG						= "db_org";
	public static String FIELD_APPOINTMENTS_PER_MONTH_LIMIT	= "appointments_per_month_limit";

	public LicenceRefEntity(Document doc) {
		super(doc);
	}

	public Date getDateExpiration() {
		return CouchDbParseUtil.parseJSONDate((String)properties.get(FIELD_DATE_EXPIRATION));
	}
	
	public Date getDateStart() {
		return CouchDbParseUtil.parseJSONDate((String)properties.get(FIELD_DATE_START));
	}

	/**
	 * A missing flag reads as false.
	 */
	public Boolean isActivated() {
		return properties.get(FIELD_ACTIVATED) == null? Boolean.FALSE
				: (Boolean)properties.get(FIELD_ACTIVATED);
	}

	public String getDbOrg() {
		return (String)properties.get(FIELD_DB_ORG);
	}

	/**
	 * No stored limit gives Integer.MAX_VALUE, in effect no limit. A string such as "50" is parsed
	 * to 50, and a string that is not a number makes Integer.valueOf throw NumberFormatException.
	 */
	public Integer getAppointmentsPerMonthLimit() {
		return properties.get(FIELD_APPOINTMENTS_PER_MONTH_LIMIT) == null? Integer.MAX_VALUE
				: (properties.get(FIELD_APPOINTMENTS_PER_MONTH_LIMIT) instanceof String)? 
						Integer.valueOf((String)properties.get(FIELD_APPOINTMENTS_PER_MONTH_LIMIT))
						: (Integer)properties.get(FIELD_APPOINTMENTS_PER_MONTH_LIMIT);
	}
}
