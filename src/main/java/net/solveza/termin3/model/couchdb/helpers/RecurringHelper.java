/*
 * Manages recurring appointment sequences, each stored as a RecurringMetaEntity that holds the
 * frequency, start day, until rule and a link to one stored original TerminEntity, while other
 * occurrences are virtual entities the meta produces per date. The three edit methods take an
 * edited appointment in state "original" or "virtual", reload its meta through CouchDbFacade, and
 * either detach it as an exception, split the sequence at it, or rewrite the whole sequence, each
 * ending with a ReminderHelper call; the "exception" state is rejected with IllegalStateException.
 * The date helpers findLastOccurrence and findFollowingPotentialTerminDateStartingFrom compute a
 * sequence's last day and next candidate day purely from the meta's fields, and
 * findFollowingTerminStartingFrom checks those candidates against real virtual entities.
 * generateDescription assembles a summary with HTML tags from localized string resources and date
 * formats chosen by the user's language preference.
 */
package net.solveza.termin3.model.couchdb.helpers;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import net.solveza.termin3.R;
import net.solveza.termin3.model.couchdb.CouchDbFacade;
import net.solveza.termin3.model.couchdb.entities.RecurringMetaEntity;
import net.solveza.termin3.model.couchdb.entities.TerminEntity;
import net.solveza.termin3.utils.DateUtil;
import net.solveza.termin3.utils.LanguageUtil;
import net.solveza.termin3.utils.SharedPrefsUtil;
import net.solveza.termin3.utils.StringUtil;

/**
 * Every method is static and works only on its arguments, the CouchDbFacade singleton and string
 * resources, so the class holds no state of its own.
 */
public class RecurringHelper {

	/**
	 * <p>
	 * Detaches the edited appointment from its recurring sequence as an exception.
	 * </p>
	 * <p>
	 * If the edited appointment is the original of the sequence, the next
	 * virtual appointment becomes the new original; if there is none, the
	 * sequence is deleted.<br>
	 * The original start date of the edited appointment is remembered as exception.
	 * </p>
	 * 
	 * @param ctx
	 * @param appointment
	 */
	public static void editRecurringAsException(Context ctx, TerminEntity appointment) {

		// The meta is reloaded by id so the stored settings, not the copy attached to the edited
		// appointment, drive the changes below.
		RecurringMetaEntity recurringOriginal = CouchDbFacade.getInstance()
				.getRecurringMetaById(appointment.getRecurringMeta().getId());
		TerminEntity appointmentOriginal = recurringOriginal.getTerminOriginal();
		
		switch (appointment.getRecurringState()) {
		
		case "exception":
			throw new IllegalStateException("Edit recurring actions forbidden on appointment in state EXCEPTION");
		case "original": {			
			// The search starts the day after the original's start so the original's own day is
			// skipped, e.g. an original on Mar 3 searches from Mar 4.
			TerminEntity nextApp = recurringOriginal.getVirtualStartingFrom(DateUtil.addDays(appointmentOriginal.getTimeStart(), 1));
			if (nextApp != null) {
				// Taken before the start date moves, because for counter sequences
				// findLastOccurrence derives the last day from the start date.
				Date lastOccurrence = findLastOccurrence(recurringOriginal);
				nextApp.setRecurringState("original");
				nextApp.setRecurringMeta(recurringOriginal);
				nextApp.save();
				recurringOriginal.setTerminOriginal(nextApp);
				// trimTime keeps the meta's start date as a bare day, matching how other start
				// dates are set in this class.
				recurringOriginal.setStartDate(DateUtil.trimTime(nextApp.getTimeStart()));
				// recalculate last occurrence                
				if ("counter".equals(recurringOriginal.getUntilType())) {
					// The sequence loses its first occurrence and any exceptions before the new
					// start, so the counter drops until the end date, recomputed from the new
					// start, comes out on the same last day as before.
					do {
						// Worked example: daily, counter 5 from Mar 1 ends Mar 5; with the new
						// start Mar 2 one decrement gives counter 4 and Mar 2 + 3 days = Mar 5, so
						// the loop stops. The do-while always removes at least one.
						recurringOriginal.setUntilCounter(recurringOriginal.getUntilCounter() - 1);
					} while (DateUtil.isDay1BeforeDay2(lastOccurrence, findLastOccurrence(recurringOriginal)));
					// Stores the recomputed last day as end date so the until-date value agrees
					// with the reduced counter.
					recurringOriginal.setEndDate(findLastOccurrence(recurringOriginal));
				}
				recurringOriginal.save();
			} else {
				// No later virtual occurrence exists, so once the original turns into an exception
				// the sequence has nothing left.
				recurringOriginal.delete();
			}
			
			// set exception to appointment
			appointment.setRecurringExceptionDate(DateUtil.trimTime(appointment.getTimeStartBeforeChanges()));
			// Frequency "once" together with state "exception" makes this a single appointment
			// detached from the rule.
			appointment.setFrequency("once");
			appointment.setRecurringState("exception");
			appointment.save();
			break;
		}
		case "virtual": {
			// set exception to appointment
			appointment.setRecurringExceptionDate(DateUtil.trimTime(appointment.getTimeStartBeforeChanges()));
			appointment.setFrequency("once");
			appointment.setRecurringState("exception");
			appointment.save();
			break;
		}
		default:
			break;	
		}
		// Reached for original, virtual and any unlisted state; only "exception" leaves earlier by
		// throwing.
		ReminderHelper.copyAndUpdateRemindersFromRecurringSequence(recurringOriginal, appointment, ctx);
	}
	
