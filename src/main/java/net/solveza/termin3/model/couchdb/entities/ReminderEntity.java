/*
 * Models a reminder stored in the org database as a document of type "reminder", with every value
 * kept in the inherited properties map under the FIELD_ keys and dates held as CouchDbParseUtil
 * JSON strings. Links to the termin, client, staff, device, recurring series and message template
 * are stored as ids and loaded lazily through the CouchDbFacade singleton into cached fields. A
 * reminder points either at a concrete termin or at a recurring series, and the two entity setters
 * each clear the other's ids. When no termin id is stored, getTerminEntity derives a termin from
 * the series. Recipient name and phone fall back from stored values to live client or staff data,
 * and compareTo orders reminders by status and then by scheduled time.
 */
package net.solveza.termin3.model.couchdb.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.couchbase.lite.Document;

import java.util.Date;

import net.solveza.termin3.common.Enums;
import net.solveza.termin3.model.couchdb.CouchDbFacade;
import net.solveza.termin3.model.couchdb.helpers.RecurringHelper;
import net.solveza.termin3.model.couchdb.utils.CouchDbParseUtil;
import net.solveza.termin3.utils.DateUtil;
import net.solveza.termin3.utils.LogUtil;

public class ReminderEntity extends CommonEntity implements Parcelable, Comparable {

    /**
     * Tag for the debug log written when compareTo catches an exception.
     */
    private static final String TAG = LogUtil.calculateTag(ReminderEntity.class);

    /**
     * Keys under which each value sits in the properties map and so in the database document;
     * copyFrom and every accessor below go through these keys.
     */
    public static String FIELD_REMINDER_TYPE = "reminder_type";
    public static String FIELD_REMINDER_STATUS = "reminder_status";
    public static String FIELD_ERROR_CODE = "error_code";
    public static String FIELD_BEFORE_TYPE = "before_type";
    public static String FIELD_CUSTOM_BEFORE_MIN = "custom_before_min";
    public static String FIELD_CUSTOM_BEFORE_HOURS = "custom_before_hours";
    public static String FIELD_CUSTOM_BEFORE_DAYS = "custom_before_days";
    public static String FIELD_RECURRING = "recurring";
    public static String FIELD_ID_TERMIN = "id_termin";
    public static String FIELD_ID_RECURRING_META = "id_recurring_meta";
    public static String FIELD_ID_RECURRING_DATE = "id_recurring_date";
    /**
     * Unlike the other stored dates, this value passes through DateUtil.trimTime in its setter
     * before being stored.
     */
    public static String FIELD_RECURRING_TERMIN_NEXT_DATE = "recurring_termin_next_date";

    public static String FIELD_RECIPIENT_TYPE = "recipient_type";
    public static String FIELD_ID_CLIENT = "id_client";
    public static String FIELD_ID_STAFF = "id_staff";

    public static String FIELD_SCHEDULED_TIME = "scheduled_time";
    public static String FIELD_ID_DEVICE = "id_device";
    public static String FIELD_RECIPIENT_PHONE = "recipient_phone";
    public static String FIELD_ID_MESSAGE_TEMPLATE = "id_message_template";
    public static String FIELD_MESSAGE = "message";

    /**
     * Values captured into the reminder itself; getSnapRecipientName prefers its stored value over
     * any live lookup.
     */
    public static String FIELD_SNAP_TERMIN_TIME = "snap_termin_time";
    public static String FIELD_SNAP_RECIPIENT_NAME = "snap_recipient_name";
    public static String FIELD_SNAP_ORG_NAME = "snap_org_name";
    public static String FIELD_SNAP_STAFF_NAME = "snap_staff_name";

    /**
     * Related objects cached on first lookup. setDeviceId is the only id setter that clears its
     * cache, and getTerminEntity rewrites mTerminEntity only on its series path.
     */
    private TerminEntity mTerminEntity;
    private ClientEntity mClientEntity;
    private StaffEntity mStaffEntity;
    private DeviceEntity mDeviceEntity;
    private RecurringMetaEntity mRecurringMetaEntity;
    private MessageTemplateEntity mMessageTemplate;

    /**
     * Wraps a reminder document already loaded from the database.
     */
    public ReminderEntity(Document doc) {
        super(doc);
    }

    /**
     * Creates a new reminder in the org database and tags it with the type "reminder".
     */
    public ReminderEntity() {
        super(Enums.DatabaseType.ORG);
        setType("reminder");
    }

