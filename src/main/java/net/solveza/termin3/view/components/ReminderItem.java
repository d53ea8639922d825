/*
 * A reminder row that shows one ReminderEntity: recipient name and phone, reminder date and time,
 * appointment date and time, a type icon, a timing description and a status button with a colored
 * side line. setData fills every view from the entity in one pass and reads the 24-hour preference
 * on each call. Later steps overwrite earlier ones, so the status block at the end decides the
 * final date text, its size and what stays visible. setVerticalLineColor can recolor the line
 * after setData.
 */
package net.solveza.termin3.view.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import net.solveza.termin3.R;
import net.solveza.termin3.model.couchdb.entities.ReminderEntity;
import net.solveza.termin3.utils.DateUtil;
import net.solveza.termin3.utils.ReminderUtil;
import net.solveza.termin3.utils.SharedPrefsUtil;
import net.solveza.termin3.utils.StringUtil;

public class ReminderItem extends LinearLayout{

    @BindView(R.id.id_c_tv_reminder_item_client_name)
    TextView clientNameTextView;

    @BindView(R.id.id_c_tv_reminder_item_client_phone)
    TextView clientPhoneTextView;

    @BindView(R.id.id_c_iv_reminder_item_termin_recurring_indicator)
    ImageView recurringIndicatorImageView;

    @BindView(R.id.id_c_iv_reminder_item_reminder_recurring_indicator)
    ImageView reminderRecurringIndicatorImageView;

    @BindView(R.id.id_c_iv_reminder_type)
    ImageView reminderTypeImageView;


    @BindView(R.id.id_c_ll_reminder_item_date_time)
    LinearLayout reminderDateTimeLinearLayout;

    @BindView(R.id.id_c_tv_reminder_item_date)
    TextView reminderDateTextView;

    @BindView(R.id.id_c_tv_reminder_item_at)
    TextView reminderDateTextAtView;

    @BindView(R.id.id_c_tv_reminder_item_time)
    TextView reminderTimeTextView;

    @BindView(R.id.id_c_tv_reminder_item_termin_date)
    TextView terminDateTextView;

    @BindView(R.id.id_c_tv_reminder_item_termin_item_time_from)
    TextView terminTimeFromTextView;

    @BindView(R.id.id_c_tv_reminder_frequency_description)
    TextView beforeTypeDescTextView;

    @BindView(R.id.id_c_v_reminder_item_type)
    View verticalLine;


    @BindView(R.id.id_c_b_reminder_status)
    Button reminderStatusButton;