	/**
	 * Ends the original sequence before the edited appointment and starts a new
	 * sequence with the edited appointment as its original.
	 * 
	 * @param ctx
	 * @param appointment
	 */
	public static void editRecurringFollowing(Context ctx, TerminEntity appointment) {
		RecurringMetaEntity recurringOriginal = CouchDbFacade.getInstance()
				.getRecurringMetaById(appointment.getRecurringMeta().getId());
		recurringOriginal.getTerminOriginal();
		
		// Only the virtual branch assigns this.
		Date endDate = null;
		switch (appointment.getRecurringState()) {
		
		case "exception":
			throw new IllegalStateException("Edit recurring actions forbidden on appointment in state EXCEPTION");
		case "original": {
			// Editing "this and following" from the original covers the whole sequence, so it is
			// handled as a full edit.
			editRecurringFull(ctx, appointment);
			break;
		}
		case "virtual": {
			
			// Ending the recurrence or canceling turns the appointment into a plain single one;
			// the old sequence is still cut off below.
			if ("once".equals(appointment.getFrequency())
					|| "canceled".equals(appointment.getStatus())) {
				// delete recurring
				appointment.setRecurringMeta(null);
				appointment.setRecurringState("no_recurring");
				appointment.setFrequency("once");
				appointment.save();
			} else {
				// The new sequence takes the edited settings from the appointment's attached meta
				// and starts on the appointment's day.
				RecurringMetaEntity recurringNew = new RecurringMetaEntity();
				recurringNew.copyFrom(appointment.getRecurringMeta());
				recurringNew.setStartDate(DateUtil.trimTime(appointment.getTimeStart()));
				// If the stored sequence was counter-limited and the user left the recurrence
				// unchanged, the remaining count becomes a fixed end date equal to the old last
				// day, so both halves end together. Example: daily counter 10 from Mar 1 ends Mar
				// 10; splitting at Mar 4 gives a new sequence Mar 4 to Mar 10.
				if ("counter".equals(recurringOriginal.getUntilType())
						&& !appointment.getRecurringMeta().hasChanges()) {
					recurringNew.setUntilType("until_date");
					recurringNew.setUntilCounter(null);
					recurringNew.setEndDate(findLastOccurrence(recurringOriginal));
				} else {
					// Otherwise the end follows the new meta's own until rule; findLastOccurrence
					// yields null for "forever".
					recurringNew.setEndDate(findLastOccurrence(recurringNew));
				}
				// Saved before the appointment is linked to it so the appointment references a
				// stored meta.
				recurringNew.save();
				appointment.setRecurringMeta(recurringNew);
				appointment.setRecurringState("original");
				// Aligns the appointment's start with the first day the new rule yields from the
				// new start date.
				appointment.changeStartDateIfNotNull(findFollowingPotentialTerminDateStartingFrom(recurringNew, recurringNew.getStartDate()));
				
				appointment.save();
				// The meta is saved a second time so it references the appointment that was just
				// saved.
				recurringNew.setTerminOriginal(appointment);
				recurringNew.save();
			}
			
			// set date limit to existing recurring
			endDate = DateUtil.max(recurringOriginal.getStartDate(), DateUtil.addDays(DateUtil.trimTime(appointment.getTimeStart()), -1));
			Date lastOccurrence = findLastOccurrence(recurringOriginal);
			if (lastOccurrence != null) {
				// Clamping keeps a shorter old sequence from being extended: if it already ended
				// Mar 2 and the appointment is on Mar 10, the end stays Mar 2.
				endDate = DateUtil.min(endDate, lastOccurrence);
			}
			// Switched to an end date because the counter would no longer match the shortened
			// sequence.
			recurringOriginal.setUntilType("until_date");
			recurringOriginal.setEndDate(endDate);
			recurringOriginal.save();
			ReminderHelper.copyAndUpdateRemindersFromRecurringSequence(recurringOriginal, appointment, ctx);
			break;
		}
		}
	}
	
