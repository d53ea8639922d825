/*
 * Wraps a stored "message_template" document holding a display name and a template text, both read
 * and written as strings through the inherited properties map. TemplateCodes lists the placeholder
 * tokens, each starting with "#", that a template text can contain. The Document constructor wraps
 * an existing record, while the no-argument one starts a new record in the organization database
 * and tags it with the type.
 */
package net.solveza.termin3.model.couchdb.entities;

import com.couchbase.lite.Document;

import net.solveza.termin3.common.Enums;

public class MessageTemplateEntity extends CommonEntity {

	/**
	 * Property keys for the two fields; they are static but not final, so reassigning one changes
	 * the key for every instance.
	 */
	public static String FIELD_NAME = "name";
	public static String FIELD_TEMPLATE = "template";

	/**
	 * Token constants grouped by what they refer to: recipient, appointment, staff member and
	 * organization.
	 */
	public static class TemplateCodes {
		public static final String RECIPIENT_NAME = "#RECIPIENT_NAME";

		public static final String TERMIN_SERVICE_NAME = "#TERMIN_SERVICE_NAME";

		public static final String TERMIN_START_TIME = "#TERMIN_START_TIME";
		public static final String TERMIN_START_DATE = "#TERMIN_START_DATE";
		public static final String TERMIN_DURATION = "#TERMIN_DURATION";
		public static final String TERMIN_NOTE = "#TERMIN_NOTE";

		public static final String STAFF_NAME = "#STAFF_NAME";
		public static final String STAFF_PHONE = "#STAFF_PHONE";
		public static final String STAFF_EMAIL = "#STAFF_EMAIL";

		public static final String ORG_NAME = "#ORG_NAME";
		public static final String ORG_ADDRESS = "#ORG_ADDRESS";
	}

	public MessageTemplateEntity(Document doc) {
		super(doc);
	}

	public MessageTemplateEntity() {
		super(Enums.DatabaseType.ORG);
		setType("message_template");
	}

	public String getName() {
		// The stored value is cast to String, so a non-string value under this key raises
		// ClassCastException.
		return (String) properties.get(FIELD_NAME);
	}
	
	public void setName(String value) {
		properties.put(FIELD_NAME, value);
	}

	public String getTemplate() {
		return (String) properties.get(FIELD_TEMPLATE);
	}
	
	public void setTemplate(String value) {
		properties.put(FIELD_TEMPLATE, value);
	}
}
