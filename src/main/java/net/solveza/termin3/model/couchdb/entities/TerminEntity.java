/*
 * Represents one appointment stored in the organisation database, keeping plain values in the
 * inherited properties map and resolving client, service, recurring meta and staff lazily through
 * CouchDbFacade from ids held there. Setters write both the id into properties and the resolved
 * entity into a cache field, and the Parcel code writes only ids so the receiver resolves them
 * again. A snapshot copy taken by the change-tracking methods lets hasChanges compare current
 * values with earlier ones, and the snapshot travels through the Parcel with the entry. Recurring
 * entries are marked by state and meta id; virtual copies for other dates come from
 * createVirtualForDate.
 */
package net.solveza.termin3.model.couchdb.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.couchbase.lite.Document;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.solveza.termin3.common.Enums;
import net.solveza.termin3.model.couchdb.CouchDbFacade;
import net.solveza.termin3.model.couchdb.utils.CouchDbParseUtil;
import net.solveza.termin3.utils.CodeUtil;
import net.solveza.termin3.utils.DateUtil;
import net.solveza.termin3.utils.ParcelableUtils;

public class TerminEntity extends CommonEntity implements Parcelable, Comparable {

  public static String FIELD_STATUS = "status";
  public static String FIELD_TIME_START = "time_start";
  public static String FIELD_TIME_END = "time_end";
  public static String FIELD_SMS_REMINDER = "sms_reminder";
  public static String FIELD_NOTE = "note";
  public static String FIELD_ID_CLIENT = "id_client";
  public static String FIELD_ID_SERVICE = "id_service";
  public static String FIELD_STAFF = "staff";
  public static String FIELD_STAFF_ID_STAFF = "id_staff";
  public static String FIELD_STAFF_OCCUPATION = "occupation";
  public static String FIELD_FREQ = "freq";
  public static String FIELD_ID_RECURRING_META = "id_recurring_meta";
  public static String FIELD_RECURRING_STATE = "recurring_state";
  public static String FIELD_RECURRING_EXCEPTION_DATE = "recurring_exception_date";

  /**
   * These four fields cache entities resolved from the ids in properties; they are not written to
   * the document themselves.
   */
  private ClientEntity mClient;
  private ServiceEntity mService;
  private List<StaffEntity> mStaffList;
  private RecurringMetaEntity mRecurringMeta;
  /**
   * Snapshot from startChangeTrackingIfNot or restartChangeTracking; null means tracking has not
   * begun and hasChanges returns false.
   */
  private TerminEntity changeTrackerOriginal;
  /**
   * Holds the result of the last setOverlappingCached call and stays false until that is called.
   */
  private boolean isOverlappingCached;

  public TerminEntity(Document doc) {
    super(doc);
  }

  /**
   * New entries begin with status "step 1"; the factory constructor sets "confirmed" instead.
   */
  public TerminEntity() {
    super(Enums.DatabaseType.ORG);
    setType("termin");
    setStatus("step 1");
  }

  //region FACTORY CONSTRUCTOR
  public TerminEntity(StaffEntity staff, ServiceEntity service, Date timeStart, ClientEntity client, String note) {
    // staff must be non-null, because addStaff reads its occupation before storing it.
    super(Enums.DatabaseType.ORG);
    setType("termin");
    addStaff(staff);
    setService(service);
    setNote(note);
    setTimeStart(timeStart);
    // The end is derived from the service duration, or 60 minutes without a service: a 10:00 start
    // with a 45-minute service ends at 10:45.
    setTimeEnd(DateUtil.addMinutes(timeStart, service == null ? 60 : service.getDurationMin().intValue()));
    setClient(client);
    setStatus("confirmed");
  }

  /**
   * Copies values through copyFrom but not the id, the change tracker or the overlap flag, so the
   * result is a separate entry.
   */
  private TerminEntity(TerminEntity terminEntity) {
    super(Enums.DatabaseType.ORG);
    setType("termin");
    copyFrom(terminEntity);
  }
  //endregion

  /**
   * Creates a copy with recurring_state = virtual, moved to the given date.
   */
  public TerminEntity createVirtualForDate(Date date) {
    // The copy keeps the time of day and day span of this entry; only the date is moved, through
    // changeStartDateIfNotNull.
    TerminEntity virtual = new TerminEntity(this);
    virtual.setRecurringState("virtual");
    virtual.changeStartDateIfNotNull(date);
    return virtual;
  }