	/**
	 * <p>The edited appointment's recurring settings are applied to the whole sequence.<br>
	 * If the appointment no longer recurs or is canceled, the sequence is deleted.</p>
	 * 
	 * @param ctx
	 * @param appointment
	 */
	public static void editRecurringFull(Context ctx, TerminEntity appointment) {
		
		RecurringMetaEntity recurringOld = CouchDbFacade.getInstance()
				.getRecurringMetaById(appointment.getRecurringMeta().getId());
		
		// Loaded before branching because both non-exception branches change or save the stored
		// original.
		TerminEntity appointmentOriginal = recurringOld.getTerminOriginal();
		
		switch (appointment.getRecurringState()) {
		case "original": {
			if ("once".equals(appointment.getFrequency())
					|| "canceled".equals(appointment.getStatus())) {
				// Deleting the meta ends the sequence; the edited original remains as a single
				// appointment.
				recurringOld.delete();
				
				appointment.setRecurringMeta(null);
				appointment.setRecurringState("no_recurring");
				appointment.setFrequency("once");
				appointment.save();
				// Runs after deletion and still receives the deleted meta as the source of the
				// reminders.
				ReminderHelper.copyAndUpdateRemindersFromRecurringSequence(recurringOld, appointment, ctx);
			} else {
				// The stored meta takes the edited settings; the original link is then set back
				// explicitly so it points at the stored original.
				recurringOld.copyFrom(appointment.getRecurringMeta());
				recurringOld.setTerminOriginal(appointmentOriginal);
				// Recomputed because the new settings may change frequency, counter or end date.
				recurringOld.setEndDate(findLastOccurrence(recurringOld));
				recurringOld.save();
				// The edits land on the stored original, so in the virtual branch the one
				// persisted appointment representing the sequence receives them, not the virtual
				// copy.
				appointmentOriginal.copyFrom(appointment);
				appointmentOriginal.setRecurringMeta(recurringOld);
				appointmentOriginal.setRecurringState("original");
				// Moves the original to the first day the updated rule produces from the sequence
				// start, e.g. weekly with a Monday start date gives that Monday.
				appointmentOriginal.changeStartDateIfNotNull(findFollowingPotentialTerminDateStartingFrom(recurringOld, recurringOld.getStartDate()));
				appointmentOriginal.save();
				ReminderHelper.copyAndUpdateRemindersFromRecurringSequence(recurringOld, appointmentOriginal, ctx);
			}
			break;
		}
		case "virtual": {
			if ("once".equals(appointment.getFrequency())
					|| "canceled".equals(appointment.getStatus())) {
				recurringOld.delete();
				
				// Besides deleting the sequence, the stored original is marked canceled, while the
				// edited virtual becomes a standalone appointment.
				appointmentOriginal.setStatus("canceled");
				appointmentOriginal.save();
				
				appointment.setRecurringMeta(null);
				appointment.setRecurringState("no_recurring");
				appointment.setFrequency("once");
				appointment.save();
				ReminderHelper.copyAndUpdateRemindersFromRecurringSequence(recurringOld, appointment, ctx);
			} else {
				recurringOld.copyFrom(appointment.getRecurringMeta());
				recurringOld.setTerminOriginal(appointmentOriginal);
				recurringOld.setEndDate(findLastOccurrence(recurringOld));
				recurringOld.save();
				appointmentOriginal.copyFrom(appointment);
				appointmentOriginal.setRecurringMeta(recurringOld);
				appointmentOriginal.setRecurringState("original");
				appointmentOriginal.changeStartDateIfNotNull(findFollowingPotentialTerminDateStartingFrom(recurringOld, recurringOld.getStartDate()));
				appointmentOriginal.save();
				ReminderHelper.copyAndUpdateRemindersFromRecurringSequence(recurringOld, appointmentOriginal, ctx);
			}
			break;
		}
		case "exception": {
			throw new IllegalStateException("Edit recurring actions forbidden on appointment in state EXCEPTION");
		}
		}
	}
	
