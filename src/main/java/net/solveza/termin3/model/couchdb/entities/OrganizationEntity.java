/*
 * Wraps an organization document, exposing its db, name and business, plus working hours stored as
 * "HH:mm" strings. Each private working-hours getter parses the stored string into its Date field,
 * falling back to a default when the value is missing or unparsable. The matching public float
 * getter must call it first, because it reads hours and minutes from that freshly set field. The
 * end of the working day has extra handling, so that 00:00 reads as 24:00.
 */
package net.solveza.termin3.model.couchdb.entities;

import com.couchbase.lite.Document;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.solveza.termin3.utils.DateUtil;

public class OrganizationEntity extends CommonEntity {

	/**
	 * One shared formatter instance parses and formats the working hours of every entity.
	 */
	public static final DateFormat WORKING_HOURS_TF = new SimpleDateFormat("HH:mm");

	private Date workingHoursFrom;
	private Date workingHoursTo;

	public OrganizationEntity(Document doc) {
		super(doc);
	}

	public String getDb() {
		return (String) properties.get("db");
	}

	public String getName() {
		return (String) properties.get("name");
	}
	
	public void setName(String name) {
		properties.put("name", name);
	}

	public String getBusiness() {
		return (String) properties.get("business");
	}
	
	public void setBusiness(String business) {
		properties.put("business", business);
	}

	private String getWorkingHoursFrom() {
		try {
			// A missing value casts to null and parse then throws, so absent and malformed strings
			// both take the fallback below, which is midnight today.
			workingHoursFrom = WORKING_HOURS_TF.parse(((String) properties.get("working_hours_from")));
		} catch (Exception e) {
			workingHoursFrom = DateUtil.setHoursAndMinutes(new Date(), 0, 0);
		}
		return WORKING_HOURS_TF.format(workingHoursFrom);
	}

	public float getWorkingHoursFromAsFloat() {
		// Called only for its side effect of refreshing workingHoursFrom; the returned string is
		// discarded.
		getWorkingHoursFrom();
		float hour = DateUtil.getHours(workingHoursFrom);
		// Minutes are converted to a fraction of an hour by float division, so "08:30" gives 8 +
		// 30/60 = 8.5.
		return hour + (float) DateUtil.getMinutes(workingHoursFrom) / 60;
	}

	public void setWorkingHoursFrom(String workingHoursFrom) {
		properties.put("working_hours_from", workingHoursFrom);
	}

	private String getWorkingHoursTo() {
		try {
			workingHoursTo = WORKING_HOURS_TF.parse(((String) properties.get("working_hours_to")));
		} catch (Exception e) {
			// The fallback asks DateUtil for hour 24, meant as the end of the day; the check below
			// maps a formatted "00:00" to "24:00".
			workingHoursTo = DateUtil.setHoursAndMinutes(new Date(), 24, 0);
		}
		String result = WORKING_HOURS_TF.format(workingHoursTo);
		if ("00:00".equals(result)) {
			// special handling for 00:00, which is interpreted as end day
			result = "24:00";
		}
		return result;
	}

	public float getWorkingHoursToAsFloat() {
		getWorkingHoursTo();
		float hour = DateUtil.getHours(workingHoursTo);
		float minute = DateUtil.getMinutes(workingHoursTo);
		// A stored "00:00" gives 24.0 instead of 0, so a range that ends at midnight still sorts
		// after its start; "17:45" gives 17.75.
		if (hour == 0 && minute == 0) {
			// special handling for 00:00, which is interpreted as end day
			hour = 24;
		}
		return hour + minute / 60;
	}

	public void setWorkingHoursTo(String workingHoursTo) {
		properties.put("working_hours_to", workingHoursTo);
	}

	@Override
	public String toString() {
		// Produces the name alone, or "name, business" when a business value is present.
		StringBuilder sb = new StringBuilder(getName());
		
		if (getBusiness() != null) {
			sb.append(", ").append(getBusiness());
		}
		
		return sb.toString();
	}

}