  /**
   * Staff are appended to any staff this entry already holds, and the same StaffEntity objects are
   * shared with the source rather than recreated.
   */
  public void copyFrom(TerminEntity terminEntity) {
    setRecurringState(terminEntity.getRecurringState());
    setFrequency(terminEntity.getFrequency());
    setRecurringMeta(terminEntity.getRecurringMeta());
    setClient(terminEntity.getClient());
    setNote(terminEntity.getNote());
    setService(terminEntity.getService());
    setSmsReminder(terminEntity.getSmsReminder());
    setStatus(terminEntity.getStatus());
    setTimeEnd(terminEntity.getTimeEnd());
    setTimeStart(terminEntity.getTimeStart());

    // getStaff on the source resolves its stored ids first, so staff that no longer exist in the
    // database are not copied.
    for (StaffEntity s : terminEntity.getStaff()) {
      addStaff(s);
    }
  }

  /**
   * Stores a copy of the current state, unless one is already stored.
   */
  public void startChangeTrackingIfNot() {
    // A second call keeps the first snapshot, so changes are measured from the earliest start of
    // tracking.
    if (changeTrackerOriginal == null) {
      changeTrackerOriginal = new TerminEntity(this);
    }
  }

  /**
   * Replaces the snapshot, making the current values the new baseline so hasChanges returns false
   * until further edits.
   */
  public void restartChangeTracking() {
    changeTrackerOriginal = new TerminEntity(this);
  }

  public boolean hasChanges() {
    if (getId() == null) {
    }
    boolean bResult = (changeTrackerOriginal != null);
    if (bResult == false) {
      return bResult;
    }

    // Compares frequency, start, end, client id, note, status, SMS reminder and service id;
    // recurring state and recurring meta are not among these fields.
    bResult = !CodeUtil.isEqual(changeTrackerOriginal.getFrequency(), getFrequency()) || !DateUtil.isSameTime(changeTrackerOriginal.getTimeStart(), getTimeStart()) || !DateUtil.isSameTime(changeTrackerOriginal.getTimeEnd(), getTimeEnd())
        || !CodeUtil.isEqual(changeTrackerOriginal.getClientId(), getClientId()) || !CodeUtil.isEqual(changeTrackerOriginal.getNote(), getNote())
        || !CodeUtil.isEqual(changeTrackerOriginal.getStatus(), getStatus()) || !CodeUtil.isEqual(changeTrackerOriginal.getSmsReminder(), getSmsReminder()) || !CodeUtil.isEqual(changeTrackerOriginal.getServiceId(), getServiceId());

    // Staff are checked only when every plain field matches: first by count, then by whether each
    // original staff member is still present according to contains.
    if (bResult == false) {
      bResult = changeTrackerOriginal.getStaff().size() != getStaff().size();
    }

    if (bResult == false) {
      for (StaffEntity staff : changeTrackerOriginal.getStaff()) {
        if (!getStaff().contains(staff)) {
          bResult = true;
          break;
        }
      }
    }

    return bResult;
  }

  /**
   * Without a snapshot the current start is returned, so callers get a value whether or not
   * tracking was started.
   */
  public Date getTimeStartBeforeChanges() {
    return changeTrackerOriginal == null ? getTimeStart() : changeTrackerOriginal.getTimeStart();
  }

  public String getFrequencyBeforeChanges() {
    return changeTrackerOriginal == null ? getFrequency() : changeTrackerOriginal.getFrequency();
  }

  //region SET VALUES
  public String getStatus() {
    return (String)properties.get(FIELD_STATUS);
  }

  public void setStatus(String status) {
    properties.put(FIELD_STATUS, status);
  }

  /**
   * Dates are kept as JSON date strings in properties and converted on each get and set.
   */
  public Date getTimeStart() {
    return CouchDbParseUtil.parseJSONDate((String)properties.get(FIELD_TIME_START));
  }

  public void setTimeStart(Date timeStart) {
    properties.put(FIELD_TIME_START, CouchDbParseUtil.getJSONDate(timeStart));
  }