	// HELPERS 
	
	public static Date findLastOccurrence(RecurringMetaEntity recurringMeta) {
		Date lastDate = null;
		if (recurringMeta != null) {
			switch (recurringMeta.getUntilType()) {
			case "until_date": {
				lastDate = recurringMeta.getEndDate();
				break;
			}
			case "counter": {
				// The counter includes the first occurrence, so it adds counter − 1 steps; a null
				// counter adds none and yields the start date. Example: weekly, counter 3 from Jan
				// 5 gives Jan 19.
				int counter = (recurringMeta.getUntilCounter() == null) ? 0 : (recurringMeta.getUntilCounter() - 1);
				switch (recurringMeta.getFrequency()) {
				case "once":
					lastDate = recurringMeta.getStartDate();
					break;
				case "daily":
					lastDate = DateUtil.addDays(recurringMeta.getStartDate(), counter);
					break;
				case "weekly":
					lastDate = DateUtil.addWeeks(recurringMeta.getStartDate(), counter);
					break;
				case "monthly":
					lastDate = DateUtil.addMonths(recurringMeta.getStartDate(), counter);
					break;
				case "yearly":
					lastDate = DateUtil.addYears(recurringMeta.getStartDate(), counter);
					break;
				// Each positive custom part is applied counter times, days then weeks then months.
				// Example: every 1 week, counter 4 from Jan 1 gives Jan 22.
				case "custom":
					
					lastDate = recurringMeta.getStartDate();
					if (recurringMeta.getCustomDays() > 0) {
						lastDate = DateUtil.addDays(lastDate, recurringMeta.getCustomDays() * counter);
					}
					if (recurringMeta.getCustomWeeks() > 0) {
						lastDate = DateUtil.addWeeks(lastDate, recurringMeta.getCustomWeeks() * counter);
					}
					if (recurringMeta.getCustomMonths() > 0) {
						lastDate = DateUtil.addMonths(lastDate, recurringMeta.getCustomMonths() * counter);
					}
					break;
				}
				break;
			}
			case "forever": {
				break;
			}
			}
		}
		return lastDate;
	}
	
