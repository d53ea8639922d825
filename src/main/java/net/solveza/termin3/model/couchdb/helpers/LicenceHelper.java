/*
 * Works out how many appointments an organization's licences allow this month and decides whether
 * one more may be added. The limit is the largest per-month limit among the valid licence
 * references tied to the organization's database. The remaining count is that limit minus the
 * appointments counted for the current month. The add check calls both methods, shows a toast when
 * the quota is used up or nearly so, and returns whether adding is allowed.
 */
package net.solveza.termin3.model.couchdb.helpers;

import android.content.Context;

import java.util.Date;
import java.util.LinkedList;

import net.solveza.termin3.R;
import net.solveza.termin3.model.couchdb.CouchDbFacade;
import net.solveza.termin3.model.couchdb.entities.LicenceRefEntity;
import net.solveza.termin3.model.couchdb.entities.OrganizationEntity;
import net.solveza.termin3.utils.DateUtil;
import net.solveza.termin3.utils.ToastUtil;

public class LicenceHelper {

    public static int getAppointmentsForCurrentMonthLeft(OrganizationEntity organizationEntity){

        int result;

        if(organizationEntity == null) {
            result = 0;
        } else {
            int appointmentsLimit = LicenceHelper.getAppointmentsForCurrentMonthLimit(organizationEntity);
            // Counts appointments from the first day of the month up to one day past its last day,
            // so appointments on the last day are in the range.
            int appointmentsCofirmed = (int)CouchDbFacade.getInstance()
                    .getTerminBetweenCount(DateUtil.getFirstDayOfMonth(new Date()), DateUtil.addDays(DateUtil.getLastDayOfMonth(new Date()), 1));

            // The result can go negative: a limit of 100 with 105 counted appointments gives -5.
            result = appointmentsLimit - appointmentsCofirmed;
        }

        return result;
    }

    public static int getAppointmentsForCurrentMonthLimit(OrganizationEntity organizationEntity){

        // Starting at 0 means an organization with no matching valid licence gets a limit of 0.
        int appointmentsLimit = 0;
        LinkedList<LicenceRefEntity> licenceList = CouchDbFacade.getInstance().getLicenceValid();

        for(LicenceRefEntity licenceRefEntity: licenceList){
            if(licenceRefEntity.getDbOrg().equals(organizationEntity.getDb())){
                if(licenceRefEntity.getAppointmentsPerMonthLimit() > appointmentsLimit){
                    appointmentsLimit = licenceRefEntity.getAppointmentsPerMonthLimit();
                }
            }
        }

        return appointmentsLimit;
    }

    public static boolean appointmentCanBeAdded(final Context context, OrganizationEntity orgEntity){

        long appointmentsLeft = getAppointmentsForCurrentMonthLeft(orgEntity);
        long appointmentsLimit = getAppointmentsForCurrentMonthLimit(orgEntity);

        boolean result = false;

        // Integer division: a limit of 100 gives warning points 50, 20 and 10.
        long[] leftWarning = new long[]{
                (long)(appointmentsLimit/2),
                (long)(appointmentsLimit/5),
                (long)(appointmentsLimit/10)};

        // Zero or fewer left means the limit is reached, so the method returns false.
        if(appointmentsLeft <= 0){
            ToastUtil.showLongToast(context, context.getString(R.string.activity_appointments_limit_reached, appointmentsLimit), true);
        }else{
            // With a limit of 100, 20 left or 9 left shows a warning, but 21 left does not; adding
            // is still allowed.
            if(appointmentsLeft < 10 ||
                    appointmentsLeft == leftWarning[0] || appointmentsLeft == leftWarning[1] ||
                    appointmentsLeft == leftWarning[2]){
                ToastUtil.showLongToast(context, context.getString(R.string.activity_appointments_limit_close, appointmentsLeft), true);
            }

            result = true;
        }

        return result;
    }

}
