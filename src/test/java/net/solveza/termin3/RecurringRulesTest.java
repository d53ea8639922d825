/*
 * Checks how RecurringHelper places the occurrences of a series held in a RecurringMetaEntity: the
 * next occurrence from a given moment, and the last occurrence of a series that ends. Each case
 * builds a rule with meta and asks next for the first occurrence from a day. The result is
 * compared with fixed dates from day, covering month-end clamping, leap days and the three ways a
 * series ends.
 */
package net.solveza.termin3;

import net.solveza.termin3.model.couchdb.entities.RecurringMetaEntity;
import net.solveza.termin3.model.couchdb.helpers.RecurringHelper;
import net.solveza.termin3.utils.DateUtil;

import org.junit.Test;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The occurrence rules of a series (RecurringHelper on DateUtil), which the schedule and the edits rest on. */
public class RecurringRulesTest extends AppTest {

    /**
     * A monthly series from the 31st lands on the 28th in February and returns to the 31st in
     * March, so the clamping does not carry over. A custom rule of 0 days and 2 weeks steps 14
     * days, from 31 January to 14 February.
     */
    @Test
    public void nextOccurrenceKeepsTheWeekdayAndClampsTheDayOfMonth() {
        RecurringMetaEntity weekly = meta("weekly", day(2025, 1, 31), "forever", null); // a Friday
        assertEquals(day(2025, 1, 31), next(weekly, day(2025, 1, 1)));
        assertEquals(day(2025, 2, 7), next(weekly, day(2025, 2, 1)));
        assertEquals(day(2025, 2, 7), next(weekly, day(2025, 2, 7)));

        RecurringMetaEntity monthly = meta("monthly", day(2025, 1, 31), "forever", null);
        assertEquals(day(2025, 2, 28), next(monthly, day(2025, 2, 1)));
        assertEquals(day(2025, 3, 31), next(monthly, day(2025, 3, 1)));
        assertEquals(day(2024, 2, 29), next(meta("monthly", day(2024, 1, 31), "forever", null), day(2024, 2, 1)));

        assertEquals(day(2025, 2, 28), next(meta("yearly", day(2024, 2, 29), "forever", null), day(2024, 3, 1)));

        RecurringMetaEntity custom = meta("custom", day(2025, 1, 31), "forever", null);
        custom.setCustomDays(0);
        custom.setCustomWeeks(2);
        assertEquals(day(2025, 2, 14), next(custom, day(2025, 2, 1)));
    }

    /**
     * Three daily occurrences run 31 January, 1 and 2 February. Every 2 days with a count of 3
     * gives 31 January, 2 and 4 February. With an end date, findLastOccurrence returns the end
     * date itself (10 February), though the last weekly occurrence is the 7th.
     */
    @Test
    public void countAndUntilEndTheSeries() {
        RecurringMetaEntity daily = meta("daily", day(2025, 1, 31), "counter", 3);
        assertEquals(day(2025, 2, 2), RecurringHelper.findLastOccurrence(daily));
        assertEquals(day(2025, 2, 2), next(daily, day(2025, 2, 2)));
        assertNull(next(daily, day(2025, 2, 3)));

        RecurringMetaEntity monthly = meta("monthly", day(2025, 1, 31), "counter", 2);
        assertEquals(day(2025, 2, 28), RecurringHelper.findLastOccurrence(monthly));
        assertNull(next(monthly, day(2025, 3, 1)));
        assertEquals(day(2025, 3, 31), RecurringHelper.findLastOccurrence(meta("monthly", day(2025, 1, 31), "counter", 3)));
        assertEquals(day(2025, 2, 28), RecurringHelper.findLastOccurrence(meta("yearly", day(2024, 2, 29), "counter", 2)));

        RecurringMetaEntity custom = meta("custom", day(2025, 1, 31), "counter", 3);
        custom.setCustomDays(2);
        assertEquals(day(2025, 2, 4), RecurringHelper.findLastOccurrence(custom));
        assertEquals(day(2025, 2, 4), next(custom, day(2025, 2, 3)));

        RecurringMetaEntity until = meta("weekly", day(2025, 1, 31), "until_date", null);
        until.setEndDate(day(2025, 2, 10));
        assertEquals(day(2025, 2, 10), RecurringHelper.findLastOccurrence(until));
        assertEquals(day(2025, 2, 7), next(until, day(2025, 2, 1)));
        assertNull(next(until, day(2025, 2, 8)));

        RecurringMetaEntity forever = meta("weekly", day(2025, 1, 31), "forever", null);
        assertNull(RecurringHelper.findLastOccurrence(forever));
        assertEquals(day(2030, 1, 4), next(forever, day(2030, 1, 1)));
    }

    private static RecurringMetaEntity meta(String frequency, Date start, String untilType, Integer count) {
        RecurringMetaEntity meta = new RecurringMetaEntity();
        meta.setFrequency(frequency);
        meta.setStartDate(start);
        meta.setUntilType(untilType);
        meta.setUntilCounter(count);
        return meta;
    }

    private static Date next(RecurringMetaEntity meta, Date from) {
        // The search starts at 15:00 of the given day, so a result equal to that same day (7
        // February from 7 February) shows that an occurrence is matched by its day, not skipped
        // for starting at midnight.
        return RecurringHelper.findFollowingPotentialTerminDateStartingFrom(meta, DateUtil.addHours(from, 15));
    }

    private static Date day(int year, int month, int dayOfMonth) {
        // The tests write months from 1 and DateUtil.getDate takes them from 0, so March is passed
        // as 2.
        return DateUtil.getDate(year, month - 1, dayOfMonth);
    }
}