	/**
	 * Collects virtual occurrences that touch a date: those starting on it, plus those starting
	 * the day before and ending on it, which covers appointments running past midnight.
	 */
	public static List<TerminEntity> findVirtualAppointmentsForDate(Date date) {
		
		// find Appointments which started on this date
		List<RecurringMetaEntity> metas = CouchDbFacade.getInstance().getRecurringMetaActiveOn(date);
		
		List<TerminEntity> appointments = new LinkedList<>();
		
		for (RecurringMetaEntity meta : metas) {
			TerminEntity virtual = meta.getVirtualForDate(date);
			if (virtual != null) {
				appointments.add(virtual);
			}
		}
		
		// find previous date
		Date prevDate = DateUtil.addDays(date, -1);
		// find Appointments which started on previous date
		metas = CouchDbFacade.getInstance().getRecurringMetaActiveOn(prevDate);
		for (RecurringMetaEntity meta : metas) {
			TerminEntity virtual = meta.getVirtualForDate(prevDate);
			// check if ends on date; if yes add it to result
			if (virtual != null && DateUtil.isSameDay(date, virtual.getTimeEnd())) {
				appointments.add(virtual);
			}
		}
		
		return appointments;
	}
	
	/**
	 * Returns the first day on or after startingFrom that the rule could produce, from the meta's
	 * fields alone, without looking at exceptions or stored entities; null for a null meta or when
	 * the result lies past the last occurrence.
	 */
	public static Date findFollowingPotentialTerminDateStartingFrom(RecurringMetaEntity recurringMeta,
			Date startingFrom) {
		Date nextDate = null;
		if (recurringMeta == null) {
			nextDate = null;
		} else {
			Date firstOccurrence = recurringMeta.getStartDate();
			Date lastOccurrence = RecurringHelper.findLastOccurrence(recurringMeta);
			// Trimmed so the comparisons below work on whole days.
			Date findFromDate = DateUtil.trimTime(startingFrom);
			
			if (lastOccurrence != null && DateUtil.isDay1BeforeDay2(lastOccurrence, findFromDate)) {
				// findFromDate is after stop date for recurring, return null.
				nextDate = null;
			} else if (DateUtil.isTime1BeforeTime2(findFromDate, firstOccurrence)) {
				// findFromDate is before start date for recurring -> return initial recurring start date.
				nextDate = firstOccurrence;
			} else {
				// findFromDate date is after start date for recurring -> search for following date.
				switch (recurringMeta.getFrequency()) {
				case "once":
					if (DateUtil.isDay1BeforeDay2(firstOccurrence, startingFrom)) {
						// startingFrom is after start date for recurring, return null.
						nextDate = null;
					} else {
						// startingFrom is not after start date for recurring -> return start date.
						nextDate = recurringMeta.getStartDate();
					}
					break;
				
				case "daily":
					// every day is an occurrence, so findFromDate itself is the next one.
					nextDate = findFromDate;
					break;
				
				case "weekly":
					// next day with the same day of week as start date.
					nextDate = DateUtil.findFollowingDayOfWeek(
							findFromDate,
							DateUtil.getDayOfWeek(recurringMeta.getStartDate())
							);
					break;
				
				case "monthly":
					// next day with the same day of month as start date.
					nextDate = DateUtil.findFollowingDayOfMonth(
							findFromDate,
							DateUtil.getDayOfMonth(recurringMeta.getStartDate())
							);
					break;
				
				case "yearly":
					// next day with the same day and month as start date.
					nextDate = DateUtil.findFollowingDayOfYear(
							findFromDate,
							DateUtil.getDayOfMonth(recurringMeta.getStartDate()),
							DateUtil.getMonth(recurringMeta.getStartDate())
							);
					break;
				
				case "custom":
					// step from start date by custom shift until findFromDate is reached.
					nextDate = recurringMeta.getStartDate();
					// Steps from the start until reaching findFromDate. Example: every 2 weeks
					// from Jan 1, searching from Jan 20: Jan 15 is still before, so the result is
					// Jan 29.
					while (DateUtil.isDay1BeforeDay2(nextDate, findFromDate)) {
						if (recurringMeta.getCustomDays() > 0) {
							nextDate = DateUtil.addDays(nextDate, recurringMeta.getCustomDays());
						}
						if (recurringMeta.getCustomWeeks() > 0) {
							nextDate = DateUtil.addWeeks(nextDate, recurringMeta.getCustomWeeks());
						}
						if (recurringMeta.getCustomMonths() > 0) {
							nextDate = DateUtil.addMonths(nextDate, recurringMeta.getCustomMonths());
						}
					}
					
					break;
				
				default:
					break;
				
				}
				
				// A candidate past the sequence's last day means no further occurrence, so the
				// result is cleared.
				if (lastOccurrence != null && DateUtil.isDay1BeforeDay2(lastOccurrence, nextDate)) {
					nextDate = null;
				}
			}
		}
		
		return nextDate;
	}
		
