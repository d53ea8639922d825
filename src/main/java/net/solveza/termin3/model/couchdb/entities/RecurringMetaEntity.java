/*
 * Holds the recurrence rule of a repeating appointment: frequency, start and end day, until type
 * and counter, custom month, week and day intervals, and the id of the original appointment.
 * Virtual occurrences are derived rather than stored. RecurringHelper proposes the next potential
 * date, and that date counts only if it falls on the same day, is not the original's day and has
 * no stored exception. The original appointment then builds the virtual copy. hasChanges reloads
 * the stored version by id through CouchDbFacade, and the Parcelable methods move the rule fields
 * in a fixed order.
 */
package net.solveza.termin3.model.couchdb.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.couchbase.lite.Document;

import java.util.Date;
import java.util.LinkedList;

import net.solveza.termin3.common.Enums;
import net.solveza.termin3.model.couchdb.CouchDbFacade;
import net.solveza.termin3.model.couchdb.helpers.RecurringHelper;
import net.solveza.termin3.model.couchdb.utils.CouchDbParseUtil;
import net.solveza.termin3.utils.CodeUtil;
import net.solveza.termin3.utils.DateUtil;
import net.solveza.termin3.utils.ParcelableUtils;

public class RecurringMetaEntity extends CommonEntity implements Parcelable {

	public static String FIELD_ID_TERMIN_ORIGINAL = "id_termin_original";
	public static String FIELD_START_DATE = "start_date";
	public static String FIELD_END_DATE = "end_date";
	public static String FIELD_FREQ = "freq";
	public static String FIELD_UNTIL_TYPE = "until_type";
	public static String FIELD_UNTIL_COUNTER = "until_counter";

	public static String FIELD_CUSTOM_DAYS = "custom_days";
	public static String FIELD_CUSTOM_WEEKS = "custom_weeks";
	public static String FIELD_CUSTOM_MONTHS = "custom_months";

	/**
	 * Cache for the original appointment, filled lazily by getTerminOriginal and kept in step with
	 * the stored id by setTerminOriginal.
	 */
	private TerminEntity mTerminOriginal;

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public RecurringMetaEntity createFromParcel(Parcel in) {
			return new RecurringMetaEntity(in);
		}