    /**
     * Copies field by field through the plain id setters rather than setTerminEntity or
     * setRecurringMetaEntity, so the termin id and all three series fields are taken as they are,
     * without the mutual clearing. No cached related object is copied.
     */
    public void copyFrom(ReminderEntity reminderEntity) {
        this.setClientId(reminderEntity.getClientId());
        this.setDeviceId(reminderEntity.getDeviceId());
        this.setErrorCode(reminderEntity.getErrorCode());
        this.setMessage(reminderEntity.getMessage());
        this.setMessageTemplateId(reminderEntity.getMessageTemplateId());
        this.setRecurring(reminderEntity.isRecurring());
        // getRecipientPhone falls back to the live client or staff phone, so a source with no
        // stored phone gives the copy a fixed phone number.
        this.setRecipientPhone(reminderEntity.getRecipientPhone());
        this.setRecurringDateId(reminderEntity.getRecurringDateId());
        this.setRecurringMetaId(reminderEntity.getRecurringMetaId());
        this.setRecurringTerminNextDate(reminderEntity.getRecurringTerminNextDate());
        this.setReminderStatus(reminderEntity.getReminderStatus());
        // The getters used from here on substitute defaults, so an unset before type arrives as
        // "none" and unset custom offsets as 0, all now stored explicitly.
        this.setBeforeType(reminderEntity.getBeforeType());
        this.setReminderType(reminderEntity.getReminderType());
        this.setScheduledTime(reminderEntity.getScheduledTime());
        this.setStaffId(reminderEntity.getStaffId());
        this.setTerminId(reminderEntity.getTerminId());

        this.setCustomBeforeMin(reminderEntity.getCustomBeforeMin());
        this.setCustomBeforeDays(reminderEntity.getCustomBeforeDays());
        this.setCustomBeforeHours(reminderEntity.getCustomBeforeHours());

        // As with the phone, an unset snapshot name is replaced by the live recipient name, which
        // can run the full termin resolution on the source.
        this.setSnapRecipientName(reminderEntity.getSnapRecipientName());
        this.setSnapTerminTime(reminderEntity.getSnapTerminTime());
        this.setSnapStaffName(reminderEntity.getSnapStaffName());
        this.setSnapOrgName(reminderEntity.getSnapOrgName());
        // Reading the source's recipient type writes "client" into the source first if it had
        // none.
        this.setRecipientType(reminderEntity.getRecipientType());
    }

    public String getReminderType(){
        return (String) properties.get(FIELD_REMINDER_TYPE);
    }

    public void setReminderType(String value) {
        properties.put(FIELD_REMINDER_TYPE, value);
    }

    public String getReminderStatus(){
        return (String) properties.get(FIELD_REMINDER_STATUS);
    }

    public void setReminderStatus(String value){
        properties.put(FIELD_REMINDER_STATUS, value);
    }

    public String getErrorCode(){
        return (String) properties.get(FIELD_ERROR_CODE);
    }

    public void setErrorCode(String value){
        properties.put(FIELD_ERROR_CODE, value);
    }

    private String getTerminId(){
        return (String) properties.get(FIELD_ID_TERMIN);
    }