	/**
	 * Check if recurringMeta has an appointment that starts on or after date. If
	 * so return first found appointment.
	 * 
	 * @param recurringMeta
	 * @param date
	 * @return appointment, null; return nearest if appointment found, null otherwise
	 */
	public static TerminEntity findFollowingTerminStartingFrom(RecurringMetaEntity recurringMeta, Date date) {
		TerminEntity nextAppointment = null;
		if (recurringMeta != null) {			
			date = findFollowingPotentialTerminDateStartingFrom(recurringMeta, date);
			// The sequence's first day belongs to the stored original rather than a virtual
			// entity.
			if (DateUtil.isSameDay(date, recurringMeta.getStartDate())) {
				nextAppointment = recurringMeta.getTerminOriginal();
			} else {
				// A candidate day with no virtual entity is skipped by searching again from the
				// next day; the loop ends once a virtual exists or the rule yields null.
				while (date != null && recurringMeta.existsVirtualForDate(date) == false) {
					date = findFollowingPotentialTerminDateStartingFrom(recurringMeta, DateUtil.addDays(date, 1));
				}
				if (date != null) {
					nextAppointment = recurringMeta.getVirtualForDate(date);
				}
			}
			
		}
		return nextAppointment;
	}
	
	/**
	 * Check if recurringMeta has an appointment that starts on or after date. If
	 * so return the start day of the first found appointment.
	 * 
	 * @param recurringMeta
	 * @param date
	 * @return start day of the nearest appointment if found, null otherwise
	 */
	public static Date findFollowingTerminDateStartingFrom(RecurringMetaEntity recurringMeta, Date date) {
		TerminEntity nextAppointment = RecurringHelper.findFollowingTerminStartingFrom(recurringMeta, date);
		// Returns the found appointment's start as a bare day.
		return (nextAppointment == null) ? null : DateUtil.trimTime(nextAppointment.getTimeStart()); 
	}
	
