/*
 * Wraps a user document, reading and writing its fields through the inherited properties map. The
 * info section is stored as a plain map under "info" and converted to and from UserInfoEntity with
 * Jackson; save always re-serializes the cached info before persisting, so edits made on the
 * object returned by getInfo are kept. occupationInCurrentTermin lives only in memory and is set
 * by appointment code for the appointment being handled.
 */
package net.solveza.termin3.model.couchdb.entities;

import com.couchbase.lite.Document;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

import net.solveza.termin3.model.couchdb.codes.OccupationCode;
import net.solveza.termin3.utils.LogUtil;

public class UserEntity extends CommonEntity {

  public static String FIELD_USERNAME = "username";
  public static String FIELD_NAME = "name";
  public static String FIELD_EMAIL_SECONDARY = "email_secondary";
  public static String FIELD_OCCUPATION = "occupation";
  public static String FIELD_PHONE = "phone";
  public static String FIELD_POSITION = "position";
  public static String FIELD_DB = "db";
  public static String FIELD_DB_ORG_CURRENT = "db_org_current";
  public static String FIELD_INFO = "info";

  private UserInfoEntity mInfo;
  private String occupationInCurrentTermin;

  public UserEntity(Document doc) {
    super(doc);
  }

  public String getEmailSecondary() {
    return (String)properties.get(FIELD_EMAIL_SECONDARY);
  }

  public void setEmailSecondary(String emailSecondary) {
    properties.put(FIELD_EMAIL_SECONDARY, emailSecondary);
  }

  public String getUsername() {
    return (String)properties.get(FIELD_USERNAME);
  }

  public String getDb() {
    return (String)properties.get(FIELD_DB);
  }

  public String getName() {
    return (String)properties.get(FIELD_NAME);
  }

  public void setName(String name) {
    properties.put(FIELD_NAME, name);
  }

  public String getDbOrgCurrent() {
    return (String)properties.get(FIELD_DB_ORG_CURRENT);
  }

  public void setDbOrgCurrent(String dbOrgCurrent) {
    properties.put(FIELD_DB_ORG_CURRENT, dbOrgCurrent);
  }

  private List<OccupationCode> getOccupationList() {
    return (List<OccupationCode>)properties.get(FIELD_OCCUPATION);
  }

  private void setOccupationList(List<OccupationCode> occupationList) {
    properties.put(FIELD_OCCUPATION, occupationList);
  }

  public String getPhone() {
    return (String)properties.get(FIELD_PHONE);
  }

  public void setPhone(String phone) {
    properties.put(FIELD_PHONE, phone);
  }

  public String getPosition() {
    return (String)properties.get(FIELD_POSITION);
  }

  public void setPosition(String position) {
    properties.put(FIELD_POSITION, position);
  }

  public UserInfoEntity getInfo() {
    // On first access to a user without an info section, a new info object is filled from the old
    // top-level user_entered_app value, which is then removed, and the user is saved at once.
    if (mInfo == null) {
      if (properties.get(FIELD_INFO) == null) {
        // move fields from user to info
        mInfo = new UserInfoEntity();

        try {
          if (properties.get(UserInfoEntity.FIELD_USER_ENTERED_APP) != null) {
            mInfo.setUserEnteredApp((Boolean)properties.get(UserInfoEntity.FIELD_USER_ENTERED_APP));
            properties.remove(UserInfoEntity.FIELD_USER_ENTERED_APP);
          }
        } catch (Exception ex) {
          LogUtil.reportToDevelopers(ex);
        }

        // mInfo is already set here, so save's call to getInfo returns it directly and the info is
        // written into properties before the document is persisted.
        this.save();
      }

      ObjectMapper m = new ObjectMapper();
      // The cached object is always rebuilt from the stored map, so after the migration above it
      // reflects what save wrote.
      mInfo = m.convertValue(properties.get(FIELD_INFO), UserInfoEntity.class);
    }
    return mInfo;
  }

  private void setInfo(UserInfoEntity value) {
    // A null value stores null under "info", which makes the next getInfo on a fresh cache run the
    // migration again.
    if (value != null) {
      ObjectMapper objectMapper = new ObjectMapper();
      Map<String, Object> props = objectMapper.convertValue(value, Map.class);
      properties.put(FIELD_INFO, props);
    } else {
      properties.put(FIELD_INFO, null);
    }
    this.mInfo = value;
  }

  @Override
  public void save() {
    // Writing the current info back first ensures changes made through getInfo reach the document.
    setInfo(getInfo());
    super.save();
  }

  /**
   * Not part of properties, so it is neither saved nor parcelled; TerminEntity rebuilds it from
   * its stored staff entries.
   */
  public String getOccupationInCurrentTermin() {
    return occupationInCurrentTermin;
  }

  public void setOccupationInCurrentTermin(String occupationInCurrentTermin) {
    this.occupationInCurrentTermin = occupationInCurrentTermin;
  }

  @Override
  public String toString() {
    // Gives "name, position", or just the name when the position is null, for example "X, Y" or
    // "X".
    StringBuilder sb = new StringBuilder(getName());
    if (getPosition() != null) {
      sb.append(", ").append(getPosition());
    }
    return sb.toString();
  }
}