    /**
     * With a termin id, the termin is fetched from the facade on every call and is not stored in
     * mTerminEntity; only the series path below writes that cache.
     */
    public TerminEntity getTerminEntity() {
        if (getTerminId() != null) {
            return CouchDbFacade.getInstance().getTerminById(getTerminId());
        } else {
            // termin selected for emulating Virtual Termin on Recurring Meta
            // A meta id whose document is missing resolves to no termin.
            if (getRecurringMetaId() != null && getRecurringMetaEntity() != null) {
                RecurringMetaEntity meta = getRecurringMetaEntity();
                Date recurringDate;
                // The occurrence date is chosen in order of priority: the reminder's own recurring
                // date, then the stored next date, then a date computed from the current time.
                if (getRecurringDateId() != null) {
                    recurringDate = getRecurringDateId();
                } else if (getRecurringTerminNextDate() != null) {
                    recurringDate = getRecurringTerminNextDate();
                } else {
                    // fallback: next occurrence starting from now
                    recurringDate = RecurringHelper.findFollowingTerminDateStartingFrom(meta, DateUtil.now());
                }

                // Both stored dates were checked for null, so a null here can only come from the
                // computed occurrence starting from now.
                if (recurringDate == null) {
                    //in order to return null to calling method mTerminEntity needs to be explicitly set to null
                    mTerminEntity = null;
                } else if (DateUtil.isSameDay(recurringDate, meta.getStartDate())) {
                    // load Original Termin
                    mTerminEntity = meta.getTerminOriginal();
                } else {
                    // Any other date, for example the 10th in a series that starts on the 3rd, is
                    // resolved by RecurringHelper. A date on the 3rd at any time of day would
                    // instead have taken the original termin.
                    mTerminEntity = RecurringHelper.findFollowingTerminStartingFrom(meta, recurringDate);
                }

                // The null-date branch also leads here, so a series with no occurrence after now
                // still yields a termin when it has a last occurrence or an original. The
                // scheduled time in the report identifies the reminder.
                if(mTerminEntity == null) {
                    //unexpected situation: report to developers and fall back to some Termin of the series
                    LogUtil.reportToDevelopers(new IllegalStateException(String.format(
                            "Termin3 report [UNEXCPECTED]: terminEntity for reminder is null. Reminder scheduled time = %s", this.getScheduledTime())));
                    //prioritize
                    //1. last occurrence
                    Date lastOccurence = RecurringHelper.findLastOccurrence(meta);
                    if (lastOccurence != null){
                        mTerminEntity = meta.getVirtualForDate(lastOccurence);
                    } else {
                        //2. original
                        mTerminEntity = meta.getTerminOriginal();
                    }
                }
            }
        }

        // With neither a termin id nor a meta that resolves this returns whatever was cached before,
        // which is null if nothing was set.
        return mTerminEntity;
    }

    /**
     * Points the reminder at a concrete termin and clears all three series fields, so later
     * getTerminEntity calls take the id path. Passing null removes both kinds of link, and the
     * getter then returns null.
     */
    public void setTerminEntity(TerminEntity value) {
        properties.put(FIELD_ID_TERMIN, value == null ? null : value.getId());
        mTerminEntity = value;
        setRecurringMetaId(null);
        setRecurringDateId(null);
        setRecurringTerminNextDate(null);
    }

    /**
     * Changes only the stored id; the series fields stay as they are. The cached mTerminEntity
     * also stays, but the id path of getTerminEntity never reads it.
     */
    public void setTerminId(String value){
        properties.put(FIELD_ID_TERMIN, value);
    }

    /**
     * An absent flag reads as false.
     */
    public Boolean isRecurring(){
        return properties.get(FIELD_RECURRING) == null ? false : (Boolean) properties.get(FIELD_RECURRING);
    }

    public void setRecurring(Boolean recurring){
        properties.put(FIELD_RECURRING, recurring);
    }

    private String getRecurringMetaId(){
        return (String) properties.get(FIELD_ID_RECURRING_META);
    }

    /**
     * Queries the facade once and keeps the result. A null result is not kept, so each later call
     * queries again; getTerminEntity calls this up to three times in a row.
     */
    public RecurringMetaEntity getRecurringMetaEntity(){
        if(mRecurringMetaEntity == null){
            mRecurringMetaEntity = CouchDbFacade.getInstance().getRecurringMetaById(getRecurringMetaId());
        }
        return mRecurringMetaEntity;
    }

    /**
     * Points the reminder at a series and clears the termin id and both dates. Until a date is set
     * again, getTerminEntity works from the next occurrence after the current time.
     */
    public void setRecurringMetaEntity(RecurringMetaEntity value){
        properties.put(FIELD_ID_RECURRING_META, value == null ? null : value.getId());
        mRecurringMetaEntity = value;
        setTerminId(null);
        setRecurringTerminNextDate(null);
        setRecurringDateId(null);
    }

    /**
     * Stores only the id. A meta already in mRecurringMetaEntity is kept and is still what
     * getRecurringMetaEntity returns.
     */
    public void setRecurringMetaId(String id){
        properties.put(FIELD_ID_RECURRING_META, id);
    }

    public Date getRecurringDateId() {
        return CouchDbParseUtil.parseJSONDate((String) properties.get(FIELD_ID_RECURRING_DATE));
    }

    /**
     * Stores the full date and time, whereas setRecurringTerminNextDate trims its value first.
     */
    public void setRecurringDateId(Date value) {
        properties.put(FIELD_ID_RECURRING_DATE, CouchDbParseUtil.getJSONDate(value));
    }