		@Override
		public RecurringMetaEntity[] newArray(int size) {
			return new RecurringMetaEntity[size];
		}
	};

	public RecurringMetaEntity(Document doc) {
		super(doc);
	}

	public RecurringMetaEntity() {
		super(Enums.DatabaseType.ORG);
		setType("recurring_meta");
	}

	/**
	 * Seeds a new rule from an appointment: its start day (time trimmed by setStartDate), its
	 * frequency, and an open-ended "forever" until type.
	 */
	public RecurringMetaEntity(TerminEntity terminEntity) {
		super(Enums.DatabaseType.ORG);
		setType("recurring_meta");
		setStartDate(terminEntity.getTimeStart());
		setFrequency(terminEntity.getFrequency());
		setUntilType("forever");
	}

	/**
	 * Copies the rule fields and the original link but not the id or type; custom days is copied
	 * through its getter, so an all-zero interval is stored as 1.
	 */
	public void copyFrom(RecurringMetaEntity recurringMetaEntity) {
		setFrequency(recurringMetaEntity.getFrequency());
		setTerminOriginal(recurringMetaEntity.getTerminOriginal());

		setUntilType(recurringMetaEntity.getUntilType());
		setStartDate(recurringMetaEntity.getStartDate());
		setEndDate(recurringMetaEntity.getEndDate());
		setUntilCounter(recurringMetaEntity.getUntilCounter());

		setCustomMonths(recurringMetaEntity.getCustomMonths());
		setCustomWeeks(recurringMetaEntity.getCustomWeeks());
		setCustomDays(recurringMetaEntity.getCustomDays());
	}

	/**
	 * Always false for an entity without an id. Dates are compared by day only, so a change in
	 * time of day alone does not count.
	 */
	public boolean hasChanges() {
		boolean result = false;
		if (getId() != null) {
			RecurringMetaEntity changeTrackerOriginal = CouchDbFacade.getInstance().getRecurringMetaById(this.getId());

			result = !CodeUtil.isEqual(changeTrackerOriginal.getFrequency(), this.getFrequency()) ||

					!DateUtil.isSameDay(changeTrackerOriginal.getStartDate(), this.getStartDate()) ||
					!DateUtil.isSameDay(changeTrackerOriginal.getEndDate(), this.getEndDate()) ||

					!CodeUtil.isEqual(changeTrackerOriginal.getUntilType(), this.getUntilType())
					|| !CodeUtil.isEqual(changeTrackerOriginal.getUntilCounter(), this.getUntilCounter()) ||

					!CodeUtil.isEqual(changeTrackerOriginal.getCustomMonths(), this.getCustomMonths())
					|| !CodeUtil.isEqual(changeTrackerOriginal.getCustomWeeks(), this.getCustomWeeks())
					|| !CodeUtil.isEqual(changeTrackerOriginal.getCustomDays(), this.getCustomDays());
		}
		return result;
	}

	private boolean isOccurringOnDate(Date date) {
		// The helper returns the next potential date starting from the given date; the rule occurs
		// on that date only when the candidate falls on the same day.
		Date firstPotentialDate = RecurringHelper.findFollowingPotentialTerminDateStartingFrom(this, date);
		return DateUtil.isSameDay(firstPotentialDate, date);
	}

	public boolean existsOriginalOnDate(Date date) {
		return DateUtil.isSameDay(date, getTerminOriginal() == null ? null : getTerminOriginal().getTimeStart());
	}

	public boolean existsExceptionOnDate(Date date) {
		// The search window covers the whole day, from 00:00 to 23:59; a date at 14:20 is searched
		// from midnight to one minute before the next midnight.
		Date searchTimeFrom = DateUtil.trimTime(date);
		Date searchTimeTo = DateUtil.addMinutes(DateUtil.addDays(DateUtil.trimTime(date), 1), -1);
		LinkedList<TerminEntity> exceptions = CouchDbFacade.getInstance().getTerminRecurringExceptionsBetween(this, searchTimeFrom, searchTimeTo);

		return !exceptions.isEmpty();
	}

	public boolean existsVirtualForDate(Date date) {
		// The cheap rule check runs first, so the database query for exceptions happens only on
		// days the rule actually hits.
		return isOccurringOnDate(date) && !existsOriginalOnDate(date) && !existsExceptionOnDate(date);
	}

	public TerminEntity getVirtualForDate(Date date) {
		// Trimmed so the virtual copy is created for the start of the day.
		date = DateUtil.trimTime(date);

		TerminEntity result = null;
		if (existsVirtualForDate(date) && getTerminOriginal() != null) {
			result = getTerminOriginal().createVirtualForDate(date);
		}
		return result;
	}

	public TerminEntity getVirtualStartingFrom(Date date) {
		TerminEntity result = null;

		if (date != null) {
			date = DateUtil.trimTime(date);
			Date followingRecurringDate = RecurringHelper.findFollowingPotentialTerminDateStartingFrom(this, date);
			// Candidates falling on the original's day or on an exception day are skipped by
			// searching again from the following day. For a daily rule whose original is on
			// Monday, a search from Monday moves on to Tuesday. The loop stops when the helper
			// returns null.
			while (followingRecurringDate != null && !existsVirtualForDate(followingRecurringDate)) {
				followingRecurringDate = RecurringHelper.findFollowingPotentialTerminDateStartingFrom(this, DateUtil.addDays(followingRecurringDate, 1));
			}

			if (followingRecurringDate != null && getTerminOriginal() != null) {
				result = getTerminOriginal().createVirtualForDate(followingRecurringDate);
			}
		}

		return result;
	}


	private String getTerminOriginalId() {
		return (String) properties.get(FIELD_ID_TERMIN_ORIGINAL);
	}

	public TerminEntity getTerminOriginal() {
		if (mTerminOriginal == null) {
			mTerminOriginal = CouchDbFacade.getInstance().getTerminById(getTerminOriginalId());
		}
		return mTerminOriginal;
	}

	public void setTerminOriginal(TerminEntity terminEntity) {
		properties.put(FIELD_ID_TERMIN_ORIGINAL, terminEntity == null ? null : terminEntity.getId());
		mTerminOriginal = terminEntity;
	}

	public Date getStartDate() {
		return CouchDbParseUtil.parseJSONDate((String) properties.get(FIELD_START_DATE));
	}

	public void setStartDate(Date startDate) {
		properties.put(FIELD_START_DATE, CouchDbParseUtil.getJSONDate(DateUtil.trimTime(startDate)));
	}

	public Date getEndDate() {
		return CouchDbParseUtil.parseJSONDate((String) properties.get(FIELD_END_DATE));
	}

	public void setEndDate(Date endDate) {
		properties.put(FIELD_END_DATE, CouchDbParseUtil.getJSONDate(DateUtil.trimTime(endDate)));
	}

	public String getFrequency() {
		return (String) properties.get(FIELD_FREQ);
	}

	public void setFrequency(String frequency) {
		properties.put(FIELD_FREQ, frequency);
	}

	public String getUntilType() {
		// A missing until type reads as "forever", matching the default set when the rule is built
		// from an appointment.
		return properties.get(FIELD_UNTIL_TYPE) == null ? "forever" : (String) properties.get(FIELD_UNTIL_TYPE);
	}

	public void setUntilType(String untilType) {
		properties.put(FIELD_UNTIL_TYPE, untilType);
	}

	public void setUntilCounter(Integer counter) {
		// Counts below 1 are raised to 1, so 0 or -3 become 1; null is stored as is.
		Integer result = counter != null && counter < 1 ? Integer.valueOf(1) : counter;
		properties.put(FIELD_UNTIL_COUNTER, result);
	}

	public Integer getUntilCounter() {
		return properties.get(FIELD_UNTIL_COUNTER) == null ? null : (Integer) properties.get(FIELD_UNTIL_COUNTER);
	}

	public void setCustomDays(Integer value) {
		// 0 allowed only for custom days when months or weeks are set
		Integer result = value != null && value < 0 ? Integer.valueOf(0) : value;
		properties.put(FIELD_CUSTOM_DAYS, result);
	}

	public Integer getCustomDays() {
		// Both getters return 0 when unset, so unboxing here is safe. With months 0, weeks 0 and
		// days unset the result is 1; with weeks 2 and days unset it stays 0.
		int customMonths = getCustomMonths();
		int customWeeks = getCustomWeeks();
		int customDays = properties.get(FIELD_CUSTOM_DAYS) == null ? 0 : (Integer) properties.get(FIELD_CUSTOM_DAYS);

		if (customMonths == 0 && customWeeks == 0 && customDays == 0) {
			// at least 1 day has to be set
			customDays = 1;
		}
		return customDays;
	}

	public void setCustomWeeks(Integer value) {
		Integer result = value != null && value < 0 ? Integer.valueOf(0) : value;
		properties.put(FIELD_CUSTOM_WEEKS, result);
	}

	public Integer getCustomWeeks() {
		return properties.get(FIELD_CUSTOM_WEEKS) == null ? 0 : (Integer) properties.get(FIELD_CUSTOM_WEEKS);
	}

	public void setCustomMonths(Integer value) {
		Integer result = value != null && value < 0 ? Integer.valueOf(0) : value;
		properties.put(FIELD_CUSTOM_MONTHS, result);
	}

	public Integer getCustomMonths() {
		return properties.get(FIELD_CUSTOM_MONTHS) == null ? 0 : (Integer) properties.get(FIELD_CUSTOM_MONTHS);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in the Parcel constructor. The id, type and
		// original link are not written, so a parcelled copy has no link to its original.
		ParcelableUtils.write(dest, getFrequency());
		ParcelableUtils.write(dest, getStartDate());
		ParcelableUtils.write(dest, getEndDate());

		ParcelableUtils.write(dest, getUntilType());
		ParcelableUtils.write(dest, getUntilCounter());

		ParcelableUtils.write(dest, getCustomMonths());
		ParcelableUtils.write(dest, getCustomWeeks());
		ParcelableUtils.write(dest, getCustomDays());
	}

	private RecurringMetaEntity(Parcel in) {
		// Delegates to the no-argument constructor to set the database type and the
		// "recurring_meta" type before the fields are read back.
		this();
		setFrequency(ParcelableUtils.readString(in));
		setStartDate(ParcelableUtils.readDate(in));
		setEndDate(ParcelableUtils.readDate(in));

		setUntilType(ParcelableUtils.readString(in));
		setUntilCounter(ParcelableUtils.readInt(in));

		setCustomMonths(ParcelableUtils.readInt(in));
		setCustomWeeks(ParcelableUtils.readInt(in));
		setCustomDays(ParcelableUtils.readInt(in));
	}


	public boolean hasEnded() {
		boolean result = true;
		// A deleted rule counts as ended, and a "forever" rule never ends.
		if (!isDeleted()) {
			if ("forever".equals(getUntilType())) {
				result = false;
			} else {
				// If today's next virtual occurrence has already ended, the search restarts from
				// tomorrow. The rule has ended when no further virtual occurrence exists; the
				// original and any exceptions are not counted.
				TerminEntity nextTermin = getVirtualStartingFrom(DateUtil.today());
				if (nextTermin != null && nextTermin.hasEnded()) {
					nextTermin = getVirtualStartingFrom(DateUtil.tomorrow());
				}
				result = nextTermin == null;
			}
		}
		return result;
	}

}
