package net.solveza.termin3.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.Date;

import net.solveza.termin3.model.couchdb.CouchDbFacade;
import net.solveza.termin3.model.couchdb.entities.TerminEntity;
import net.solveza.termin3.utils.DateUtil;
import net.solveza.termin3.utils.SharedPrefsUtil;
import net.solveza.termin3.view.custom.RecyclerItemTouchListener;

/**
 * First step of a new appointment: the chosen service gives a new termin for the logged-in staff
 * member on the day shown in the termin panel (today if none), at the current hour, which
 * ConfirmActivity then completes.
 */
public class ServiceChooseActivity extends ServicesActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        recyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(this, recyclerView, new RecyclerItemTouchListener.OnItemClickListener() {
            @Override
            public void OnItemClick(View view, int position) {
                // 0 is the default when no panel date is stored, and it means today.
                long panelDate = SharedPrefsUtil.getLong(ServiceChooseActivity.this, "key_termin_panel_date", 0L);
                Date day = panelDate != 0 ? new Date(panelDate) : DateUtil.now();
                // Keeps the chosen day, takes the current hour and sets minute 0. For example, at
                // 14:37 with a panel day of the 3rd, the start is 14:00 on the 3rd.
                Date timeStart = DateUtil.setHoursAndMinutes(day, DateUtil.getHours(DateUtil.now()), 0);
                TerminEntity newTermin = new TerminEntity(CouchDbFacade.getInstance().getUserAsStaff(),
                        mAdapter.getItemAt(position), timeStart, null, null);
                newTermin.setStatus("step 3");
                // Saved first, as TerminItem does, so that a recurring rule made on the booking screen has its id
                newTermin.save();
                ConfirmActivity.start(ServiceChooseActivity.this, newTermin);
            }

            @Override
            public void OnItemLongClick(View view, int position) {
            }
        }));
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, ServiceChooseActivity.class);
        // SINGLE_TOP reuses an instance already on top instead of stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * Started from the floating menu with the application context.
     */
    public static void startForTodayAsNewTask(Context context) {
        // With the panel date gone, a click falls back to today.
        SharedPrefsUtil.remove(context, "key_termin_panel_date");

        Intent intent = new Intent(context, ServiceChooseActivity.class);
        // NEW_TASK is needed for the application context; CLEAR_TASK leaves this screen alone in
        // its task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    protected boolean isDrawerVisible() {
        return false;
    }

    @Override
    protected String getScreenName() {
        return "[1/3] Choose Service";
    }
}