  public Date getTimeEnd() {
    return CouchDbParseUtil.parseJSONDate((String)properties.get(FIELD_TIME_END));
  }

  public void setTimeEnd(Date timeEnd) {
    properties.put(FIELD_TIME_END, CouchDbParseUtil.getJSONDate(timeEnd));
  }

  public Date getRecurringExceptionDate() {
    return CouchDbParseUtil.parseJSONDate((String)properties.get(FIELD_RECURRING_EXCEPTION_DATE));
  }

  public void setRecurringExceptionDate(Date date) {
    properties.put(FIELD_RECURRING_EXCEPTION_DATE, CouchDbParseUtil.getJSONDate(date));
  }

  public Date getSmsReminder() {
    return CouchDbParseUtil.parseJSONDate((String)properties.get(FIELD_SMS_REMINDER));
  }

  public void setSmsReminder(Date smsReminder) {
    properties.put(FIELD_SMS_REMINDER, CouchDbParseUtil.getJSONDate(smsReminder));
  }

  /**
   * Each list element is a map with keys id_staff and occupation, as written by addStaff.
   */
  private List<Map<String, String>> getStaffMap() {
    return (List<Map<String, String>>)properties.get(FIELD_STAFF);
  }

  /**
   * Staff is saved in properties as a list of maps holding
   * the staff id and occupation; they are resolved to
   * StaffEntity instances here.
   */
  public synchronized List<StaffEntity> getStaff() {
    // The list is rebuilt from properties only when the cache is empty, and ids that no longer
    // resolve are skipped; the occupation is then set on the resolved StaffEntity object itself.
    if (CodeUtil.isEmpty(mStaffList)) {
      mStaffList = new LinkedList<StaffEntity>();
      List<Map<String, String>> sL = getStaffMap();
      if (sL != null) {
        for (Map<String, String> hm : sL) {
          StaffEntity staff = CouchDbFacade.getInstance().getStaffById(hm.get(FIELD_STAFF_ID_STAFF));
          if (staff != null) {
            staff.setOccupationInCurrentTermin(hm.get(FIELD_STAFF_OCCUPATION));
            mStaffList.add(staff);
          }
        }
      }
    }
    return mStaffList;
  }

  public void clearStaff() {
    // Clears only the cache, not the stored list, so the next getStaff reloads from properties; a
    // following addStaff(x) instead rewrites the stored list to contain only x.
    mStaffList = null;
  }

  /**
   * Staff without an occupation get "employee"; a staff member added twice is stored twice, since
   * no duplicate check is made.
   */
  public void addStaff(StaffEntity staffEntity) {
    if (CodeUtil.isEmpty(staffEntity.getOccupationInCurrentTermin())) {
      staffEntity.setOccupationInCurrentTermin("employee");
    }

    // The stored list is not loaded here, so if getStaff has not filled the cache, the earlier
    // stored staff are dropped when properties are rewritten below.
    if (CodeUtil.isEmpty(mStaffList)) {
      mStaffList = new LinkedList<StaffEntity>();
    }

    mStaffList.add(staffEntity);

    // save in properties
    LinkedList<Map<String, String>> sL = new LinkedList<>();
    // The whole stored list is rebuilt from the cache on each add, keeping properties and cache in
    // step.
    for (StaffEntity staff : mStaffList) {
      Map<String, String> hm = new TreeMap<>();
      hm.put(FIELD_STAFF_ID_STAFF, staff.getId());
      hm.put(FIELD_STAFF_OCCUPATION, staff.getOccupationInCurrentTermin());
      sL.add(hm);
    }
    properties.put(FIELD_STAFF, sL);
  }

  private String getClientId() {
    return (String)properties.get(FIELD_ID_CLIENT);
  }

  /**
   * Resolved once and cached; setClient refreshes the cache, while setClientId from the Parcel
   * path leaves it null so the next call loads the client by id.
   */
  public ClientEntity getClient() {
    if (mClient == null) {
      mClient = CouchDbFacade.getInstance().getClientById(getClientId());
    }
    return mClient;
  }

  /**
   * Client not required
   */
  public void setClient(ClientEntity client) {
    // A null client stores a null id, which clears the link.
    properties.put(FIELD_ID_CLIENT, client == null ? null : client.getId());
    mClient = client;
  }

