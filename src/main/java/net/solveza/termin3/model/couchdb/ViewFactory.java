/*
 * Holds the app's database view objects in public fields and creates them through three init
 * methods: one for the organization database, one for the local database and one for the user
 * database. Each init method builds its views with the Database it receives and stores them in the
 * fields of its group. Fields of a group stay null until that group's init method runs. Callers
 * read the fields directly, so the matching init method must run before a view is used.
 * OrganizationByIdView and DeviceByIdView are built once per database and kept in separate fields.
 */
package net.solveza.termin3.model.couchdb;

import com.couchbase.lite.Database;

import net.solveza.termin3.model.couchdb.dbviews.OrganizationByIdView;
import net.solveza.termin3.model.couchdb.dbviews.UserByIdView;
import net.solveza.termin3.model.couchdb.dbviews.client.ClientActiveByIdView;
import net.solveza.termin3.model.couchdb.dbviews.client.ClientByIdView;
import net.solveza.termin3.model.couchdb.dbviews.client.ClientCouchdbByNameView;
import net.solveza.termin3.model.couchdb.dbviews.client.ClientCouchdbByPhoneView;
import net.solveza.termin3.model.couchdb.dbviews.client.ClientDeviceByIdOriginView;
import net.solveza.termin3.model.couchdb.dbviews.client.ClientDeviceByNameAndPhoneView;
import net.solveza.termin3.model.couchdb.dbviews.client.ClientDeviceByNameView;
import net.solveza.termin3.model.couchdb.dbviews.client.ClientDeviceByPhoneView;
import net.solveza.termin3.model.couchdb.dbviews.device.DeviceByIdView;
import net.solveza.termin3.model.couchdb.dbviews.device.DeviceByImeiView;
import net.solveza.termin3.model.couchdb.dbviews.device.DeviceBySerialView;
import net.solveza.termin3.model.couchdb.dbviews.licence.LicenceByDateExpirationView;
import net.solveza.termin3.model.couchdb.dbviews.licence.LicenceByIdView;
import net.solveza.termin3.model.couchdb.dbviews.reminder.MessageTemplateByIdView;
import net.solveza.termin3.model.couchdb.dbviews.reminder.MessageTemplateByNameView;
import net.solveza.termin3.model.couchdb.dbviews.reminder.ReminderByIdView;
import net.solveza.termin3.model.couchdb.dbviews.reminder.ReminderByRecurringMetaIdAndDateView;
import net.solveza.termin3.model.couchdb.dbviews.reminder.ReminderByRecurringMetaIdView;
import net.solveza.termin3.model.couchdb.dbviews.reminder.ReminderByStatusView;
import net.solveza.termin3.model.couchdb.dbviews.reminder.ReminderByTerminIdView;
import net.solveza.termin3.model.couchdb.dbviews.reminder.ReminderRecurringByRecurringMetaIdView;
import net.solveza.termin3.model.couchdb.dbviews.service.ServiceActiveByNameView;
import net.solveza.termin3.model.couchdb.dbviews.service.ServiceByIdView;
import net.solveza.termin3.model.couchdb.dbviews.service.ServiceMaxDurationMinView;
import net.solveza.termin3.model.couchdb.dbviews.staff.StaffByIdUserView;
import net.solveza.termin3.model.couchdb.dbviews.staff.StaffByIdView;
import net.solveza.termin3.model.couchdb.dbviews.statistics.EntityByUserCreateAndTypeCount;
import net.solveza.termin3.model.couchdb.dbviews.termin.RecurringMetaByActiveDateWithoutForeverView;
import net.solveza.termin3.model.couchdb.dbviews.termin.RecurringMetaByIdView;
import net.solveza.termin3.model.couchdb.dbviews.termin.RecurringMetaByStartDateOnlyForeverView;
import net.solveza.termin3.model.couchdb.dbviews.termin.TerminByClientNameView;
import net.solveza.termin3.model.couchdb.dbviews.termin.TerminByIdView;
import net.solveza.termin3.model.couchdb.dbviews.termin.TerminByOverlappingView;
import net.solveza.termin3.model.couchdb.dbviews.termin.TerminByTimeCreateCount;
import net.solveza.termin3.model.couchdb.dbviews.termin.TerminByTimeStartView;
import net.solveza.termin3.model.couchdb.dbviews.termin.TerminNotesByClientId;
import net.solveza.termin3.model.couchdb.dbviews.termin.TerminRecurringExceptionByMetaIdAndStartDateView;

/**
 * ViewFactory initializes all needed CouchDB Views per DB.
 */
public class ViewFactory {