    public Date getRecurringTerminNextDate() {
        return CouchDbParseUtil.parseJSONDate((String) properties.get(FIELD_RECURRING_TERMIN_NEXT_DATE));
    }

    public void setRecurringTerminNextDate(Date value) {
        properties.put(FIELD_RECURRING_TERMIN_NEXT_DATE, CouchDbParseUtil.getJSONDate(DateUtil.trimTime(value)));
    }

    /**
     * The termin time as captured into the reminder, parsed back from its JSON string.
     */
    public Date getSnapTerminTime(){
        return CouchDbParseUtil.parseJSONDate((String) properties.get(FIELD_SNAP_TERMIN_TIME));
    }

    public void setSnapTerminTime(Date value) {
        properties.put(FIELD_SNAP_TERMIN_TIME, CouchDbParseUtil.getJSONDate(value));
    }

    public String getSnapStaffName(){
        return (String) properties.get(FIELD_SNAP_STAFF_NAME);
    }

    public void setSnapStaffName(String value){
        properties.put(FIELD_SNAP_STAFF_NAME, value);
    }

    public String getSnapOrgName(){
        return (String) properties.get(FIELD_SNAP_ORG_NAME);
    }

    public void setSnapOrgName(String value){
        properties.put(FIELD_SNAP_ORG_NAME, value);
    }

    //defaults to "client" when not set
    public String getRecipientType(){
        // Reading an unset type writes "client" into the properties map, so this getter changes
        // the entity; copyFrom, getSnapRecipientName and getRecipientPhone all reach it.
        if(properties.get(FIELD_RECIPIENT_TYPE) == null) {
            setRecipientType("client");
        }
        return (String) properties.get(FIELD_RECIPIENT_TYPE);
    }

    public void setRecipientType(String value){
        properties.put(FIELD_RECIPIENT_TYPE, value);
    }

    private String getClientId(){
        return (String) properties.get(FIELD_ID_CLIENT);
    }

    /**
     * Uses the same lazy caching as getRecurringMetaEntity. setClientId leaves an already loaded
     * client in place.
     */
    public ClientEntity getClientEntity(){
        if(mClientEntity == null){
            mClientEntity = CouchDbFacade.getInstance().getClientById(getClientId());
        }
        return mClientEntity;
    }

    /**
     * Keeps the stored id and the cached client in step; null clears both.
     */
    public void setClientEntity(ClientEntity value){
        properties.put(FIELD_ID_CLIENT, value == null ? null : value.getId());
        mClientEntity = value;
    }

    private void setClientId(String value) {
        properties.put(FIELD_ID_CLIENT, value);
    }

    private String getStaffId(){
        return (String) properties.get(FIELD_ID_STAFF);
    }

    public StaffEntity getStaffEntity(){
        if(mStaffEntity == null){
            mStaffEntity = CouchDbFacade.getInstance().getStaffById(getStaffId());
        }
        return mStaffEntity;
    }

    public void setStaffEntity(StaffEntity value){
        properties.put(FIELD_ID_STAFF, value == null ? null : value.getId());
        mStaffEntity = value;
    }

    private void setStaffId(String value) {
        properties.put(FIELD_ID_STAFF, value);
    }

    /**
     * A stored snapshot wins. Otherwise the name is looked up live: first from the linked client
     * or staff, then from the termin, which for a series reminder runs the full getTerminEntity
     * resolution.
     */
    public String getSnapRecipientName(){
        if(properties.get(FIELD_SNAP_RECIPIENT_NAME) != null){
            return (String) properties.get(FIELD_SNAP_RECIPIENT_NAME);
        }

        // getRecipientType never returns null here. A type other than client or staff skips both
        // cases and reaches the last line, which returns the still-null snapshot.
        switch (getRecipientType()) {
            case "client":
                if(getClientEntity() != null){
                    return getClientEntity().getName();
                } else {
                    TerminEntity te = getTerminEntity();
                    return te != null && te.getClient() != null ? te.getClient().getName() : null;
                }
            case "staff":
                if(getStaffEntity() != null){
                    return getStaffEntity().getName();
                } else {
                    TerminEntity te = getTerminEntity();
                    // For staff recipients the first staff member of the termin is used, if it has
                    // one.
                    return te != null && !te.getStaff().isEmpty() ? te.getStaff().get(0).getName() : null;
                }
        }
        return (String) properties.get(FIELD_SNAP_RECIPIENT_NAME);
    }

