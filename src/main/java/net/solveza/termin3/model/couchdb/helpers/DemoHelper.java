/*
 * Seeds demo data for a new organization. One demo service is created when the organization exists
 * and has no active services. A separate call creates a demo client and an appointment for that
 * client. The appointment is set at the current whole hour, raised to opening time if earlier, and
 * moved to the next day at opening time when it is at or past closing. Its note states the monthly
 * appointment limit.
 */
package net.solveza.termin3.model.couchdb.helpers;

import android.content.Context;

import java.util.Date;
import java.util.List;

import net.solveza.termin3.R;
import net.solveza.termin3.model.couchdb.CouchDbFacade;
import net.solveza.termin3.model.couchdb.entities.ClientEntity;
import net.solveza.termin3.model.couchdb.entities.OrganizationEntity;
import net.solveza.termin3.model.couchdb.entities.ServiceEntity;
import net.solveza.termin3.model.couchdb.entities.StaffEntity;
import net.solveza.termin3.model.couchdb.entities.TerminEntity;
import net.solveza.termin3.utils.DateUtil;

public class DemoHelper {

    public static void createDemoServicesIfNeeded(Context ctx) {
        OrganizationEntity organizacija = CouchDbFacade.getInstance().getOrganization();
        if (organizacija != null) {
            final List listaServisa = CouchDbFacade.getInstance().getServicesActiveAll();
            if (listaServisa.isEmpty()) {
                // The colour is masked to its low 24 bits, dropping alpha, and written as six
                // uppercase hex digits after '#'.
                ServiceEntity newService = new ServiceEntity(ctx.getResources().getString(R.string.demo_service_name), String.format("#%06X", (0xFFFFFF & ctx.getResources().getColor(R.color.service_demo_color))), ctx.getResources().getInteger(R.integer.service_demo_duration));
                newService.save();
            }
        }
    }

    public static void createDemoAppointment(Context ctx) {

        // The organization must exist, since its working hours are read without a check; the demo
        // client is saved before the appointment that refers to it.
        OrganizationEntity organizacija = CouchDbFacade.getInstance().getOrganization();
        final List<ServiceEntity> services = CouchDbFacade.getInstance().getServicesActiveAll();
        StaffEntity staff = CouchDbFacade.getInstance().getUserAsStaff();
        ClientEntity demoClient = new ClientEntity(ctx.getString(R.string.demo_client_name), null);
        demoClient.save();

        Date terminDate = new Date();
        float openTime = organizacija.getWorkingHoursFromAsFloat();
        float closeTime = organizacija.getWorkingHoursToAsFloat();
        // Times are hours with a fractional part, as the minute calculation below shows; flooring
        // drops the minutes, e.g. 14.75 (14:45) becomes 14.0.
        float terminTime = DateUtil.getTimeAsFloat(new Date());
        terminTime = (float)Math.floor(terminTime);
        // Example: with hours 8.5 to 17.0, at 7:20 the floored 7.0 is below opening, so 8.5 is
        // used.
        if (terminTime < openTime) {
            terminTime = openTime;
        }
        // At 17:10 with closing 17.0, the floored 17.0 is not before closing, so the appointment
        // moves to tomorrow at opening.
        if (terminTime >= closeTime) {
            terminDate = DateUtil.addDays(terminDate, 1);
            terminTime = openTime;
        }
        int terminHour = (int)Math.floor(terminTime);
        // For 8.5 this gives hour 8 and minute 30.
        int terminMinute = (int)((terminTime - terminHour) * 60);
        terminDate = DateUtil.setHoursAndMinutes(terminDate, terminHour, terminMinute);

        long monthlyLimit = LicenceHelper.getAppointmentsForCurrentMonthLimit(organizacija);
        String monthlyLimitText;
        // A limit of Integer.MAX_VALUE or more is shown as the unlimited text instead of a number.
        if (monthlyLimit < Integer.MAX_VALUE) {
            monthlyLimitText = String.valueOf(monthlyLimit);
        }
        else {
            monthlyLimitText = ctx.getString(R.string.demo_termin_note_unlimited);
        }
        // With no active services, the appointment is created without a service; otherwise the
        // first active one is used.
        TerminEntity newTermin = new TerminEntity(staff, services.size() > 0 ? services.get(0) : null, terminDate, demoClient, ctx.getString(R.string.demo_termin_note, monthlyLimitText));
        newTermin.save();
    }

}
