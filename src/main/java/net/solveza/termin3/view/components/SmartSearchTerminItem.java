/*
 * Renders one appointment in search results. Shown are the service shortcut badge, client name and
 * mobile number, first staff member, date, and start and end times. Further state is shown as a
 * recurring icon, a reminder icon, a vertical line whose color tells past from upcoming, and red
 * times when the appointment is flagged as overlapping. The constructor inflates the layout and
 * binds the fields, and setData fills them all in one pass. Missing service, client or staff
 * become empty or placeholder texts, while the time format preference selects plain or
 * HTML-formatted hours.
 */
package net.solveza.termin3.view.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.Date;

import net.solveza.termin3.R;
import net.solveza.termin3.model.couchdb.entities.TerminEntity;
import net.solveza.termin3.utils.CodeUtil;
import net.solveza.termin3.utils.DateUtil;
import net.solveza.termin3.utils.LogUtil;
import net.solveza.termin3.utils.ReminderUtil;
import net.solveza.termin3.utils.SharedPrefsUtil;
import net.solveza.termin3.utils.StringUtil;
import net.solveza.termin3.view.activities.Termin3Activity;

public class SmartSearchTerminItem extends RelativeLayout {
  private static final String TAG = LogUtil.calculateTag(SmartSearchTerminItem.class);

  @BindView(R.id.id_c_tv_smart_search_item_client_name)
  TextView clientName;

  @BindView(R.id.id_c_tv_smart_search_item_staff_name)
  TextView staffName;

  @BindView(R.id.id_c_tv_smart_search_item_client_phone_number)
  TextView phoneNumber;

  @BindView(R.id.id_c_tv_smart_search_item_date_from)
  TextView dateFrom;

  @BindView(R.id.id_c_tv_smart_search_item_time_from)
  TextView timeFrom;

  @BindView(R.id.id_c_tv_smart_search_item_time_to)
  TextView timeTo;

  @BindView(R.id.id_c_tv_smart_search_item_short_service_desc)
  TextView serviceNameSchortcut;

  @BindView(R.id.id_c_iv_smart_search_item_recurring_indicator)
  ImageView recurringIndicator;

  @BindView(R.id.id_c_iv_smart_search_item_reminder_indicator)
  ImageView reminderIndicator;

  @BindView(R.id.id_c_v_history_item_type)
  View historyViewVerticalLine;

  public SmartSearchTerminItem(Context context, AttributeSet attrs) {
    super(context, attrs);
    ButterKnife.bind(this,
      inflate(context, R.layout.component_smart_search_termin_item, this));
  }

  public void setData(TerminEntity terminEntity) {
    // Holds the entity's monitor for every read below. Other code that also synchronizes on this
    // entity cannot change it while the row is filled.
    synchronized (terminEntity) {
      // Without a service, the badge text is empty and its background is left as it is (see the
      // service check further down).
      serviceNameSchortcut.setText(terminEntity.getService() == null ? "" : terminEntity.getService().getShortcut());
      clientName.setText(terminEntity.getClient() != null ? terminEntity.getClient().getName() : getResources().getText(R.string.termin_item_unknown_client));
      // Only the first staff member is shown. An empty list, as judged by CodeUtil.isEmpty, gives
      // an empty text.
      staffName.setText(CodeUtil.isEmpty(terminEntity.getStaff()) ? "" : terminEntity.getStaff().get(0).getName());
      // The phone falls back to a "no phone" resource string only when the whole client is
      // missing. A client without a mobile number passes through getPhoneMobile's value unchanged.
      phoneNumber.setText(terminEntity.getClient() != null ? terminEntity.getClient().getPhoneMobile() : getResources().getText(R.string.activity_client_no_phone));
      boolean isTimeFormat24h = SharedPrefsUtil.getPrefTimeFormatIs24(getContext());
      // In 24-hour mode, texts keep the layout's default size and hours are plain strings.
      if (isTimeFormat24h) {
        dateFrom.setText(DateUtil.getDateAsString(getContext(), terminEntity.getTimeStart(), null));
        timeFrom.setText(DateUtil.getHourAsString(terminEntity.getTimeStart(), isTimeFormat24h));
        timeTo.setText(DateUtil.getHourAsString(terminEntity.getTimeEnd(), isTimeFormat24h));
      } else {
        // In 12-hour mode, all three fields are set to 14sp. The hour strings are parsed as HTML
        // before display.
        dateFrom.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        dateFrom.setText(DateUtil.getDateAsString(getContext(), terminEntity.getTimeStart(), null));
        timeFrom.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        timeTo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        timeFrom.setText(StringUtil.fromHtml(DateUtil.getHourAsStringSubscriptMode(terminEntity.getTimeStart(), isTimeFormat24h)));
        timeTo.setText(StringUtil.fromHtml(DateUtil.getHourAsStringSubscriptMode(terminEntity.getTimeEnd(), isTimeFormat24h)));
      }
      // The icon is hidden only when frequency equals "once" exactly. A null or any other value
      // shows it.
      recurringIndicator.setVisibility("once".equals(terminEntity.getFrequency()) ? View.GONE : View.VISIBLE);
      // Casts the context to Termin3Activity, so this view must be inflated with that activity as
      // its context, or the cast throws.
      ReminderUtil.setReminderIndicatorForTermin(terminEntity, (Termin3Activity) getContext(), reminderIndicator);
      // before is strict, so a start time equal to now counts as upcoming. getTimeStart must not
      // be null here.
      if (terminEntity.getTimeStart().before(new Date())) {
        historyViewVerticalLine.setBackgroundResource(R.color.orange_deep_opaque_60);
      } else {
        historyViewVerticalLine.setBackgroundResource(R.color.primary_color_darker_opaque_40);
      }
      // Only recolors the badge when a service exists, since the color string comes from it.
      if (terminEntity.getService() != null) {
        // mutate keeps the color change from spreading to other views that share the same
        // background resource.
        GradientDrawable gd = (GradientDrawable) serviceNameSchortcut.getBackground().mutate().getCurrent();
        gd.setColor(Color.parseColor(terminEntity.getService().getColor()));
        // Eight values give an x and y radius for each of the four corners, 19 pixels each.
        gd.setCornerRadii(new float[]{19, 19, 19, 19, 19, 19, 19, 19});
        gd.setStroke(2, Color.parseColor(terminEntity.getService().getColor()), 0, 0);
      }
      // Overlap is read from the entity's cached flag, not worked out here. Flagged rows show both
      // times in red.
      if (terminEntity.isOverlappingCached()) {
        setTimePeriodColor(Color.RED);
      } else {
        setTimePeriodColor(ContextCompat.getColor(getContext(), R.color.primary_color_darker));
      }
    }
  }

  /**
   * Applies one color to both the start and end times, so the two always match.
   */
  public void setTimePeriodColor(int color) {
    timeFrom.setTextColor(color);
    timeTo.setTextColor(color);
  }
}
