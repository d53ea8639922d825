/*
 * Wraps a staff member's database document as a user with extra read-only fields for the linked
 * database user, user id and role in the organisation, all read from the inherited properties map.
 */
package net.solveza.termin3.model.couchdb.entities;

import com.couchbase.lite.Document;

public class StaffEntity extends UserEntity {

  public static String FIELD_DB_USER = "db_user";
  public static String FIELD_ID_USER = "id_user";
  public static String FIELD_ROLE_IN_ORG = "role_in_org";

  public StaffEntity(Document doc) {
    super(doc);
  }

  public String getDbUser() {
    return (String)properties.get(FIELD_DB_USER);
  }

  public String getIdUser() {
    return (String)properties.get(FIELD_ID_USER);
  }

  public String getRoleInOrg() {
    return (String)properties.get(FIELD_ROLE_IN_ORG);
  }
}