	/**
	 * Builds the description: a "starts on" line, a bold frequency line, then for repeating
	 * sequences a line for the until rule. A null meta returns null, and every format uses the
	 * locale from "pref_active_user_language", defaulting to "en".
	 */
	public static String generateDescription(Context ctx, RecurringMetaEntity recurringMeta) {
		String output  = "";
		SimpleDateFormat sdfDayFullName = new SimpleDateFormat(DateUtil.DATE_FORMAT_RECURRING_DAY_FULL_NAME,
				LanguageUtil.getLocaleFromString(SharedPrefsUtil.getString(ctx, "pref_active_user_language", "en")));
		SimpleDateFormat sdfMonthFullName = new SimpleDateFormat(DateUtil.DATE_FORMAT_RECURRING_MONTH_FULL_NAME,
				LanguageUtil.getLocaleFromString(SharedPrefsUtil.getString(ctx, "pref_active_user_language", "en")));
		boolean carryOnWithUntil = true;
		
		if (recurringMeta != null && !"once".equals(recurringMeta.getFrequency())) {
			carryOnWithUntil = true;
		}
		
		
		if (recurringMeta == null) {
			output =  null;
		} else {
			
			
			switch (recurringMeta.getFrequency()) {
			case "once": {
				// A one-time appointment has no end rule to describe, so the until part is
				// skipped.
				carryOnWithUntil = false;
				
				output += generateStartOnDescription(ctx, recurringMeta);
				output += "<b>";
				output += ctx.getResources().getString(R.string.recurring_onetime_repeats_description);
				output += "</b>";
				break;
			}
			case "daily": {
				output += generateStartOnDescription(ctx, recurringMeta);
				output += "<b>";
				output += ctx.getResources().getString(R.string.recurring_daily_repeats_description);
				output += "</b>";
				break;
			}
			case "weekly": {
				output += generateStartOnDescription(ctx, recurringMeta);
				output += "<b>";
				output += ctx.getResources().getString(R.string.recurring_weekly_repeats_description);
				output += " (";
				output += ctx.getResources().getString(R.string.recurring_description_each);
				output += " ";
				// The weekday name comes from the start date, which sets the day weekly
				// occurrences fall on.
				output += sdfDayFullName.format(recurringMeta.getStartDate());
				output += ")";
				output += "</b>";
				break;
			}
			case "monthly": {
				output += generateStartOnDescription(ctx, recurringMeta);
				output += "<b>";
				output += ctx.getResources().getString(R.string.recurring_monthly_repeats_description);
				output += " (";
				output += ctx.getResources().getString(R.string.recurring_description_on_day);
				output += " ";
				// Monthly occurrences are shown by the start date's day of month, the same value
				// findFollowingPotentialTerminDateStartingFrom matches.
				output += Integer.toString(DateUtil.getDayOfMonth(recurringMeta.getStartDate()));
				output += ")";
				output += "</b>";
				break;
			}
			case "yearly": {
				output += generateStartOnDescription(ctx, recurringMeta);
				output += "<b>";
				output += ctx.getResources().getString(R.string.recurring_yearly_repeats_description);
				output += " (";
				output += ctx.getResources().getString(R.string.recurring_description_annually_on);
				output += " ";
				output += sdfMonthFullName.format(recurringMeta.getStartDate())
						+ " " + Integer.toString(DateUtil.getDayOfMonth(recurringMeta.getStartDate()));;
				output += ")";
				output += "</b>";
				break;
			}
			case "custom": {
				output += generateStartOnDescription(ctx, recurringMeta);
				output += "<b>";
				output += ctx.getResources().getString(R.string.recurring_custom_repeats_description,
						getCustomRecurringDescHumanFriendly(ctx, recurringMeta));
				output += "</b>";
				break;
			}
			}
			
			
			// "forever" adds nothing, so such descriptions end after the frequency line.
			if (carryOnWithUntil) {
				
				switch (recurringMeta.getUntilType()) {
				case "until_date": {
					output += "<br/>";
					output += generateUntilDateDescription(ctx, recurringMeta);
					break;
				}
				case "counter": {
					output += "<br/>";
					output += generateCounterDescription(ctx, recurringMeta);
					break;
				}
				case "forever":
					// nothing to do
					break;
				}
			}
			
						
		}
		
		
		return output;
	}
	
	/**
	 * The trailing line break puts the frequency text on its own line.
	 */
	private static String generateStartOnDescription(Context ctx, RecurringMetaEntity recurringMeta) {
		SimpleDateFormat sdf = new SimpleDateFormat(DateUtil.DATE_FORMAT_RECURRING_HELPER_LONG,
				LanguageUtil.getLocaleFromString(SharedPrefsUtil.getString(ctx, "pref_active_user_language",
						"en")));
		String output = "";
		
		output += ctx.getResources().getString(R.string.recurring_description_starts_on);
		output += " ";
		output += sdf.format(recurringMeta.getStartDate());
		output += "<br/>";
		return output;
	}
	
