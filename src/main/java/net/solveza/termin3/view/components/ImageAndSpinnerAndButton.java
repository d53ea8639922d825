/*
 * A compound row that inflates a layout with a left icon, a spinner and a clickable right icon,
 * and hides either icon area at construction based on XML attributes. Callers fill the one spinner
 * with one of five item kinds. Each setAdapter... call builds a new adapter over the given list
 * and replaces the spinner's adapter. The matching setData... call then finds the item's position
 * in that adapter and selects it, so the adapter call must come first: the adapter field it reads
 * is only assigned there. Selection changes and right-icon taps reach the caller through listeners
 * it attaches, while clickable and enabled state are forwarded to the spinner alone.
 */
package net.solveza.termin3.view.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.LinkedList;

import net.solveza.termin3.R;
import net.solveza.termin3.Termin3Application;
import net.solveza.termin3.model.couchdb.entities.ServiceEntity;
import net.solveza.termin3.model.couchdb.entities.StaffEntity;
import net.solveza.termin3.utils.ComponentUtil;
import net.solveza.termin3.utils.LogUtil;
import net.solveza.termin3.utils.StringUtil;
import net.solveza.termin3.view.adapters.ImageAndSpinnerAndButtonRecurringEntityAdapter;
import net.solveza.termin3.view.adapters.ImageAndSpinnerAndButtonRecurringPeriodEntityAdapter;
import net.solveza.termin3.view.adapters.ImageAndSpinnerAndButtonReminderEntityAdapter;
import net.solveza.termin3.view.adapters.ImageAndSpinnerAndButtonServiceEntityAdapter;
import net.solveza.termin3.view.adapters.ImageAndSpinnerAndButtonStaffEntityAdapter;
import net.solveza.termin3.view.components.recurring.RecurringPeriodSpinnerItem;
import net.solveza.termin3.view.components.recurring.RecurringSpinnerItem;
import net.solveza.termin3.view.components.reminder.ReminderSpinnerItem;

public class ImageAndSpinnerAndButton extends LinearLayout{

    /**
     * The five bound fields are assigned by the binding class when ButterKnife.bind runs in the
     * constructor and are null until then.
     */
    @BindView(R.id.id_c_iw_image_spinner_button_icon)
    ImageView imageIcon;

    @BindView(R.id.id_c_iw_image_spinner_button_right_icon)
    ImageView imageRightIcon;

    @BindView(R.id.id_a_sp_image_spinner_button_spinner)
    Spinner spinner;

    @BindView(R.id.id_c_ll_image_spinner_button_00_00)
    LinearLayout imageLinearLayout;

    @BindView(R.id.id_c_ll_image_spinner_button_00_01)
    LinearLayout imageRightLinearLayout;



    /**
     * Only the adapter of the kind set last is on the spinner; the other fields keep the adapter
     * built by their last setAdapter call and are read only by their own setData method.
     */
    private ImageAndSpinnerAndButtonServiceEntityAdapter adapterServiceEntity;

    private ImageAndSpinnerAndButtonStaffEntityAdapter adapterStaffEntity;

    private ImageAndSpinnerAndButtonRecurringEntityAdapter adapterRecurringEntity;

    private ImageAndSpinnerAndButtonRecurringPeriodEntityAdapter adapterRecurringPeriodEntity;


    private ImageAndSpinnerAndButtonReminderEntityAdapter adapterReminderEntity;



    private static final String TAG = LogUtil.calculateTag(ImageAndSpinnerAndButton.class);
    private static final boolean debug = Termin3Application.isClassInDebugMode(ImageAndSpinnerAndButton.class);



    public ImageAndSpinnerAndButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflating with this view as root attaches the layout's children here, and binding
        // against the result fills the @BindView fields; both must happen before the attribute
        // checks below touch the icon layouts.
        ButterKnife.bind(this, inflate(context,R.layout.component_image_and_spinner_and_button,this));