    public ReminderItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating with this view as root attaches the children here, and binding the result
        // fills the @BindView fields used by setData.
        ButterKnife.bind(this, inflate(context,R.layout.component_reminder_item,this));
    }

    public void setData(ReminderEntity reminderEntity){

        // A null name or phone falls back to a localized placeholder string, which is why the
        // value is held as CharSequence.
        CharSequence clientName  = reminderEntity.getSnapRecipientName() == null ? getResources().getText(R.string.termin_item_unknown_client) : reminderEntity.getSnapRecipientName();
        clientNameTextView.setText(clientName);

        CharSequence clientPhone = reminderEntity.getRecipientPhone() == null ? getResources().getText(R.string.activity_client_no_phone) : reminderEntity.getRecipientPhone();
        clientPhoneTextView.setText(clientPhone);

        // Both recurring icons follow isRecurring here; the reminder one is set again at the end
        // depending on the status.
        recurringIndicatorImageView.setVisibility( reminderEntity.isRecurring() ? View.VISIBLE : View.GONE );

        reminderRecurringIndicatorImageView.setVisibility( reminderEntity.isRecurring() ? View.VISIBLE : View.GONE );
        reminderRecurringIndicatorImageView.setColorFilter(ContextCompat.getColor(getContext(), R.color.primary_color_dark));

        // Read on every setData call, so a changed time format shows the next time an entity is
        // set.
        boolean isTimeFormat24h = SharedPrefsUtil.getPrefTimeFormatIs24(getContext());

        reminderDateTextView.setText(DateUtil.getDateAsString(getContext(),reminderEntity.getScheduledTime(),null));
        // Set to 14sp on each call so that, if this view gets another entity after a not_set one
        // (which shrinks it to 12sp), the date returns to its normal size.
        reminderDateTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        terminDateTextView.setText(DateUtil.getDateAsString(getContext(),reminderEntity.getSnapTerminTime(),null));

        // In 24-hour mode the times are plain text; in 12-hour mode they come as HTML with AM/PM
        // markup, parsed by fromHtml, with a null result shown as empty text.
        if(isTimeFormat24h){
            terminTimeFromTextView.setText(DateUtil.getHourAsString(reminderEntity.getSnapTerminTime(),isTimeFormat24h));
            reminderTimeTextView.setText(DateUtil.getHourAsString(reminderEntity.getScheduledTime(),isTimeFormat24h));
        }else{
            // html markups for AM PM
            terminTimeFromTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            reminderTimeTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            String terminTimeFromTextViewHTML = DateUtil.getHourAsStringSubscriptMode(reminderEntity.getSnapTerminTime(),isTimeFormat24h);
            String reminderTimeTextViewHTML  = DateUtil.getHourAsStringSubscriptMode(reminderEntity.getScheduledTime(),isTimeFormat24h);

            terminTimeFromTextView.setText(StringUtil.fromHtml( terminTimeFromTextViewHTML == null ? "" : terminTimeFromTextViewHTML));
            reminderTimeTextView.setText(StringUtil.fromHtml( reminderTimeTextViewHTML == null ? "" : reminderTimeTextViewHTML));
        }

        // Only the types sms, email and device set an icon; any other type leaves the image as it
        // was.
        if(reminderEntity.getReminderType().equals("sms")){
            reminderTypeImageView.setImageResource(R.drawable.ic_sms_black_24dp);
        }else if(reminderEntity.getReminderType().equals("email")){
            reminderTypeImageView.setImageResource(R.drawable.ic_mail_outline_black_24dp);
        }else if(reminderEntity.getReminderType().equals("device")){
            reminderTypeImageView.setImageResource(R.drawable.ic_notifications_black_24dp);
        }

        beforeTypeDescTextView.setText(ReminderUtil.getBeforeTypeDescription(getContext(),reminderEntity));

        // A String switch throws NullPointerException on a null status; an unknown status leaves
        // the line, button background, text and icon unchanged. The button labels are fixed
        // English text, not resources.
        switch (reminderEntity.getReminderStatus()) {
            case "not_set":
                verticalLine.setBackgroundResource(R.color.gray);
                reminderStatusButton.setBackground(ContextCompat.getDrawable(getContext(),R.drawable.circle_button_pending));
                Drawable drawableNotSet = ContextCompat.getDrawable(getContext(), R.drawable.ic_alarm_off_black_24dp);
                reminderStatusButton.setText("NOT SET");
                reminderStatusButton.setCompoundDrawablesWithIntrinsicBounds(null,drawableNotSet,null, null);
                break;

            case "scheduled":
                verticalLine.setBackgroundResource(R.color.primary_color);
                reminderStatusButton.setBackground(ContextCompat.getDrawable(getContext(),R.drawable.circle_button_scheduled));
                Drawable drawableSchedules = ContextCompat.getDrawable(getContext(), R.drawable.ic_alarm_black_24dp);
                reminderStatusButton.setText("SCHEDULED");
                reminderStatusButton.setCompoundDrawablesWithIntrinsicBounds(null,drawableSchedules,null, null);
                break;

            case "sent":
                verticalLine.setBackgroundResource(R.color.green);
                reminderStatusButton.setBackground(ContextCompat.getDrawable(getContext(),R.drawable.circle_button_sent));
                Drawable drawableSent = ContextCompat.getDrawable(getContext(), R.drawable.ic_alarm_on_black_24dp);
                reminderStatusButton.setText("SENT");
                reminderStatusButton.setCompoundDrawablesWithIntrinsicBounds(null,drawableSent,null, null);
                break;

            case "failed":
                verticalLine.setBackgroundResource(R.color.red);
                reminderStatusButton.setBackground(ContextCompat.getDrawable(getContext(),R.drawable.circle_button_failed));
                Drawable drawableFailed = ContextCompat.getDrawable(getContext(), R.drawable.ic_alarm_error_black_24dp);
                reminderStatusButton.setText("FAILED");
                reminderStatusButton.setCompoundDrawablesWithIntrinsicBounds(null,drawableFailed,null, null);
                break;

            // Shares the gray line and pending background with not_set and differs only in icon
            // and label.
            case "canceled":
                verticalLine.setBackgroundResource(R.color.gray);
                reminderStatusButton.setBackground(ContextCompat.getDrawable(getContext(),R.drawable.circle_button_pending));
                Drawable drawableCanceled = ContextCompat.getDrawable(getContext(), R.drawable.ic_delete_black_24dp);
                reminderStatusButton.setText("CANCELED");
                reminderStatusButton.setCompoundDrawablesWithIntrinsicBounds(null,drawableCanceled,null, null);
                break;

        }


        // Runs after the date was set above and replaces it with the not-scheduled HTML text at
        // 12sp, hiding the "at" label, the time and the reminder recurring icon. The else branch
        // sets these visible again in case an earlier not_set call hid them.
        if("not_set".equals(reminderEntity.getReminderStatus())){
            reminderDateTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            reminderDateTextView.setText(StringUtil.fromHtml(getContext().getResources().getString(R.string.reminder_not_scheduled)));

            reminderDateTextAtView.setVisibility(GONE);
            reminderTimeTextView.setVisibility(GONE);
            reminderRecurringIndicatorImageView.setVisibility(GONE);
        }else{
            reminderDateTextAtView.setVisibility(VISIBLE);
            reminderTimeTextView.setVisibility(VISIBLE);
            reminderRecurringIndicatorImageView.setVisibility( reminderEntity.isRecurring() ? View.VISIBLE : View.GONE );
        }
    }


    /**
     * Takes a color value for setBackgroundColor, not a resource id, and replaces the status color
     * chosen in setData when called after it.
     */
    public void setVerticalLineColor(int colorId) {
        verticalLine.setBackgroundColor(colorId);
    }

}