	private static String generateCounterDescription(Context ctx, RecurringMetaEntity recurringMeta) {
		SimpleDateFormat sdf = new SimpleDateFormat(DateUtil.DATE_FORMAT_RECURRING_HELPER_LONG,
				LanguageUtil.getLocaleFromString(SharedPrefsUtil.getString(ctx, "pref_active_user_language",
						"en")));
		String output = "";
		
				
		output += ctx.getResources().getString(R.string.recurring_description_ends_after);
		output += " ";
		// A null counter is shown as 0.
		output += (recurringMeta.getUntilCounter() == null) ? 0 : recurringMeta.getUntilCounter();
		output += " ";
		output += ctx.getResources().getString(R.string.recurring_description_appointments);
		
		return output;
	}
	
	private static String generateUntilDateDescription(Context ctx, RecurringMetaEntity recurringMeta) {
		SimpleDateFormat sdf = new SimpleDateFormat(DateUtil.DATE_FORMAT_RECURRING_HELPER_LONG,
				LanguageUtil.getLocaleFromString(SharedPrefsUtil.getString(ctx, "pref_active_user_language",
						"en")));
		String output = "";
		
				
		// Without an end date this returns an empty string, so only the preceding line break is
		// added.
		if (recurringMeta.getEndDate() != null) {
			output += ctx.getResources().getString(R.string.recurring_description_ends_on);
			output += " ";
			output += sdf.format(recurringMeta.getEndDate());
		}
		
		return output;
	}

	
	/**
	 * Format for previously picked custom recurring interval.
	 * 
	 * @param ctx
	 *            - context from which string descriptions will be loaded
	 * @param meta
	 *            - recurring meta with custom DAYS, WEEKS and MONTHS amounts
	 * @return String with one custom duration
	 */
	public static String getCustomRecurringDescHumanFriendly(Context ctx, RecurringMetaEntity meta) {
		
		StringBuffer summary = new StringBuffer();
		
		if (meta.getCustomMonths() != null && meta.getCustomMonths() > 0) {
			if (meta.getCustomMonths() > 1) {
				summary.append(String.format("%d %s", meta.getCustomMonths(),
						ctx.getString(R.string.duration_picker_months)));
			} else {
				summary.append(String.format("%d %s", meta.getCustomMonths(),
						ctx.getString(R.string.duration_picker_month)));
			}
		}
		if (meta.getCustomWeeks() != null && meta.getCustomWeeks() > 0) {
			if (!StringUtil.isEmpty(summary)) {
				summary.append(", ");
			}
			if (meta.getCustomWeeks() > 1) {
				summary.append(String.format("%d %s", meta.getCustomWeeks(),
						ctx.getString(R.string.duration_picker_weeks)));
			} else {
				summary.append(String.format("%d %s", meta.getCustomWeeks(),
						ctx.getString(R.string.duration_picker_week)));
			}
		}
		if (meta.getCustomDays() != null && meta.getCustomDays() > 0) {
			if (!StringUtil.isEmpty(summary)) {
				summary.append(", ");
			}
			if (meta.getCustomDays() > 1) {
				summary.append(String.format("%d %s", meta.getCustomDays(),
						ctx.getString(R.string.duration_picker_days)));
			} else {
				summary.append(String.format("%d %s", meta.getCustomDays(),
						ctx.getString(R.string.duration_picker_day)));
			}
		}
				
		if (StringUtil.isEmpty(summary)) {
			summary.append(String.format("%d %s", 0,
					ctx.getString(R.string.duration_picker_days)));
		}
		
		// replace the last separator with "and"
		int ind = summary.lastIndexOf(",");
		if (ind >= 0) {
			summary = new StringBuffer(
					new StringBuilder(summary.toString()).replace(ind, ind + 1,
							" " + ctx.getString(R.string.duration_picker_and)).toString());
		}
		
		// Prefixes the result with the localized "every".
		return ctx.getString(R.string.duration_picker_every) + " " + summary.toString();
	}
}