  private void setClientId(String clientId) {
    properties.put(FIELD_ID_CLIENT, clientId);
  }

  private String getServiceId() {
    return (String)properties.get(FIELD_ID_SERVICE);
  }

  public ServiceEntity getService() {
    if (mService == null) {
      mService = CouchDbFacade.getInstance().getServiceById(getServiceId());
    }
    return mService;
  }

  /**
   * Service not required
   */
  public void setService(ServiceEntity service) {
    properties.put(FIELD_ID_SERVICE, service == null ? null : service.getId());
    mService = service;
  }

  private void setServiceId(String serviceId) {
    properties.put(FIELD_ID_SERVICE, serviceId);
  }

  public String getNote() {
    return (String)properties.get(FIELD_NOTE);
  }

  public void setNote(String note) {
    properties.put(FIELD_NOTE, note);
  }

  public boolean isConfirmed() {
    return "confirmed".equals(getStatus());
  }

  public String getFrequency() {
    // Entries without a stored frequency count as "once".
    return properties.get(FIELD_FREQ) == null ? "once" : (String)properties.get(FIELD_FREQ);
  }

  public void setFrequency(String frequency) {
    properties.put(FIELD_FREQ, frequency);
  }

  private String getRecurringMetaId() {
    return (String)properties.get(FIELD_ID_RECURRING_META);
  }

  public RecurringMetaEntity getRecurringMeta() {
    if (mRecurringMeta == null) {
      mRecurringMeta = CouchDbFacade.getInstance().getRecurringMetaById(getRecurringMetaId());
    }
    return mRecurringMeta;
  }

  public void setRecurringMeta(RecurringMetaEntity recurringMeta) {
    properties.put(FIELD_ID_RECURRING_META, recurringMeta == null ? null : recurringMeta.getId());
    mRecurringMeta = recurringMeta;
  }

  private void setRecurringMetaId(String recurringMetaId) {
    properties.put(FIELD_ID_RECURRING_META, recurringMetaId);
  }

  public String getRecurringState() {
    // A missing state reads as "no_recurring"; isRecurring accepts only "original" or "virtual".
    return properties.get(FIELD_RECURRING_STATE) == null ? "no_recurring" : (String)properties.get(FIELD_RECURRING_STATE);
  }

  public void setRecurringState(String state) {
    properties.put(FIELD_RECURRING_STATE, state);
  }
  //endregion

  //region PARCELABLE
  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Client, service, recurring meta and staff are written by id;
   * the change tracking original, if any, follows recursively.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {

    // The write order here must match the read order in the Parcel constructor exactly, ending
    // with the flag for the optional nested original.
    ParcelableUtils.write(dest, getId());

    ParcelableUtils.write(dest, getRecurringState());
    // getRecurringState and getFrequency return defaults when unset, so the receiving side stores
    // those defaults explicitly instead of null.
    ParcelableUtils.write(dest, getFrequency());
    ParcelableUtils.write(dest, getRecurringMetaId());
    ParcelableUtils.write(dest, getClientId());
    ParcelableUtils.write(dest, getNote());
    ParcelableUtils.write(dest, getServiceId());
    ParcelableUtils.write(dest, getSmsReminder());
    ParcelableUtils.write(dest, getStatus());
    ParcelableUtils.write(dest, getTimeEnd());
    ParcelableUtils.write(dest, getTimeStart());

    List<String> staffList = new LinkedList<>();
    for (StaffEntity s : getStaff()) {
      staffList.add(s.getId());
    }
    ParcelableUtils.write(dest, staffList);

    // The original is written recursively after a boolean marker, and the constructor reads the
    // marker to decide whether to read another entry.
    if (changeTrackerOriginal != null) {
      ParcelableUtils.write(dest, true);
      changeTrackerOriginal.writeToParcel(dest, flags);
    } else {
      ParcelableUtils.write(dest, false);
    }
  }

  public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

    @Override
    public TerminEntity createFromParcel(Parcel source) {
      return new TerminEntity(source);
    }