    // ORGANIZATION DATABASE

    // organization
    public OrganizationByIdView organizationByIdViewOrgDb;
    
    // client
    public ClientActiveByIdView clientActiveByIdView;
    /**
     * These client views, together with clientActiveByIdView, are assigned in initOrgViews and
     * bound to the organization database.
     */
    public ClientCouchdbByNameView clientCouchdbByNameView;
    public ClientCouchdbByPhoneView clientCouchdbByPhoneView;
    public ClientByIdView clientByIdView;
    
    // staff
    public StaffByIdView staffByIdView;
    /**
     * Assigned from the organization database in initOrgViews, next to staffByIdView.
     */
    public StaffByIdUserView staffByIdUserView;
    
    // service
    public ServiceActiveByNameView serviceActiveByNameView;
    /**
     * Both service views are built on the organization database in initOrgViews.
     */
    public ServiceByIdView serviceByIdView;

    // termin
    public TerminByTimeStartView terminByTimeStartView;
    public TerminByClientNameView terminByClientNameView;
    /**
     * Declared with the termin views and, like them, built on the organization database in
     * initOrgViews, although its type comes from the service view package.
     */
    public ServiceMaxDurationMinView serviceMaxDurationMinView;
    public TerminNotesByClientId terminNotesByClientId;
    public TerminByTimeCreateCount terminByTimeCreateCount;
    /**
     * Like every field in this group, stays null until initOrgViews has been called.
     */
    public TerminByOverlappingView terminByOverlappingView;
    public TerminByIdView terminByIdView;
    public TerminRecurringExceptionByMetaIdAndStartDateView terminRecurringExceptionByMetaIdAndStartDateView;

    // recurring meta
    public RecurringMetaByIdView recurringMetaByIdView;
    /**
     * Assigned together with recurringMetaByIdView in initOrgViews, all from the same orgDatabase.
     */
    public RecurringMetaByActiveDateWithoutForeverView recurringMetaByActiveDateWithoutForeverView;
    public RecurringMetaByStartDateOnlyForeverView recurringMetaByStartDateOnlyForeverView;

    // message template
    public MessageTemplateByIdView messageTemplateByIdView;
    /**
     * Both message template views are built on the organization database.
     */
    public MessageTemplateByNameView messageTemplateByNameView;

    // reminder
    public ReminderByTerminIdView reminderByTerminIdView;
    /**
     * Every reminder view binds to the organization database; initLocalViews and initUserViews
     * never touch these fields.
     */
    public ReminderRecurringByRecurringMetaIdView reminderRecurringByRecurringMetaIdView;
    public ReminderByRecurringMetaIdView reminderByRecurringMetaIdView;
    public ReminderByRecurringMetaIdAndDateView reminderByRecurringMetaIdAndDateView;
    public ReminderByStatusView reminderByStatusView;
    public ReminderByIdView reminderByIdView;

    // device
    public DeviceByIdView deviceByIdOrgView;

    // statistics
    public EntityByUserCreateAndTypeCount entityByUserCreateAndTypeCount;
    
    // LOCAL DATABASE
    public ClientDeviceByIdOriginView clientDeviceByIdOriginView;
    /**
     * The client device views in this group are assigned only by initLocalViews. They stay null if
     * only the organization or user views have been created.
     */
    public ClientDeviceByNameAndPhoneView clientDeviceByNameAndPhoneView;
    public ClientDeviceByNameView clientDeviceByNameView;
    public ClientDeviceByPhoneView clientDeviceByPhoneView;
    
    // USER DATABASE

    // organization
    public OrganizationByIdView organizationByIdViewUserDb;
    // user db: user
    public UserByIdView userByIdView;

    // licence
    public LicenceByDateExpirationView licenceByDateExpirationView;
    /**
     * Licence views exist only for the user database and are assigned only in initUserViews.
     */
    public LicenceByIdView licenceByIdView;
    
    // device
    public DeviceByIdView deviceByIdUserView;
    /**
     * These are device views of the user database. deviceByIdUserView has the same type as
     * deviceByIdOrgView but is a separate instance bound to the user database. Lookups by imei and
     * serial exist only here.
     */
    public DeviceByImeiView deviceByImeiUserView;
    public DeviceBySerialView deviceBySerialUserView;
    
    // MAIN INITIALIZATION METHODS
    