        // The left icon area stays visible only when StringUtil.isBooleanTrue accepts the loaded
        // attribute value; any other value hides it with GONE, which also removes its space from
        // the layout.
        boolean showIcon = StringUtil.isBooleanTrue(ComponentUtil.loadAttributes(context,attrs,R.styleable.ImageAndSpinnerAndButton,R.styleable.ImageAndSpinnerAndButton_isab_show_icon));
        if(!showIcon){
            imageLinearLayout.setVisibility(View.GONE);
        }

        // The right icon area follows the same rule, and showRightLinearLayout can change it later
        // at runtime.
        boolean showRightIcon = StringUtil.isBooleanTrue(ComponentUtil.loadAttributes(context,attrs,R.styleable.ImageAndSpinnerAndButton,R.styleable.ImageAndSpinnerAndButton_isab_show_right_icon));
        if(!showRightIcon){
            imageRightLinearLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Giving the spinner a new non-empty adapter resets its selection to position 0, so the first
     * service shows until setDataService picks another.
     */
    public void setAdapterServices(LinkedList<ServiceEntity> services) {
        adapterServiceEntity = new ImageAndSpinnerAndButtonServiceEntityAdapter(getContext(), R.layout.component_spinner_service_item, services);

        spinner.setAdapter(adapterServiceEntity);
    }

    public void setDataService(ServiceEntity service) {
        // A service that is not in the list yields index 0, so the first item gets selected rather
        // than nothing.
        int spinnerPosition = getIndexForService(adapterServiceEntity,service);
        spinner.setSelection(spinnerPosition,true);
    }

    /**
     * Linear scan using the items' equals, returning the first matching position or 0 when nothing
     * matches or the adapter is empty. Example: with items [A, B, C], B gives 1, while D gives 0,
     * the same result as a match on A.
     */
    public int getIndexForService(ArrayAdapter<ServiceEntity> adapter,ServiceEntity serviceEntity){
        int index = 0;

        for (int i = 0; i < adapter.getCount(); i++){
            if (adapter.getItem(i).equals(serviceEntity)){
                index = i;
                break; // terminate loop
            }
        }

        return index;
    }

    /**
     * True once an adapter with at least one item is set; an empty list counts as not initialized.
     */
    public boolean isInitialized(){
        return (spinner.getCount() > 0);
    }

    public void setAdapterStaff(LinkedList<StaffEntity> staffList) {
        adapterStaffEntity = new ImageAndSpinnerAndButtonStaffEntityAdapter(getContext(), R.layout.component_spinner_staff_item, staffList);

        spinner.setAdapter(adapterStaffEntity);
    }

    public void setDataStaff(StaffEntity staff) {
        int spinnerPosition = getIndexForStaff(adapterStaffEntity,staff);
        spinner.setSelection(spinnerPosition,true);
    }

    /**
     * Same scan as getIndexForService: first equal staff entry wins, a missing one maps to
     * position 0.
     */
    public int getIndexForStaff(ArrayAdapter<StaffEntity> adapter,StaffEntity staffEntity){
        int index = 0;

        for (int i = 0; i < adapter.getCount(); i++){
            if (adapter.getItem(i).equals(staffEntity)){
                index = i;
                break; // terminate loop
            }
        }

        return index;
    }

    public void setAdapterRecurring(LinkedList<RecurringSpinnerItem> recurringList) {
        adapterRecurringEntity = new ImageAndSpinnerAndButtonRecurringEntityAdapter(getContext(), R.layout.component_spinner_recurring_item, recurringList);

        spinner.setAdapter(adapterRecurringEntity);
    }

    public void setDataRecurring(RecurringSpinnerItem recurringEntity) {
        int spinnerPosition = getIndexForRecurring(adapterRecurringEntity,recurringEntity);
        spinner.setSelection(spinnerPosition,true);
    }

    /**
     * Same first-match scan with fallback to 0, over recurring items.
     */
    public int getIndexForRecurring(ArrayAdapter<RecurringSpinnerItem> adapter,RecurringSpinnerItem recurringEntity){
        int index = 0;

        for (int i = 0; i < adapter.getCount(); i++){
            if (adapter.getItem(i).equals(recurringEntity)){
                index = i;
                break; // terminate loop
            }
        }

        return index;
    }


    public void setAdapterRecurringPeriod(LinkedList<RecurringPeriodSpinnerItem> recurringPeriodList) {
        // Period items reuse the recurring item layout.
        adapterRecurringPeriodEntity = new ImageAndSpinnerAndButtonRecurringPeriodEntityAdapter(getContext(), R.layout.component_spinner_recurring_item, recurringPeriodList);

        spinner.setAdapter(adapterRecurringPeriodEntity);
    }

    public void setRecurringPeriodData(RecurringPeriodSpinnerItem recurringPeriodEntity) {
        int spinnerPosition = getIndexForRecurringPeriod(adapterRecurringPeriodEntity,recurringPeriodEntity);
        spinner.setSelection(spinnerPosition,true);
    }

    /**
     * Same first-match scan with fallback to 0, over recurring period items.
     */
    public int getIndexForRecurringPeriod(ArrayAdapter<RecurringPeriodSpinnerItem> adapter,RecurringPeriodSpinnerItem recurringPeriodEntity){
        int index = 0;

        for (int i = 0; i < adapter.getCount(); i++){
            if (adapter.getItem(i).equals(recurringPeriodEntity)){
                index = i;
                break; // terminate loop
            }
        }

        return index;
    }



    public void setAdapterReminder(LinkedList<ReminderSpinnerItem> reminderList) {
        adapterReminderEntity = new ImageAndSpinnerAndButtonReminderEntityAdapter(getContext(), R.layout.component_spinner_reminder_item, reminderList);

        spinner.setAdapter(adapterReminderEntity);
    }

    public void setDataReminder(ReminderSpinnerItem reminderEntity) {
        int spinnerPosition = getIndexForReminder(adapterReminderEntity,reminderEntity);
        spinner.setSelection(spinnerPosition,true);
    }

    /**
     * Same first-match scan with fallback to 0, over reminder items.
     */
    public int getIndexForReminder(ArrayAdapter<ReminderSpinnerItem> adapter,ReminderSpinnerItem reminderEntity){
        int index = 0;

        for (int i = 0; i < adapter.getCount(); i++){
            if (adapter.getItem(i).equals(reminderEntity)){
                index = i;
                break; // terminate loop
            }
        }

        return index;
    }


    /**
     * Returns the element from whichever adapter is current, so the caller must cast to the type
     * it last set; null when the spinner has no selection.
     */
    public Object getSelectedData(){
        return spinner.getSelectedItem();
    }

    public void setOnItemSelectedListener (AdapterView.OnItemSelectedListener listener){
        spinner.setOnItemSelectedListener(listener);
    }

    /**
     * Only the icon itself receives the click listener, not the surrounding right layout.
     */
    public void setOnSpinnerRightIconListener(View.OnClickListener listener){
        imageRightIcon.setOnClickListener(listener);
    }

    public void showRightLinearLayout(boolean show){
        if(show){
            imageRightLinearLayout.setVisibility(View.VISIBLE);
        }else{
            imageRightLinearLayout.setVisibility(View.GONE);
        }

    }



    /**
     * Only the spinner gets the flag; super is not called, so this layout and its icons keep their
     * own clickable state.
     */
    @Override
    public void setClickable(boolean clickable) {
        spinner.setClickable(clickable);
    }

    /**
     * Likewise only the spinner is enabled or disabled; isEnabled() on this view keeps its
     * previous value and the right icon still takes clicks.
     */
    @Override
    public void setEnabled(boolean enabled) {
        spinner.setEnabled(enabled);
    }
}