    @Override
    public TerminEntity[] newArray(int size) {
      return new TerminEntity[size];
    }
  };

  private TerminEntity(Parcel in) {
    // this() sets the type and an initial status, which the status read below then overwrites.
    this();

    setId(ParcelableUtils.readString(in));

    setRecurringState(ParcelableUtils.readString(in));
    setFrequency(ParcelableUtils.readString(in));
    setRecurringMetaId(ParcelableUtils.readString(in));

    setClientId(ParcelableUtils.readString(in));
    setNote(ParcelableUtils.readString(in));
    setServiceId(ParcelableUtils.readString(in));
    setSmsReminder(ParcelableUtils.readDate(in));
    setStatus(ParcelableUtils.readString(in));
    setTimeEnd(ParcelableUtils.readDate(in));
    setTimeStart(ParcelableUtils.readDate(in));
    List<String> staffList = ParcelableUtils.readStringList(in);

    // When the organisation database is not ready, the staff ids are read and discarded, so the
    // rebuilt entry has no staff.
    if (CouchDbFacade.getInstance().isOrgDbInitialized()) {
      for (String staffId : staffList) {
        // A staff id that no longer resolves is skipped, as in getStaff.
        StaffEntity staff = CouchDbFacade.getInstance().getStaffById(staffId);
        if (staff != null) {
          addStaff(staff);
        }
      }
    }

    // rebuild original
    boolean bHasOriginal = ParcelableUtils.readBoolean(in);
    // The nested original is built by the same constructor, consuming the rest of the data this
    // entry wrote.
    if (bHasOriginal) {
      changeTrackerOriginal = new TerminEntity(in);
    }
  }
  //endregion

  public Date getTimeForCompare() {
    // A virtual copy has no own creation time, so it borrows the recurring meta's;
    // getRecurringMeta must then resolve, since its result is dereferenced.
    Date timeCreate = super.getTimeCreate();
    if (timeCreate == null && "virtual".equals(getRecurringState())) {
      timeCreate = getRecurringMeta().getTimeCreate();
    }
    return timeCreate;
  }

  public void changeStartDateIfNotNull(Date newDate) {
    if (newDate != null) {
      // The start and end both take the new date while keeping their times of day, and the old day
      // span is added back to the end, so with a span of 1 a 23:00–01:00 entry moved to date D
      // runs from D 23:00 to D+1 01:00.
      int daysBetween = DateUtil.daysBetween(getTimeStart(), getTimeEnd());

      Date startDateNew = DateUtil.setDateInTime(newDate, getTimeStart());
      Date endDateNew = DateUtil.setDateInTime(newDate, getTimeEnd());
      endDateNew = DateUtil.addDays(endDateNew, daysBetween);

      setTimeStart(startDateNew);
      setTimeEnd(endDateNew);
    }
  }

  public boolean isOverlappingCached() {
    return isOverlappingCached;
  }

  public void setOverlappingCached() {
    // Asks the facade once and keeps the answer, so isOverlappingCached stays stale until this is
    // called again.
    isOverlappingCached = CouchDbFacade.getInstance().isTerminOverlaping(this);
  }

  @Override
  public int compareTo(Object another) {
    // Orders by start time; two entries without a start compare as equal, and any non-TerminEntity
    // argument gives -1.
    if (another instanceof TerminEntity) {
      TerminEntity other = (TerminEntity) another;
      // Entries lacking a start come after those with one.
      return (getTimeStart() == null || other.getTimeStart() == null)
          ? (getTimeStart() == null ? 1 : 0) - (other.getTimeStart() == null ? 1 : 0)
          : getTimeStart().compareTo(other.getTimeStart());
    }

    return -1;
  }

  public boolean isRecurring() {
    // A meta id alone is not enough; the state must also be "original" or "virtual".
    return getRecurringMetaId() != null && ("original".equals(getRecurringState()) || "virtual".equals(getRecurringState()));
  }

  public boolean hasEnded() {
    return getTimeStart().before(DateUtil.now());
  }

  public boolean isCanceled() {
    boolean result = false;

    // For recurring entries only the series decides: a deleted meta or a canceled original termin
    // cancels every occurrence, whatever this entry's own status.
    if (isRecurring()) {
      TerminEntity terminOriginal = getRecurringMeta().getTerminOriginal();
      result = getRecurringMeta().isDeleted() || (terminOriginal != null && "canceled".equals(terminOriginal.getStatus()));
    } else {
      result = isDeleted() || "canceled".equals(getStatus());
    }

    return result;
  }

}