    public void initOrgViews(Database orgDatabase) {
        // client
        clientCouchdbByNameView = new ClientCouchdbByNameView(orgDatabase);
        // This method assigns all thirty organization-group fields from the same orgDatabase.
        // Calling it again replaces each of them with a new instance bound to whichever database
        // is passed then.
        clientCouchdbByPhoneView = new ClientCouchdbByPhoneView(orgDatabase);
        clientByIdView = new ClientByIdView(orgDatabase);
        clientActiveByIdView = new ClientActiveByIdView(orgDatabase);
        
        // organization
        organizationByIdViewOrgDb = new OrganizationByIdView(orgDatabase);
        
        // staff
        staffByIdView = new StaffByIdView(orgDatabase);
        staffByIdUserView = new StaffByIdUserView(orgDatabase);
        
        // service
        serviceActiveByNameView = new ServiceActiveByNameView(orgDatabase);
        serviceByIdView = new ServiceByIdView(orgDatabase);
        
        // termins
        terminByTimeStartView = new TerminByTimeStartView(orgDatabase);
        terminByClientNameView = new TerminByClientNameView(orgDatabase);
        serviceMaxDurationMinView = new ServiceMaxDurationMinView(orgDatabase);
        terminNotesByClientId = new TerminNotesByClientId(orgDatabase);
        terminByTimeCreateCount = new TerminByTimeCreateCount(orgDatabase);
        terminByOverlappingView = new TerminByOverlappingView(orgDatabase);
        terminByIdView = new TerminByIdView(orgDatabase);
        // Like the other termin views above, takes only the organization database as its
        // constructor argument.
        terminRecurringExceptionByMetaIdAndStartDateView = new TerminRecurringExceptionByMetaIdAndStartDateView(orgDatabase);
        
        // recurring meta
        recurringMetaByIdView = new RecurringMetaByIdView(orgDatabase);
        recurringMetaByActiveDateWithoutForeverView = new RecurringMetaByActiveDateWithoutForeverView(orgDatabase);
        recurringMetaByStartDateOnlyForeverView = new RecurringMetaByStartDateOnlyForeverView(orgDatabase);
        
        // message template
        messageTemplateByIdView = new MessageTemplateByIdView(orgDatabase);
        messageTemplateByNameView = new MessageTemplateByNameView(orgDatabase);
        
        // reminder
        reminderByTerminIdView = new ReminderByTerminIdView(orgDatabase);
        reminderRecurringByRecurringMetaIdView = new ReminderRecurringByRecurringMetaIdView(orgDatabase);
        reminderByRecurringMetaIdView = new ReminderByRecurringMetaIdView(orgDatabase);
        reminderByRecurringMetaIdAndDateView = new ReminderByRecurringMetaIdAndDateView(orgDatabase);
        reminderByStatusView = new ReminderByStatusView(orgDatabase);
        // Completes the six reminder fields. Each one is bound to orgDatabase.
        reminderByIdView = new ReminderByIdView(orgDatabase);

        // device
        deviceByIdOrgView = new DeviceByIdView(orgDatabase);

        // statistics
        entityByUserCreateAndTypeCount = new EntityByUserCreateAndTypeCount(orgDatabase);
    }
    
    /**
     * Assigns only the four client device fields from localDatabase and leaves the organization
     * and user fields as they are. Calling it before or after the other init methods affects no
     * other group.
     */
    public void initLocalViews(Database localDatabase) {
        // client device
        clientDeviceByIdOriginView = new ClientDeviceByIdOriginView(localDatabase);
        clientDeviceByNameAndPhoneView = new ClientDeviceByNameAndPhoneView(localDatabase);
        clientDeviceByNameView = new ClientDeviceByNameView(localDatabase);
        clientDeviceByPhoneView = new ClientDeviceByPhoneView(localDatabase);
    }
    
    /**
     * Fills all seven user database fields from userDatabase. The OrganizationByIdView and
     * DeviceByIdView made here are new instances, separate from the ones initOrgViews stores. Code
     * therefore picks the database by choosing the field, such as organizationByIdViewUserDb
     * versus organizationByIdViewOrgDb.
     */
    public void initUserViews(Database userDatabase) {
        // organization
        organizationByIdViewUserDb = new OrganizationByIdView(userDatabase);
        // user db: user
        userByIdView = new UserByIdView(userDatabase);
        // user db: license
        licenceByDateExpirationView = new LicenceByDateExpirationView(userDatabase);
        licenceByIdView = new LicenceByIdView(userDatabase);
        // user db : device
        deviceByIdUserView = new DeviceByIdView(userDatabase);
        // Imei and serial device views are created for the user database only; the organization
        // group has just the by-id device view.
        deviceByImeiUserView = new DeviceByImeiView(userDatabase);
        deviceBySerialUserView = new DeviceBySerialView(userDatabase);
    }
}