    public void setSnapRecipientName(String value){
        properties.put(FIELD_SNAP_RECIPIENT_NAME, value);
    }

    /**
     * Resolves in the same order as getSnapRecipientName, but clients give their mobile number and
     * staff their plain phone.
     */
    public String getRecipientPhone() {
        //if phone = null then use from client/staff - real time
        if(properties.get(FIELD_RECIPIENT_PHONE) != null){
            return (String) properties.get(FIELD_RECIPIENT_PHONE);
        }

        switch (getRecipientType()) {
            case "client":
                if(getClientEntity() != null){
                    return getClientEntity().getPhoneMobile();
                } else {
                    TerminEntity te = getTerminEntity();
                    return te != null && te.getClient() != null ? te.getClient().getPhoneMobile() : null;
                }
            case "staff":
                if(getStaffEntity() != null){
                    return getStaffEntity().getPhone();
                } else {
                    TerminEntity te = getTerminEntity();
                    return te != null && !te.getStaff().isEmpty() ? te.getStaff().get(0).getPhone() : null;
                }
        }
        // Reached only for a recipient type other than client or staff, and the stored phone is
        // null at this point.
        return (String) properties.get(FIELD_RECIPIENT_PHONE);
    }

    public void setRecipientPhone(String value) {
        properties.put(FIELD_RECIPIENT_PHONE, value);
    }

    /**
     * An unset value reads as "none".
     */
    public String getBeforeType(){
        return properties.get(FIELD_BEFORE_TYPE) == null ? "none" : (String) properties.get(FIELD_BEFORE_TYPE);
    }

    public void setBeforeType(String beforeType){
        properties.put(FIELD_BEFORE_TYPE, beforeType);
    }

    /**
     * Each of the three custom offsets reads as 0 when unset; nothing in this class combines them
     * into one duration.
     */
    public Integer getCustomBeforeMin(){
        return properties.get(FIELD_CUSTOM_BEFORE_MIN) == null ? 0 : (Integer)properties.get(FIELD_CUSTOM_BEFORE_MIN);
    }

    public void setCustomBeforeMin(Integer duration){
        properties.put(FIELD_CUSTOM_BEFORE_MIN, duration);
    }

    public Integer getCustomBeforeHours(){
        return properties.get(FIELD_CUSTOM_BEFORE_HOURS) == null ? 0 : (Integer)properties.get(FIELD_CUSTOM_BEFORE_HOURS);
    }

    public void setCustomBeforeHours(Integer duration){
        properties.put(FIELD_CUSTOM_BEFORE_HOURS, duration);
    }

    public Integer getCustomBeforeDays(){
        return properties.get(FIELD_CUSTOM_BEFORE_DAYS) == null ? 0 : (Integer)properties.get(FIELD_CUSTOM_BEFORE_DAYS);
    }

    public void setCustomBeforeDays(Integer duration){
        properties.put(FIELD_CUSTOM_BEFORE_DAYS, duration);
    }

    /**
     * Parsed from its stored JSON string on each call, so every call returns a new Date.
     */
    public Date getScheduledTime(){
        return CouchDbParseUtil.parseJSONDate((String) properties.get(FIELD_SCHEDULED_TIME));
    }

    public void setScheduledTime(Date value) {
        properties.put(FIELD_SCHEDULED_TIME, CouchDbParseUtil.getJSONDate(value));
    }

    private String getMessageTemplateId(){
        return (String) properties.get(FIELD_ID_MESSAGE_TEMPLATE);
    }

    /**
     * Loaded once from the facade and cached; a null result is looked up again on the next call.
     */
    public MessageTemplateEntity getMessageTemplate(){
        if(mMessageTemplate == null){
            mMessageTemplate = CouchDbFacade.getInstance().getMessageTemplateById(getMessageTemplateId());
        }

        return mMessageTemplate;
    }

    public void setMessageTemplate(MessageTemplateEntity value){
        properties.put(FIELD_ID_MESSAGE_TEMPLATE, value == null ? null : value.getId());
        mMessageTemplate = value;
    }

    private void setMessageTemplateId(String value) {
        properties.put(FIELD_ID_MESSAGE_TEMPLATE, value);
    }

    public String getMessage(){
        return (String) properties.get(FIELD_MESSAGE);
    }

    public void setMessage(String value){
        properties.put(FIELD_MESSAGE, value);
    }

    public String getDeviceId(){
        return (String) properties.get(FIELD_ID_DEVICE);
    }

    /**
     * Looks the id up among staff devices first and, only if none matches, among user devices.
     * Whichever lookup succeeds is cached.
     */
    public DeviceEntity getDeviceEntity(){
        if(mDeviceEntity == null){
            mDeviceEntity = CouchDbFacade.getInstance().getStaffDeviceById(getDeviceId());
            if(mDeviceEntity == null){//not a staff device - check for user device
                mDeviceEntity = CouchDbFacade.getInstance().getUserDeviceById(getDeviceId());
            }
        }
        return mDeviceEntity;
    }

    public void setDeviceEntity(DeviceEntity value){
        properties.put(FIELD_ID_DEVICE, value == null ? null : value.getId());
        mDeviceEntity = value;
    }

    /**
     * Unlike setClientId or setStaffId, this also drops the cached entity, so the next
     * getDeviceEntity reloads it for the new id.
     */
    public void setDeviceId(String value) {
        properties.put(FIELD_ID_DEVICE, value);
        mDeviceEntity = null; // if deviceId changed we can not be sure that device entity is updated
    }

    /**
     * Only canceled, failed and sent count as final; not_set, scheduled, null and any other status
     * do not. Calling equals on the literal means a null status cannot throw.
     */
    public boolean isFinalState(){
        return "canceled".equals(this.getReminderStatus()) || "failed".equals(this.getReminderStatus()) || "sent".equals(this.getReminderStatus());
    }

    @Override
    public int describeContents() {
        // No file descriptors are placed in the Parcel.
        return 0;
    }

    /**
     * Android uses this to rebuild reminders from a Parcel through the private Parcel constructor.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public ReminderEntity createFromParcel(Parcel in) {
            return new ReminderEntity(in);
        }
        @Override
        public ReminderEntity[] newArray(int size) {
            return new ReminderEntity[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    private ReminderEntity(Parcel in) {
        this();
    }

    // Ordering: NOT_SET first, then SCHEDULED by ascending scheduled time,
    // then all others by descending scheduled time; in these two groups a missing time comes last
    // and equal times compare as equal, as do two NOT_SET reminders

    @Override
    public int compareTo(Object another) {
        // Example: not_set, scheduled at 10:00, scheduled at 09:00, sent at 08:00 and failed at
        // 12:00 sort as not_set, then 09:00, 10:00, then failed at 12:00 and sent at 08:00.
        try {
            if (another instanceof ReminderEntity) {
                ReminderEntity other = (ReminderEntity) another;
                if("not_set".equals(this.getReminderStatus())){
                    return "not_set".equals(other.getReminderStatus()) ? 0 : -1;
                } else if ("not_set".equals(other.getReminderStatus())) {
                    return 1;
                } else if ("scheduled".equals(this.getReminderStatus())) {
                    if("scheduled".equals(other.getReminderStatus())){
                        // Within the scheduled group an earlier time gives -1, so the reminder due
                        // soonest comes first.
                        return DateUtil.isSameTime(this.getScheduledTime(), other.getScheduledTime()) ? 0
                                : other.getScheduledTime() == null || DateUtil.isTime1BeforeTime2(this.getScheduledTime(), other.getScheduledTime()) ? -1 : 1;
                    } else {
                        return -1;
                    }
                } else if ("scheduled".equals(other.getReminderStatus())) {
                    return 1;
                } else {
                    // The arguments to isTime1BeforeTime2 are swapped compared with the scheduled
                    // group, which reverses the order so the latest past reminder comes first.
                    return DateUtil.isSameTime(this.getScheduledTime(), other.getScheduledTime()) ? 0
                            : other.getScheduledTime() == null || DateUtil.isTime1BeforeTime2(other.getScheduledTime(), this.getScheduledTime()) ? -1 : 1;
                }
            } else {
                // skip other sorting arbitrary
                return -1;
            }
        } catch (Exception e) {
            // Any exception while comparing is logged and reported, and the pair then compares as
            // -1.
            Log.d(TAG, e.getLocalizedMessage());
            LogUtil.reportToDevelopers(e);
        }

        return -1;
    }
}
