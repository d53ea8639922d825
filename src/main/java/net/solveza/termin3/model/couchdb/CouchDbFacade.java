/*
 * Opens the per-user, local and organization Couchbase Lite databases and reads entities from them
 * through prebuilt views, as one object shared by the rest of the app. reinitCouch reads the
 * stored user and org names and calls initUserDb, which also opens the local database, and then
 * initOrgDb, which needs the user database for its user lookup and for the filtered device push.
 * Each getter checks that the manager it needs is set, posting DbNotInitializedEvent if it is not.
 * It then locks one shared view held by viewFactory, writes that view's key range, runs it, and
 * returns a new list, the first row or a reduce value. Most getters catch exceptions, report them
 * and fall back to an empty list, null or zero. signOut drops the user and org managers, so later
 * calls take the not-initialized path.
 */
package net.solveza.termin3.model.couchdb;

import android.content.Context;
import android.util.Log;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;
import com.couchbase.lite.ReplicationFilter;
import com.couchbase.lite.SavedRevision;
import com.couchbase.lite.internal.database.sqlite.exception.SQLiteDatabaseCorruptException;

import de.greenrobot.event.EventBus;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.solveza.termin3.common.Enums;
import net.solveza.termin3.eventbus.DbNotInitializedEvent;
import net.solveza.termin3.model.couchdb.dbviews.OrganizationByIdView;
import net.solveza.termin3.model.couchdb.dbviews.UserByIdView;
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
import net.solveza.termin3.model.couchdb.entities.ClientDeviceEntity;
import net.solveza.termin3.model.couchdb.entities.ClientEntity;
import net.solveza.termin3.model.couchdb.entities.CommonEntity;
import net.solveza.termin3.model.couchdb.entities.DeviceEntity;
import net.solveza.termin3.model.couchdb.entities.LicenceRefEntity;
import net.solveza.termin3.model.couchdb.entities.MessageTemplateEntity;
import net.solveza.termin3.model.couchdb.entities.OrganizationEntity;
import net.solveza.termin3.model.couchdb.entities.RecurringMetaEntity;
import net.solveza.termin3.model.couchdb.entities.ReminderEntity;
import net.solveza.termin3.model.couchdb.entities.ServiceEntity;
import net.solveza.termin3.model.couchdb.entities.StaffEntity;
import net.solveza.termin3.model.couchdb.entities.TerminEntity;
import net.solveza.termin3.model.couchdb.entities.UserEntity;
import net.solveza.termin3.model.couchdb.helpers.CrashHelper;
import net.solveza.termin3.model.couchdb.helpers.RecurringHelper;
import net.solveza.termin3.model.couchdb.helpers.TerminHelper;
import net.solveza.termin3.model.couchdb.helpers.WarmupHelper;
import net.solveza.termin3.model.couchdb.utils.CouchDbParseUtil;
import net.solveza.termin3.services.FloatMenuService;
import net.solveza.termin3.utils.CodeUtil;
import net.solveza.termin3.utils.DateUtil;
import net.solveza.termin3.utils.LogUtil;
import net.solveza.termin3.utils.SharedPrefsUtil;

/**
 * Every getter follows the same sequence: lock, set keys, query. The view objects in viewFactory
 * are single instances whose key range and order are mutable state shared by all callers.
 */
public class CouchDbFacade {

    private static final String TAG = LogUtil.calculateTag(CouchDbFacade.class);

    /**
     * Manager for the per-user database. initUserDb sets it and signOut clears it, and every
     * user-side getter checks it for null before querying.
     */
    public CouchDbManager couchDbUser;
    /**
     * Manager for the database named "local_" plus the user database name, opened inside
     * initUserDb. The client-device lookups read from it.
     */
    public CouchDbManager couchDbLocal;
    /**
     * Manager for the current organization database. initOrgDb sets it and signOut clears it; the
     * staff, service, client, appointment, reminder and template getters check it first.
     */
    public CouchDbManager couchDbOrg;

    /**
     * Maps keyed by String to further managers. Within this class they are only cleared, in
     * signOut, and only when not null.
     */
    public HashMap<String, CouchDbManager> couchDbUserOrgs;
    public HashMap<String, CouchDbManager> couchDbOrgUsers;

    /**
     * Listeners built over each manager right after it is created, even when its database failed
     * to open. couchDbOrgListener is passed to the user database's filtered push.
     */
    public CouchDbListener couchDbUserListener;
    public CouchDbListener couchDbOrgListener;

    /**
     * Holds one instance of each view, bound to a database by initUserViews, initOrgViews or
     * initLocalViews. The getters lock on these instances because each query first writes keys
     * into them.
     */
    public ViewFactory viewFactory;

    /**
     * Returns the facade held by FloatMenuService rather than building a new one, so callers share
     * the same managers and views. getUserAsStaff and isTerminOverlaping also go through this.
     */
    public static CouchDbFacade getInstance() {
        return FloatMenuService.getCouchDbFacade();
    }

    /**
     * Only the view factory is built here. The databases stay null until reinitCouch or the init
     * methods run, and getters called before that post DbNotInitializedEvent.
     */
    public CouchDbFacade() {
        viewFactory = new ViewFactory();
    }

    /**
     * Returns a new, unsaved document in the org database. The result is null when the manager is
     * missing or its database failed to open, so callers must check for null before filling it in.
     */
    public Document createEmptyDocumentForOrgDb() {
        if(couchDbOrg == null || couchDbOrg.getDatabase() == null) {
            return null;
        }
        return couchDbOrg.getDatabase().createDocument();
    }

    /**
     * Same pattern for the user database: null while couchDbUser is unset or holds no open
     * database.
     */
    public Document createEmptyDocumentForUserDb() {
        if(couchDbUser == null || couchDbUser.getDatabase() == null) {
            return null;
        }
        return couchDbUser.getDatabase().createDocument();
    }

    /**
     * Same pattern for the local database, which only gets set once initUserDb has an open user
     * database.
     */
    public Document createEmptyDocumentForLocalDb() {
        if(couchDbLocal == null || couchDbLocal.getDatabase() == null) {
            return null;
        }
        return couchDbLocal.getDatabase().createDocument();
    }

    /**
     * Reopens the databases from stored preferences. The stored user name serves as both the login
     * and the user database name. The org database is opened after the user database because
     * initOrgDb reads couchDbUser.
     */
    public void reinitCouch(Context context) {
        Log.d(TAG, "reinitCouch");

        // Each key defaults to null when nothing was stored, so a device with no earlier sign-in
        // skips both init calls.
        final String userDbUsername = SharedPrefsUtil.getString(context, "key_current_user_database", null),
                userDbPassword = SharedPrefsUtil.getString(context, "key_current_user_pass", null),
                orgDbName = SharedPrefsUtil.getString(context, "key_current_org_database", null);

        if(userDbUsername != null && userDbUsername != null) {
            // For a stored user name u1, this opens user database u1 and then local database
            // local_u1 with the same credentials.
            initUserDb(context, userDbUsername, userDbPassword, userDbUsername);
        }
        if(orgDbName != null && userDbUsername != null && orgDbName != null) {
            // The org step needs the user name and password as well, so it runs only when both the
            // org name and the user name were stored.
            initOrgDb(context, userDbUsername, userDbPassword, orgDbName);
        }
    }

    /**
     * Opens the user database, binds the user views to it, opens the local database, and only then
     * calls checkIfInitializationDone. Getters such as getUser and getLicenceById query views
     * bound here, so they only find data after this has run.
     */
    public void initUserDb(Context context, String userDbUsername, String userDbPassword, String userDbName) {
        couchDbUser = new CouchDbManager(context, userDbUsername, userDbPassword, userDbName, Enums.DatabaseType.USER);
        // The listener is created before the null check, so it exists even for a database that did
        // not open.
        couchDbUserListener = new CouchDbListener(couchDbUser);
        // A database that could not be opened or created gets no views and stays uninitialized.
        if (couchDbUser.getDatabase() == null) {
            return;
        }
        viewFactory.initUserViews(couchDbUser.getDatabase());
        // The local name is derived from the user database name; for example, u1 gives local_u1.
        initLocalDb(context, userDbUsername, userDbPassword, "local_" + userDbName);
        couchDbUser.checkIfInitializationDone();
        LogUtil.crashlyticsLogUser();
    }

    /**
     * Needs couchDbUser: getUser and the device push below both read it, and the push is left out
     * while its database could not be opened. The views are registered before
     * checkIfInitializationDone, and the org listener must exist before the push replication is
     * set up.
     */
    public void initOrgDb(Context context, String userDbUsername, String userDbPassword, String orgDbName) {
        // Replaces any earlier org manager and listener, so opening another org drops the previous
        // ones from this facade.
        couchDbOrg = new CouchDbManager(context, userDbUsername, userDbPassword, orgDbName, Enums.DatabaseType.ORG);
        couchDbOrgListener = new CouchDbListener(couchDbOrg);
        if (couchDbOrg.getDatabase() == null) {
            return;
        }
        // Binds the org-side views. getUser below uses the user view that initUserDb bound.
        viewFactory.initOrgViews(couchDbOrg.getDatabase());
        couchDbOrg.checkIfInitializationDone();
        // getUser returns null when the user view has no rows (the user document is not pulled
        // yet) or the query fails; the current org is then written on a later start.
        UserEntity userEntity = getUser();
        // The stored current org is rewritten only when it differs from orgDbName, so reopening
        // the same org does not save a new user revision on every start.
        if(userEntity != null && !orgDbName.equals(userEntity.getDbOrgCurrent())) {
            userEntity.setDbOrgCurrent(orgDbName);
            userEntity.save();
        }
        // Stored so that reinitCouch reopens this org on the next start.
        SharedPrefsUtil.putString(context, "key_current_org_database", orgDbName);
        if (couchDbUser.getDatabase() != null) {
            initUserToOrgLocalReplication();
        }
        // Runs last, after the org views are bound and the device push is set up.
        warmupViews();
    }

    /**
     * Registers a filter named deviceFilter on the user database, then sets up a push that refers
     * to it by that name, so the registration has to come first.
     */
    private void initUserToOrgLocalReplication() {
        // only device documents are pushed from the user database
        couchDbUser.getDatabase().setFilter("deviceFilter", new ReplicationFilter() {
            @Override
            public boolean filter(SavedRevision savedRevision, Map<String, Object> map) {
                // Calling equals on the literal means a revision with no type property gives false
                // instead of failing.
                return "device".equals(savedRevision.getProperty(CommonEntity.FIELD_TYPE));
            }
        });
        couchDbUser.setupFilteredReplicationPushToLocal(couchDbOrgListener, "deviceFilter");
    }

    /**
     * Runs four warm-up queries through WarmupHelper. It is called only at the end of initOrgDb,
     * after the org views are bound.
     */
    private void warmupViews() {
        WarmupHelper.warmpupSearch();
        WarmupHelper.warmpupStaffAll();
        WarmupHelper.warmpupServicesActiveAll();
        WarmupHelper.warmpupServiceById();
    }

    /**
     * Opens the local database, binds its views, then warms up the client-device lookups. No
     * listener or replication is set up for it here.
     */
    public void initLocalDb(Context context, String userDbUsername, String userDbPassword, String localDbName) {
        couchDbLocal = new CouchDbManager(context, userDbUsername, userDbPassword, localDbName, Enums.DatabaseType.LOCAL);
        if (couchDbLocal.getDatabase() == null) {
            return;
        }
        viewFactory.initLocalViews(couchDbLocal.getDatabase());
        WarmupHelper.warmpupClientsDevice();
    }

    /**
     * False before initUserDb and after signOut. Otherwise the answer comes from the manager's own
     * flag.
     */
    public boolean isUserDbInitialized() {
        return couchDbUser != null && couchDbUser.isInitialized();
    }

    /**
     * False before initOrgDb and after signOut. Otherwise the answer comes from the org manager's
     * own flag.
     */
    public boolean isOrgDbInitialized() {
        return couchDbOrg != null && couchDbOrg.isInitialized();
    }

    /**
     * Clears both keys of the user view and returns its first row. The result is null when the
     * manager is missing, the view is empty or the query throws.
     */
    public UserEntity getUser() {
        UserEntity result = null;
        try {
            if (couchDbUser == null) {
                // Posting the event lets other parts of the app react to a query made before the
                // database was opened; the method then returns null.
                EventBus.getDefault().post(new DbNotInitializedEvent());
            } else {
                // Locking the shared view stops another thread from changing its keys between
                // setStartKey and getData.
                synchronized (viewFactory.userByIdView) {
                    UserByIdView userByIdView = viewFactory.userByIdView;
                    // Both keys are cleared so that a range left by an earlier caller of this view
                    // does not narrow the query.
                    userByIdView.setStartKey(null);
                    userByIdView.setEndKey(null);
                    LinkedList<UserEntity> userEntities = userByIdView.getData();
                    Log.d(TAG, "User fetched");
                    // When the view returns several rows, only the first in view order is used.
                    if (!userEntities.isEmpty()) {
                        result = userEntities.get(0);
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure is reported, and the method still returns null instead of throwing.
            LogUtil.reportToDevelopers(ex);
        }
        return result;
    }

    /**
     * Returns the licence rows from the expiration view as a new list. The list is empty when the
     * user database is missing or the query throws.
     */
    public LinkedList<LicenceRefEntity> getLicenceValid() {
        LinkedList<LicenceRefEntity> licenceUserEntities;
        try {
            if (couchDbUser == null) {
                EventBus.getDefault().post(new DbNotInitializedEvent());
                licenceUserEntities = new LinkedList<>();
            } else {
                synchronized (viewFactory.licenceByDateExpirationView) {
                    LicenceByDateExpirationView licenceByDateExpirationView = viewFactory.licenceByDateExpirationView;
                    // The start key is the current time, so rows keyed before now fall outside the
                    // range. Clearing the end key removes any upper bound an earlier call left on
                    // this view.
                    licenceByDateExpirationView.setStartKey(CouchDbParseUtil.getJSONDate(new Date()));
                    licenceByDateExpirationView.setEndKey(null);
                    licenceUserEntities = licenceByDateExpirationView.getData();
                    Log.d(TAG, "Licence fetched");
                    // Copied into a new list, so callers get a list of their own rather than the
                    // one the view returned.
                    licenceUserEntities = new LinkedList<>(licenceUserEntities);
                }
            }
        } catch (Exception ex) {
            LogUtil.reportToDevelopers(ex);
            licenceUserEntities = new LinkedList<>();
        }
        return licenceUserEntities;
    }

    /**
     * Exact lookup with start and end both set to idLicence. A null id returns null without
     * querying, and only the first matching row is returned.
     */
    public LicenceRefEntity getLicenceById(String idLicence) {
        LicenceRefEntity result = null;
        try {
            if (couchDbUser == null) {
                EventBus.getDefault().post(new DbNotInitializedEvent());
            } else if (idLicence == null) {
                result = null;
            } else {
                synchronized (viewFactory.licenceByIdView) {
                    LicenceByIdView licenceByIdView = viewFactory.licenceByIdView;
                    licenceByIdView.setStartKey(idLicence);
                    licenceByIdView.setEndKey(idLicence);
                    LinkedList<LicenceRefEntity> licenceUserEntities = licenceByIdView.getData();
                    Log.d(TAG, "Licence fetched");
                    if (!licenceUserEntities.isEmpty()) {
                        result = licenceUserEntities.get(0);
                    }
                }
            }
        } catch (Exception ex) {
            LogUtil.reportToDevelopers(ex);
        }
        return result;
    }

    /**
     * Reads the organization view of the org database with no key range and returns its first row,
     * or null.
     */
    public OrganizationEntity getOrganization() {
        OrganizationEntity result = null;
        try {
            if (couchDbOrg == null) {
                EventBus.getDefault().post(new DbNotInitializedEvent());
            } else {
                synchronized (viewFactory.organizationByIdViewOrgDb) {
                    OrganizationByIdView organizationByIdViewOrgDb = viewFactory.organizationByIdViewOrgDb;
                    organizationByIdViewOrgDb.setStartKey(null);
                    organizationByIdViewOrgDb.setEndKey(null);
                    LinkedList<OrganizationEntity> organizationEntities = organizationByIdViewOrgDb.getData();
                    Log.d(TAG, "Organization fetched");
                    if (!organizationEntities.isEmpty()) {
                        result = organizationEntities.get(0);
                    }
                }
            }
        } catch (Exception ex) {
            LogUtil.reportToDevelopers(ex);
        }
        return result;
    }

    /**
     * Lists every organization row in the user database. It uses the user-side organization view,
     * not the org-side one that getOrganization reads.
     */
    public List<OrganizationEntity> getUserOrganizations() {
        LinkedList<OrganizationEntity> organizationEntities;
        try {
            if (couchDbUser == null) {
                EventBus.getDefault().post(new DbNotInitializedEvent());
                organizationEntities = new LinkedList<>();
            } else {
                synchronized (viewFactory.organizationByIdViewUserDb) {
                    OrganizationByIdView organizationByIdViewUserDb = viewFactory.organizationByIdViewUserDb;
                    organizationByIdViewUserDb.setStartKey(null);
                    organizationByIdViewUserDb.setEndKey(null);
                    organizationEntities = organizationByIdViewUserDb.getData();
                    Log.d(TAG, "Organizations fetched");
                    organizationEntities = new LinkedList<>(organizationEntities);
                }
            }
        } catch (Exception ex) {
            LogUtil.reportToDevelopers(ex);
            organizationEntities = new LinkedList<>();
        }
        return organizationEntities;
    }

    /**
     * Uses the same user-side view and lock as getUserOrganizations, narrowed to the single key
     * idOrg. A null idOrg sets both keys to null, the same as clearing them, so the first
     * organization of the whole view is returned.
     */
    public OrganizationEntity getOrganizationById(String idOrg) {
        OrganizationEntity result = null;
        try {
            if (couchDbUser == null) {
                EventBus.getDefault().post(new DbNotInitializedEvent());
            } else {
                synchronized (viewFactory.organizationByIdViewUserDb) {
                    OrganizationByIdView organizationByIdViewUserDb = viewFactory.organizationByIdViewUserDb;
                    organizationByIdViewUserDb.setStartKey(idOrg);
                    organizationByIdViewUserDb.setEndKey(idOrg);
                    LinkedList<OrganizationEntity> organizationEntities = organizationByIdViewUserDb.getData();
                    Log.d(TAG, "Organization fetched");
                    if (!organizationEntities.isEmpty()) {
                        result = organizationEntities.get(0);
                    }
                }
            }
        } catch (Exception ex) {
            LogUtil.reportToDevelopers(ex);
        }
        return result;
    }

    /**
     * Looks up one staff row by id in the org database. A null id returns null without touching
     * the view.
     */
    public StaffEntity getStaffById(final String idStaff) {
        StaffEntity result = null;
        try {
            if (couchDbOrg == null) {
                EventBus.getDefault().post(new DbNotInitializedEvent());
            } else if (idStaff == null) {
                result = null;
            } else {
                synchronized (viewFactory.staffByIdView) {
                    StaffByIdView staffByIdView = viewFactory.staffByIdView;
                    staffByIdView.setStartKey(idStaff);
                    staffByIdView.setEndKey(idStaff);
                    LinkedList<StaffEntity> staffs = staffByIdView.getData();
                    Log.d(TAG, "Staff fetched");
                    if (!staffs.isEmpty()) {
                        result = staffs.get(0);
                    }
                }
            }
        } catch (Exception ex) {
            LogUtil.reportToDevelopers(ex);
        }
        return result;
    }

    /**
     * Finds the staff row linked to a user id through its own view; getUserAsStaff relies on this.
     */
    public StaffEntity getStaffByIdUser(final String idUser) {
        StaffEntity result = null;
        try {
            if (couchDbOrg == null) {
                EventBus.getDefault().post(new DbNotInitializedEvent());
            } else if (idUser == null) {
                result = null;
            } else {
                synchronized (viewFactory.staffByIdUserView) {
                    StaffByIdUserView staffByIdUserView = viewFactory.staffByIdUserView;
                    staffByIdUserView.setStartKey(idUser);
                    staffByIdUserView.setEndKey(idUser);
                    LinkedList<StaffEntity> staffs = staffByIdUserView.getData();
                    Log.d(TAG, "Staff fetched");
                    if (!staffs.isEmpty()) {
                        result = staffs.get(0);
                    }
                }
            }
        } catch (Exception ex) {
            LogUtil.reportToDevelopers(ex);
        }
        return result;
    }

    /**
     * Shares staffByIdView and its lock with getStaffById. Clearing both keys is what makes it
     * return every staff row even after an id lookup left the range on a single id.
     */
    public LinkedList<StaffEntity> getStaffAll() {
        LinkedList<StaffEntity> staffs;
        try {
            if (couchDbOrg == null) {
                EventBus.getDefault().post(new DbNotInitializedEvent());
                staffs = new LinkedList<>();
            } else {
                synchronized (viewFactory.staffByIdView) {
                    StaffByIdView staffByIdView = viewFactory.staffByIdView;
                    staffByIdView.setStartKey(null);
                    staffByIdView.setEndKey(null);
                    staffs = staffByIdView.getData();
                    // The null guard only affects the log line. A null result would still fail at
                    // the copy below and end in the catch, which returns an empty list.
                    Log.d(TAG, "Staff fetched - count = " + (staffs != null ? staffs.size() : 0));
                    staffs = new LinkedList<>(staffs);
                }
            }
        } catch (Exception ex) {
            LogUtil.reportToDevelopers(ex);
            staffs = new LinkedList<>();
        }
        return staffs;
    }

    /**
     * Calls getUser, which returns null when the user database is not open or has no user; then
     * this returns null as well.
     */
    public StaffEntity getUserAsStaff() {
        UserEntity user = getInstance().getUser();
        return user == null ? null : getInstance().getStaffByIdUser(user.getId());
    }

    /**
     * Returns active services as a new list. When the org database is missing this returns null,
     * not an empty list, while an exception gives an empty list; callers need to handle both.
     */
    public LinkedList<ServiceEntity> getServicesActiveAll() {
        LinkedList<ServiceEntity> services = null;
        try {
            if (couchDbOrg == null) {
                EventBus.getDefault().post(new DbNotInitializedEvent());
            } else {
                synchronized (viewFactory.serviceActiveByNameView) {
                    ServiceActiveByNameView serviceActiveByNameView = viewFactory.serviceActiveByNameView;
                    serviceActiveByNameView.setStartKey(null);
                    serviceActiveByNameView.setEndKey(null);
                    // Ascending order is set on every call because the flag stays on the shared
                    // view object between calls.
                    serviceActiveByNameView.setDescending(false);
                    services = serviceActiveByNameView.getData();
                    Log.d(TAG, "Services fetched");
                    services = new LinkedList<>(services);
                }
            }
        } catch (Exception ex) {
            LogUtil.reportToDevelopers(ex);
            services = new LinkedList<>();
        }
        return services;
    }

    /**
     * Exact lookup of one service by id. A null id or no match gives null.
     */
    public ServiceEntity getServiceById(String serviceId) {
        ServiceEntity result = null;
        try {
            if (couchDbOrg == null) {
                EventBus.getDefault().post(new DbNotInitializedEvent());
            } else if (serviceId == null) {
                result = null;
            } else {
                synchronized (viewFactory.serviceByIdView) {
                    ServiceByIdView serviceByIdView = viewFactory.serviceByIdView;
                    serviceByIdView.setStartKey(serviceId);
                    serviceByIdView.setEndKey(serviceId);
                    LinkedList<ServiceEntity> services = serviceByIdView.getData();
                    Log.d(TAG, "Service fetched");
                    if (!services.isEmpty()) {
                        result = services.get(0);
                    }
                }
            }
        } catch (Exception ex) {
            LogUtil.reportToDevelopers(ex);
        }
        return result;
    }

    /**
     * Reads the view's reduce value and truncates it to an int. A missing database, a null reduce
     * value or any other exception leaves the result at 0.
     */
    public int getServiceMaxDurationMin() {
        int durationMin = 0;
        try {
            if (couchDbOrg == null) {
                EventBus.getDefault().post(new DbNotInitializedEvent());
            } else {
                synchronized (viewFactory.serviceMaxDurationMinView) {
                    ServiceMaxDurationMinView serviceMaxDurationMinView = viewFactory.serviceMaxDurationMinView;
                    durationMin = serviceMaxDurationMinView.getReduceResultAsNumber().intValue();
                }
            }
        } catch (Exception ex) {
            LogUtil.reportToDevelopers(ex);
        }
        return durationMin;
    }

    /**
     * Exact lookup of one client by id in the org database. A null id returns null without a
     * query.
     */
    public ClientEntity getClientById(final String id) {
        ClientEntity result = null;
        try {
            if (couchDbOrg == null) {
                EventBus.getDefault().post(new DbNotInitializedEvent());
            } else if (id == null) {
                result = null;
            } else {
                synchronized (viewFactory.clientByIdView) {
                    ClientByIdView clientByIdView = viewFactory.clientByIdView;
                    clientByIdView.setStartKey(id);
                    clientByIdView.setEndKey(id);
                    LinkedList<ClientEntity> clients = clientByIdView.getData();
                    Log.d(TAG, "getClientById: Clients fetched");
                    if (!clients.isEmpty()) {
                        result = clients.get(0);
                    }
                }
            }
        } catch (Exception ex) {
            LogUtil.reportToDevelopers(ex);
        }
        return result;
    }

    /**
     * Reads from the local database every client-device row whose key equals idOriginClient, as a
     * new list. A null id sets both keys to null, which clears the range.
     */
    public LinkedList<ClientDeviceEntity> getClientsDeviceByIdOrigin(String idOriginClient) {
        LinkedList<ClientDeviceEntity> clientsLocal;
        try {
            if (couchDbLocal == null) {
                EventBus.getDefault().post(new DbNotInitializedEvent());
                clientsLocal = new LinkedList<>();
            } else {
                synchronized (viewFactory.clientDeviceByIdOriginView) {
                    ClientDeviceByIdOriginView clientDeviceByIdOriginView = viewFactory.clientDeviceByIdOriginView;
                    clientDeviceByIdOriginView.setStartKey(idOriginClient);
                    clientDeviceByIdOriginView.setEndKey(idOriginClient);
                    clientsLocal = clientDeviceByIdOriginView.getData();
                    clientsLocal = new LinkedList<>(clientsLocal);
                }
            }
        } catch (Exception ex) {
            LogUtil.reportToDevelopers(ex);
            clientsLocal = new LinkedList<>();
        }
        return clientsLocal;
    }

    /**
     * Only local client-device rows whose key equals clientName exactly are returned.
     */
    public LinkedList<ClientDeviceEntity> getClientsDeviceByName(String clientName) {
        LinkedList<ClientDeviceEntity> clientsLocal;
        try {
            if (couchDbLocal == null) {
                EventBus.getDefault().post(new DbNotInitializedEvent());
                clientsLocal = new LinkedList<>();
            } else {
                synchronized (viewFactory.clientDeviceByNameView) {
                    ClientDeviceByNameView clientDeviceByNameView = viewFactory.clientDeviceByNameView;
                    clientDeviceByNameView.setStartKey(clientName);
                    clientDeviceByNameView.setEndKey(clientName);
                    clientsLocal = clientDeviceByNameView.getData();
                    clientsLocal = new LinkedList<>(clientsLocal);
                }
            }
        } catch (Exception ex) {
            LogUtil.reportToDevelopers(ex);
            clientsLocal = new LinkedList<>();
        }
        return clientsLocal;
    }

    /**
     * Same exact-name lookup as getClientsDeviceByName, but against the org database's client
     * view, returning ClientEntity rows.
     */
    public LinkedList<ClientEntity> getClientCouchdbByName(String clientName) {
        LinkedList<ClientEntity> clientsCouchdb;
        try {
            if (couchDbOrg == null) {
                EventBus.getDefault().post(new DbNotInitializedEvent());
                clientsCouchdb = new LinkedList<>();
            } else {
                synchronized (viewFactory.clientCouchdbByNameView) {
                    ClientCouchdbByNameView clientCouchdbByNameView = viewFactory.clientCouchdbByNameView;
                    clientCouchdbByNameView.setStartKey(clientName);
                    clientCouchdbByNameView.setEndKey(clientName);
                    clientsCouchdb = clientCouchdbByNameView.getData();
                    Log.d(TAG, "getClientCouchdbByName: Clients fetched");
                    clientsCouchdb = new LinkedList<>(clientsCouchdb);
                }
            }
        } catch (Exception ex) {
            LogUtil.reportToDevelopers(ex);
            clientsCouchdb = new LinkedList<>();
        }
        return clientsCouchdb;
    }

    /**
     * Exact phone lookup against the org database's client view; the result is a new list, or an
     * empty one on a missing database or an exception.
     */
    public LinkedList<ClientEntity> getClientCouchdbByPhone(String clientPhone) {
        LinkedList<ClientEntity> clientsCouchdb;
        try {
            if (couchDbOrg == null) {
                EventBus.getDefault().post(new DbNotInitializedEvent());
                clientsCouchdb = new LinkedList<>();
            } else {
                synchronized (viewFactory.clientCouchdbByPhoneView) {
                    ClientCouchdbByPhoneView clientCouchdbByPhoneView = viewFactory.clientCouchdbByPhoneView;
                    clientCouchdbByPhoneView.setStartKey(clientPhone);
                    clientCouchdbByPhoneView.setEndKey(clientPhone);
                    clientsCouchdb = clientCouchdbByPhoneView.getData();
                    Log.d(TAG, "getClientCouchdbByPhone: Clients fetched");
                    clientsCouchdb = new LinkedList<>(clientsCouchdb);
                }
            }
        } catch (Exception ex) {
            LogUtil.reportToDevelopers(ex);
            clientsCouchdb = new LinkedList<>();
        }
        return clientsCouchdb;
    }

    /**
     * Builds one of three key ranges on the local view, whose keys are compared as [name, phone]
     * arrays.
     */
    public LinkedList<ClientDeviceEntity> getClientDeviceByNameAndPhone(String clientName, String clientPhone) {
        LinkedList<ClientDeviceEntity> clientsLocal;
        try {
            if (couchDbLocal == null) {
                EventBus.getDefault().post(new DbNotInitializedEvent());
                clientsLocal = new LinkedList<>();
            } else {
                synchronized (viewFactory.clientDeviceByNameAndPhoneView) {
                    ClientDeviceByNameAndPhoneView clientDeviceByNameAndPhoneView = viewFactory.clientDeviceByNameAndPhoneView;
                    // An empty name runs from a cleared start key up to {}. In CouchDB collation
                    // an object sorts after strings and arrays, so the whole view is covered.
                    if(CodeUtil.isEmpty(clientName)) {
                        clientDeviceByNameAndPhoneView.setStartKey(null);
                        clientDeviceByNameAndPhoneView.setEndKey(new HashMap<>());
                    } else {
                        // With a name and a null phone, the range is [name, null] to [name, {}],
                        // which covers every phone stored under that name. A phone p instead makes
                        // both bounds [name, p], one exact pair.
                        clientDeviceByNameAndPhoneView.setStartKey(Arrays.asList(clientName, clientPhone != null ? clientPhone : null));
                        clientDeviceByNameAndPhoneView.setEndKey(Arrays.asList(clientName, clientPhone == null ? new HashMap<>() : clientPhone));
                    }
                    clientsLocal = clientDeviceByNameAndPhoneView.getData();
                    Log.d(TAG, "getClientDeviceByNameAndPhone: Clients fetched");
                    clientsLocal = new LinkedList<>(clientsLocal);
                }
            }
        } catch (Exception ex) {
            LogUtil.reportToDevelopers(ex);
            clientsLocal = new LinkedList<>();
        }
        return clientsLocal;
    }

    /**
     * Exact phone lookup on the local client-device view.
     */
    public LinkedList<ClientDeviceEntity> getClientDeviceByPhone(String clientPhone) {
        LinkedList<ClientDeviceEntity> clientsLocal;
        try {
            if (couchDbLocal == null) {
                EventBus.getDefault().post(new DbNotInitializedEvent());
                clientsLocal = new LinkedList<>();
            } else {
                synchronized (viewFactory.clientDeviceByPhoneView) {
                    ClientDeviceByPhoneView clientDeviceByPhoneView = viewFactory.clientDeviceByPhoneView;
                    clientDeviceByPhoneView.setStartKey(clientPhone);
                    clientDeviceByPhoneView.setEndKey(clientPhone);
                    clientsLocal = clientDeviceByPhoneView.getData();
                    clientsLocal = new LinkedList<>(clientsLocal);
                }
            }
        } catch (Exception ex) {
            LogUtil.reportToDevelopers(ex);
            clientsLocal = new LinkedList<>();
        }
        return clientsLocal;
    }

    /**
     * Reads appointments from a view keyed by [staff id, start time, third part]. Unlike most
     * getters here it has no try/catch, so a query exception reaches the caller.
     */
    public LinkedList<TerminEntity> getTerminBetween(StaffEntity staff, Date startDate, Date endDate) {
        LinkedList<TerminEntity> terminEntities;
        if (couchDbOrg == null) {
            EventBus.getDefault().post(new DbNotInitializedEvent());
            terminEntities = new LinkedList<>();
        } else {
            synchronized (viewFactory.terminByTimeStartView) {
                TerminByTimeStartView terminByTimeStartView = viewFactory.terminByTimeStartView;
                // The start key subtracts one minute and adds {} as its third part. For a 10:00
                // start, the key is built from 09:59 and sorts after every 09:59 row but before
                // any 10:00 row, so 10:00 rows are kept and 09:59 rows are not. With no staff, the
                // first part is null, the lowest key.
                terminByTimeStartView.setStartKey(Arrays.asList(
                        staff == null ? null : staff.getId(),
                        CouchDbParseUtil.getJSONDate(DateUtil.addMinutes(startDate, -1)),
                        new HashMap<>()));
                if(endDate != null) {
                    // The end key mirrors the start: for an 11:00 end, the range stops after every
                    // 10:59 row and before any 11:00 row. With no staff, the first part is {}, the
                    // highest key, so rows of every staff id fall between the bounds.
                    terminByTimeStartView.setEndKey(Arrays.asList(
                            staff == null ? new HashMap<>() : staff.getId(),
                            CouchDbParseUtil.getJSONDate(DateUtil.addMinutes(endDate, -1)),
                            new HashMap<>()));
                } else {
                    // Without an end date, the second part is {}, so every later start for that
                    // staff member is in range.
                    terminByTimeStartView.setEndKey(Arrays.asList(
                            staff == null ? new HashMap<>() : staff.getId(),
                            new HashMap<>(),
                            new HashMap<>()));
                }
                terminEntities = terminByTimeStartView.getData();
                Log.d(TAG, "getTerminBetween: Termins fetched");
                terminEntities = new LinkedList<>(terminEntities);
            }
        }
        return terminEntities;
    }

    /**
     * Reads the client-name view in descending order and returns a new list of its rows. There is
     * no try/catch, so a query exception reaches the caller.
     */
    public LinkedList<TerminEntity> getTerminByDateAndClientName(StaffEntity staff, Date startDate, Date endDate, String clientName) {
        LinkedList<TerminEntity> terminEntities;
        if (couchDbOrg == null) {
            EventBus.getDefault().post(new DbNotInitializedEvent());
            terminEntities = new LinkedList<>();
        } else {
            synchronized (viewFactory.terminByClientNameView) {
                TerminByClientNameView terminByClientNameView = viewFactory.terminByClientNameView;
                terminByClientNameView.setDescending(true);
                terminEntities = terminByClientNameView.getData();
                Log.d(TAG, "getTerminByDateAndClientName: Termins fetched");
                terminEntities = new LinkedList<>(terminEntities);
            }
        }
        return terminEntities;
    }

    /**
     * Counts through the reduce of the create-time view, shifting both bounds back one minute. For
     * a window from 08:00 to 18:00, the keys are built from 07:59 and 17:59. A missing database or
     * an exception returns 0.
     */
    public long getTerminBetweenCount(Date startDate, Date endDate) {
        long count = 0;
        try {
            if (couchDbOrg == null) {
                EventBus.getDefault().post(new DbNotInitializedEvent());
            } else {
                synchronized (viewFactory.terminByTimeCreateCount) {
                    TerminByTimeCreateCount terminByTimeCreateCount = viewFactory.terminByTimeCreateCount;
                    terminByTimeCreateCount.setStartKey(CouchDbParseUtil.getJSONDate(DateUtil.addMinutes(startDate, -1)));
                    terminByTimeCreateCount.setEndKey(CouchDbParseUtil.getJSONDate(DateUtil.addMinutes(endDate, -1)));
                    count = terminByTimeCreateCount.getReduceResultAsNumber().longValue();
                }
            }
        } catch (Exception ex) {
            LogUtil.reportToDevelopers(ex);
        }
        return count;
    }

    /**
     * Queries the overlap view with keys [staff id, time]. The end bound is endDate minus one
     * minute, so for 10:00 to 11:00 the range runs from [id, 10:00] to [id, 10:59], and a row
     * keyed at 11:00 falls outside it. With no staff, both bounds use {} as their first part.
     */
    public LinkedList<TerminEntity> getTerminOverlapping(StaffEntity staff, Date startDate, Date endDate) {
        LinkedList<TerminEntity> terminEntities;
        try {
            if (couchDbOrg == null) {
                EventBus.getDefault().post(new DbNotInitializedEvent());
                terminEntities = new LinkedList<>();
            } else {
                synchronized (viewFactory.terminByOverlappingView) {
                    TerminByOverlappingView terminByOverlappingView = viewFactory.terminByOverlappingView;
                    terminByOverlappingView.setStartKey(Arrays.asList(
                            staff == null ? new HashMap<>() : staff.getId(),
                            CouchDbParseUtil.getJSONDate(startDate)));
                    terminByOverlappingView.setEndKey(Arrays.asList(
                            staff == null ? new HashMap<>() : staff.getId(),
                            CouchDbParseUtil.getJSONDate(DateUtil.addMinutes(endDate, -1))));
                    terminEntities = terminByOverlappingView.getData();
                    Log.d(TAG, "getTerminOverlapping: Termins fetched");
                    terminEntities = new LinkedList<>(terminEntities);
                }
            }
        } catch (Exception ex) {
            LogUtil.reportToDevelopers(ex);
            terminEntities = new LinkedList<>();
        }
        return terminEntities;
    }

    /**
     * Exact lookup of one appointment by id. A null id or no match gives null.
     */
    public TerminEntity getTerminById(final String id) {
        TerminEntity result = null;
        try {
            if (couchDbOrg == null) {
                EventBus.getDefault().post(new DbNotInitializedEvent());
            } else if (id == null) {
                result = null;
            } else {
                synchronized (viewFactory.terminByIdView) {
                    TerminByIdView terminByIdView = viewFactory.terminByIdView;
                    terminByIdView.setStartKey(id);
                    terminByIdView.setEndKey(id);
                    LinkedList<TerminEntity> terminEntities = terminByIdView.getData();
                    Log.d(TAG, "getTerminById: Termin fetched");
                    if (!terminEntities.isEmpty()) {
                        result = terminEntities.get(0);
                    }
                }
            }
        } catch (Exception ex) {
            LogUtil.reportToDevelopers(ex);
        }
        return result;
    }

    /**
     * Checks whether any staff member of the appointment has another appointment at the same time.
     * Stored appointments are checked first, then virtual ones that RecurringHelper builds for the
     * start day. Any exception is reported, and the value found so far is returned, which is false
     * unless an overlap was already seen.
     */
    public boolean isTerminOverlaping(TerminEntity terminEntity) {
        boolean isOverlapping = false;
        try {
            if (terminEntity != null && terminEntity.getStaff() != null) {
                for (StaffEntity staff : terminEntity.getStaff()) {
                    // Every row from the overlap query except one equal to terminEntity counts as
                    // an overlap, and the first such row ends both loops.
                    LinkedList<TerminEntity> overlappingTermins = CouchDbFacade.getInstance().getTerminOverlapping(staff, terminEntity.getTimeStart(), terminEntity.getTimeEnd());
                    for (TerminEntity overlappingTermin : overlappingTermins) {
                        if (!overlappingTermin.equals(terminEntity)) {
                            isOverlapping = true;
                            break;
                        }
                    }
                    if(isOverlapping) {
                        break;
                    }
                }

                // Virtual appointments are only examined when no stored one overlapped. They cover
                // the whole start day, so each is matched by shared staff and then by
                // TerminHelper.areOverlapping.
                if (!isOverlapping) {
                    List<TerminEntity> virtualAppointments = RecurringHelper.findVirtualAppointmentsForDate(terminEntity.getTimeStart());
                    for (TerminEntity virtualAppointment : virtualAppointments) {
                        // skip the virtual occurrence of this appointment's own series on the same day
                        if (!virtualAppointment.getRecurringMeta().equals(terminEntity.getRecurringMeta()) || !DateUtil.isSameDay(terminEntity.getTimeStart(), terminEntity.getTimeStartBeforeChanges())) {
                            for (StaffEntity staff : terminEntity.getStaff()) {
                                // Only virtual appointments that share at least one staff member
                                // are compared in time.
                                if (virtualAppointment.getStaff().contains(staff)) {
                                    if (TerminHelper.areOverlapping(virtualAppointment, terminEntity)) {
                                        isOverlapping = true;
                                        break;
                                    }
                                }
                            }
                            if (isOverlapping) {
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            LogUtil.reportToDevelopers(ex);
        }
        return isOverlapping;
    }

    /**
     * Returns stored exceptions of one recurring series, keyed [meta id, date]. A null startDate
     * makes the lower second part null, the lowest key, and a null endDate makes the upper one {},
     * so either side can be left open. A null meta returns an empty list.
     */
    public LinkedList<TerminEntity> getTerminRecurringExceptionsBetween(final RecurringMetaEntity recurringMetaEntity, Date startDate, Date endDate) {
        LinkedList<TerminEntity> terminEntities;
        try {
            if (couchDbOrg == null) {
                EventBus.getDefault().post(new DbNotInitializedEvent());
                terminEntities = new LinkedList<>();
            } else if (recurringMetaEntity == null) {
                terminEntities = new LinkedList<>();
            } else {
                synchronized (viewFactory.terminRecurringExceptionByMetaIdAndStartDateView) {
                    TerminRecurringExceptionByMetaIdAndStartDateView terminRecurringExceptionByMetaIdAndStartDateView = viewFactory.terminRecurringExceptionByMetaIdAndStartDateView;
                    terminRecurringExceptionByMetaIdAndStartDateView.setStartKey(Arrays.asList(
                            recurringMetaEntity.getId(),
                            startDate == null ? null : CouchDbParseUtil.getJSONDate(startDate)));
                    terminRecurringExceptionByMetaIdAndStartDateView.setEndKey(Arrays.asList(
                            recurringMetaEntity.getId(),
                            endDate == null ? new HashMap<>() : CouchDbParseUtil.getJSONDate(endDate)));
                    terminEntities = terminRecurringExceptionByMetaIdAndStartDateView.getData();
                    Log.d(TAG, "getTerminRecurringExceptionsBetween: Termins fetched");
                    terminEntities = new LinkedList<>(terminEntities);
                }
            }
        } catch (Exception ex) {
            LogUtil.reportToDevelopers(ex);
            terminEntities = new LinkedList<>();
        }
        return terminEntities;
    }

    /**
     * Returns the notes view's reduce result as a list, without copying it. With a client, the
     * range [id, null] to [id, {}] spans every row of that client id; a null client or id sets
     * both keys to null.
     */
    public List<String> getTerminNotesForClient(final ClientEntity clientEntity) {
        List<String> notes;
        try {
            if (couchDbOrg == null) {
                EventBus.getDefault().post(new DbNotInitializedEvent());
                notes = new LinkedList<>();
            } else {
                String clientId = clientEntity == null ? null : clientEntity.getId();
                synchronized (viewFactory.terminNotesByClientId) {
                    TerminNotesByClientId terminNotesByClientId = viewFactory.terminNotesByClientId;
                    terminNotesByClientId.setStartKey(clientId == null ? null : Arrays.asList(clientId, null));
                    terminNotesByClientId.setEndKey(clientId == null ? null : Arrays.asList(clientId, new HashMap<>()));
                    notes = terminNotesByClientId.getReduceResultAsList();
                }
            }
        } catch (Exception ex) {
            LogUtil.reportToDevelopers(ex);
            notes = new LinkedList<>();
        }
        return notes;
    }

    /**
     * Exact lookup of one recurring meta by id. A null id or no match gives null.
     */
    public RecurringMetaEntity getRecurringMetaById(final String id) {
        RecurringMetaEntity result = null;
        try {
            if (couchDbOrg == null) {
                EventBus.getDefault().post(new DbNotInitializedEvent());
            } else if (id == null) {
                result = null;
            } else {
                synchronized (viewFactory.recurringMetaByIdView) {
                    RecurringMetaByIdView recurringMetaByIdView = viewFactory.recurringMetaByIdView;
                    recurringMetaByIdView.setStartKey(id);
                    recurringMetaByIdView.setEndKey(id);
                    LinkedList<RecurringMetaEntity> recurringMetas = recurringMetaByIdView.getData();
                    Log.d(TAG, "getRecurringMetaById: Recurring meta fetched");
                    if (!recurringMetas.isEmpty()) {
                        result = recurringMetas.get(0);
                    }
                }
            }
        } catch (Exception ex) {
            LogUtil.reportToDevelopers(ex);
        }
        return result;
    }

    /**
     * Collects the recurring series active on the day of date. Two views run one after the other
     * and their rows are appended to one list: first the open-ended series, then the bounded ones.
     */
    public LinkedList<RecurringMetaEntity> getRecurringMetaActiveOn(Date date) {
        LinkedList<RecurringMetaEntity> recurringMetas;
        try {
            if (couchDbOrg == null) {
                EventBus.getDefault().post(new DbNotInitializedEvent());
                recurringMetas = new LinkedList<>();
            } else {
                // The list is created up front so that both queries can append to it.
                recurringMetas = new LinkedList<>();
                synchronized (viewFactory.recurringMetaByStartDateOnlyForeverView) {
                    RecurringMetaByStartDateOnlyForeverView recurringMetaByStartDateOnlyForeverView = viewFactory.recurringMetaByStartDateOnlyForeverView;
                    recurringMetaByStartDateOnlyForeverView.setStartKey(null);
                    // Open-ended series are read from the lowest key up to the next midnight. For
                    // date D at 15:30, the end key is D+1 at 00:00.
                    recurringMetaByStartDateOnlyForeverView.setEndKey(CouchDbParseUtil.getJSONDate(DateUtil.addDays(DateUtil.trimTime(date), 1)));
                    LinkedList<RecurringMetaEntity> recurringMetasForever = recurringMetaByStartDateOnlyForeverView.getData();
                    recurringMetas.addAll(recurringMetasForever);
                }
                // The two views are locked one after the other, never both at once.
                synchronized (viewFactory.recurringMetaByActiveDateWithoutForeverView) {
                    RecurringMetaByActiveDateWithoutForeverView recurringMetaByActiveDateWithoutForeverView = viewFactory.recurringMetaByActiveDateWithoutForeverView;
                    // Both bounds are D at 00:00, the date trimmed to midnight, so only rows keyed
                    // at that exact midnight match.
                    recurringMetaByActiveDateWithoutForeverView.setStartKey(CouchDbParseUtil.getJSONDate(DateUtil.trimTime(date)));
                    recurringMetaByActiveDateWithoutForeverView.setEndKey(CouchDbParseUtil.getJSONDate(DateUtil.trimTime(date)));
                    LinkedList<RecurringMetaEntity> recurringMetasWithoutForever = recurringMetaByActiveDateWithoutForeverView.getData();
                    recurringMetas.addAll(recurringMetasWithoutForever);
                }
                Log.d(TAG, "getRecurringMetaActiveOn: fetched");
            }
        } catch (Exception ex) {
            LogUtil.reportToDevelopers(ex);
            recurringMetas = new LinkedList<>();
        }
        return recurringMetas;
    }

    /**
     * Exact lookup of one reminder by id. A null id or no match gives null.
     */
    public ReminderEntity getReminderById(final String id) {
        ReminderEntity result = null;
        try {
            if (couchDbOrg == null) {
                EventBus.getDefault().post(new DbNotInitializedEvent());
            } else if (id == null) {
                result = null;
            } else {
                synchronized (viewFactory.reminderByIdView) {
                    ReminderByIdView reminderByIdView = viewFactory.reminderByIdView;
                    reminderByIdView.setStartKey(id);
                    reminderByIdView.setEndKey(id);
                    LinkedList<ReminderEntity> reminders = reminderByIdView.getData();
                    Log.d(TAG, "Reminder fetched");
                    if (!reminders.isEmpty()) {
                        result = reminders.get(0);
                    }
                }
            }
        } catch (Exception ex) {
            LogUtil.reportToDevelopers(ex);
        }
        return result;
    }

    /**
     * Reads one appointment's reminders from keys [termin id, second part] in descending order.
     * Because descending reverses the scan in CouchDB, the start key is the high bound [id, {}]
     * and the end key the low bound [id, null]. Together they cover every reminder of that
     * appointment, highest second part first.
     */
    public LinkedList<ReminderEntity> getRemindersByTerminId(String terminId) {
        LinkedList<ReminderEntity> remindersCouchdb;
        try {
            if (couchDbOrg == null) {
                EventBus.getDefault().post(new DbNotInitializedEvent());
                remindersCouchdb = new LinkedList<>();
            } else if (terminId == null) {
                remindersCouchdb = new LinkedList<>();
            } else {
                synchronized (viewFactory.reminderByTerminIdView) {
                    ReminderByTerminIdView reminderByTerminIdView = viewFactory.reminderByTerminIdView;
                    reminderByTerminIdView.setStartKey(Arrays.asList(terminId, new HashMap<>()));
                    reminderByTerminIdView.setEndKey(Arrays.asList(terminId, null));
                    reminderByTerminIdView.setDescending(true);
                    remindersCouchdb = reminderByTerminIdView.getData();
                    Log.d(TAG, "getRemindersByTerminId: Reminders fetched");
                    remindersCouchdb = new LinkedList<ReminderEntity>(remindersCouchdb);
                }
            }
        } catch (Exception ex) {
            LogUtil.reportToDevelopers(ex);
            remindersCouchdb = new LinkedList<>();
        }
        return remindersCouchdb;
    }

    /**
     * Same descending pattern as getRemindersByTerminId, keyed by recurring meta id. A null id
     * returns an empty list without a query.
     */
    public LinkedList<ReminderEntity> getReminderByRecurringMetaId(String recurringMetaId) {
        LinkedList<ReminderEntity> remindersCouchdb;
        try {
            if (couchDbOrg == null) {
                EventBus.getDefault().post(new DbNotInitializedEvent());
                remindersCouchdb = new LinkedList<>();
            } else if (recurringMetaId == null) {
                remindersCouchdb = new LinkedList<>();
            } else {
                synchronized (viewFactory.reminderByRecurringMetaIdView) {
                    ReminderByRecurringMetaIdView reminderByRecurringMetaIdView = viewFactory.reminderByRecurringMetaIdView;
                    reminderByRecurringMetaIdView.setStartKey(Arrays.asList(recurringMetaId, new HashMap<>()));
                    reminderByRecurringMetaIdView.setEndKey(Arrays.asList(recurringMetaId, null));
                    reminderByRecurringMetaIdView.setDescending(true);
                    remindersCouchdb = reminderByRecurringMetaIdView.getData();
                    Log.d(TAG, "getReminderByRecurringMetaId: Reminders fetched");
                    remindersCouchdb = new LinkedList<>(remindersCouchdb);
                }
            }
        } catch (Exception ex) {
            LogUtil.reportToDevelopers(ex);
            remindersCouchdb = new LinkedList<>();
        }
        return remindersCouchdb;
    }

    /**
     * Same descending pattern on the view of recurring reminders for one series.
     */
    public LinkedList<ReminderEntity> getRecurringReminderByRecurringMetaId(String recurringMetaId) {
        LinkedList<ReminderEntity> remindersCouchdb;
        try {
            if (couchDbOrg == null) {
                EventBus.getDefault().post(new DbNotInitializedEvent());
                remindersCouchdb = new LinkedList<>();
            } else if (recurringMetaId == null) {
                remindersCouchdb = new LinkedList<>();
            } else {
                synchronized (viewFactory.reminderRecurringByRecurringMetaIdView) {
                    ReminderRecurringByRecurringMetaIdView reminderRecurringByRecurringMetaIdView = viewFactory.reminderRecurringByRecurringMetaIdView;
                    reminderRecurringByRecurringMetaIdView.setStartKey(Arrays.asList(recurringMetaId, new HashMap<>()));
                    reminderRecurringByRecurringMetaIdView.setEndKey(Arrays.asList(recurringMetaId, null));
                    reminderRecurringByRecurringMetaIdView.setDescending(true);
                    remindersCouchdb = reminderRecurringByRecurringMetaIdView.getData();
                    Log.d(TAG, "getRecurringReminderByRecurringMetaId: Reminders fetched");
                    remindersCouchdb = new LinkedList<>(remindersCouchdb);
                }
            }
        } catch (Exception ex) {
            LogUtil.reportToDevelopers(ex);
            remindersCouchdb = new LinkedList<>();
        }
        return remindersCouchdb;
    }

    /**
     * Keys have three parts: meta id, the date trimmed to midnight, and a third part whose whole
     * range runs from {} down to null. For date D at 15:30, both bounds use D at 00:00, so every
     * reminder of that series for day D comes back, highest third part first. A null id or date
     * returns an empty list.
     */
    public LinkedList<ReminderEntity> getReminderByRecurringMetaIdAndDate(String recurringMetaId, Date date) {
        LinkedList<ReminderEntity> remindersCouchdb;
        try {
            if (couchDbOrg == null) {
                EventBus.getDefault().post(new DbNotInitializedEvent());
                remindersCouchdb = new LinkedList<>();
            } else if (recurringMetaId == null || date == null) {
                remindersCouchdb = new LinkedList<>();
            } else {
                synchronized (viewFactory.reminderByRecurringMetaIdAndDateView) {
                    ReminderByRecurringMetaIdAndDateView reminderByRecurringMetaIdAndDateView = viewFactory.reminderByRecurringMetaIdAndDateView;
                    reminderByRecurringMetaIdAndDateView.setStartKey(Arrays.asList(recurringMetaId, CouchDbParseUtil.getJSONDate(DateUtil.trimTime(date)), new HashMap<>()));
                    reminderByRecurringMetaIdAndDateView.setEndKey(Arrays.asList(recurringMetaId, CouchDbParseUtil.getJSONDate(DateUtil.trimTime(date)), null));
                    reminderByRecurringMetaIdAndDateView.setDescending(true);
                    remindersCouchdb = reminderByRecurringMetaIdAndDateView.getData();
                    Log.d(TAG, "getReminderByRecurringMetaIdAndDate: Reminders fetched");
                    remindersCouchdb = new LinkedList<>(remindersCouchdb);
                }
            }
        } catch (Exception ex) {
            LogUtil.reportToDevelopers(ex);
            remindersCouchdb = new LinkedList<>();
        }
        return remindersCouchdb;
    }

    /**
     * Reads reminders of one status from keys [status, scheduled time]. Without a time, the bounds
     * are {} and null, ordered high to low for descending and low to high otherwise, so every
     * reminder with that status comes back in the requested order. With a time, both bounds are
     * [status, that time].
     */
    public LinkedList<ReminderEntity> getReminderByStatus(String status, Date scheduledTime, boolean descending) {
        LinkedList<ReminderEntity> remindersCouchdb;
        try {
            if (couchDbOrg == null) {
                EventBus.getDefault().post(new DbNotInitializedEvent());
                remindersCouchdb = new LinkedList<>();
            } else if (status == null) {
                remindersCouchdb = new LinkedList<>();
            } else {
                synchronized (viewFactory.reminderByStatusView) {
                    ReminderByStatusView reminderByStatusView = viewFactory.reminderByStatusView;
                    if (descending) {
                        reminderByStatusView.setStartKey(Arrays.asList(status, scheduledTime == null ? new HashMap<>() : CouchDbParseUtil.getJSONDate(scheduledTime)));
                        reminderByStatusView.setEndKey(Arrays.asList(status, scheduledTime != null ? CouchDbParseUtil.getJSONDate(scheduledTime) : null));
                    } else {
                        reminderByStatusView.setStartKey(Arrays.asList(status, scheduledTime != null ? CouchDbParseUtil.getJSONDate(scheduledTime) : null));
                        reminderByStatusView.setEndKey(Arrays.asList(status, scheduledTime == null ? new HashMap<>() : CouchDbParseUtil.getJSONDate(scheduledTime)));
                    }
                    // The flag is written on every call because it stays on the shared view, and
                    // it has to match the order of the bounds set above.
                    reminderByStatusView.setDescending(descending);
                    remindersCouchdb = reminderByStatusView.getData();
                    Log.d(TAG, String.format("getReminderByStatus: %d reminders with status %s fetched", remindersCouchdb.size(), status));
                    remindersCouchdb = new LinkedList<>(remindersCouchdb);
                }
            }
        } catch (Exception ex) {
            LogUtil.reportToDevelopers(ex);
            remindersCouchdb = new LinkedList<>();
        }
        return remindersCouchdb;
    }

    /**
     * Lists every message template from the id view with the key range cleared, as a new list.
     */
    public LinkedList<MessageTemplateEntity> getMessageTemplateAll() {
        LinkedList<MessageTemplateEntity> result;
        try {
            if (couchDbOrg == null) {
                EventBus.getDefault().post(new DbNotInitializedEvent());
                result = new LinkedList<>();
            } else {
                synchronized (viewFactory.messageTemplateByIdView) {
                    MessageTemplateByIdView messageTemplateByIdView = viewFactory.messageTemplateByIdView;
                    messageTemplateByIdView.setStartKey(null);
                    messageTemplateByIdView.setEndKey(null);
                    LinkedList<MessageTemplateEntity> couchDbTemplateEntities = messageTemplateByIdView.getData();
                    Log.d(TAG, "Message templates fetched");
                    result = new LinkedList<>(couchDbTemplateEntities);
                }
            }
        } catch (Exception ex) {
            LogUtil.reportToDevelopers(ex);
            result = new LinkedList<>();
        }
        return result;
    }

    /**
     * Shares messageTemplateByIdView and its lock with getMessageTemplateAll. Each method resets
     * both keys, so neither sees the range the other left.
     */
    public MessageTemplateEntity getMessageTemplateById(final String id) {
        MessageTemplateEntity result = null;
        try {
            if (couchDbOrg == null) {
                EventBus.getDefault().post(new DbNotInitializedEvent());
            } else if (id == null) {
                result = null;
            } else {
                synchronized (viewFactory.messageTemplateByIdView) {
                    MessageTemplateByIdView messageTemplateByIdView = viewFactory.messageTemplateByIdView;
                    messageTemplateByIdView.setStartKey(id);
                    messageTemplateByIdView.setEndKey(id);
                    LinkedList<MessageTemplateEntity> messageTemplates = messageTemplateByIdView.getData();
                    Log.d(TAG, String.format("Message template fetched"));
                    if (!messageTemplates.isEmpty()) {
                        result = messageTemplates.get(0);
                    }
                }
            }
        } catch (Exception ex) {
            LogUtil.reportToDevelopers(ex);
        }
        return result;
    }

    /**
     * Returns the first template whose name key equals name. Names that CodeUtil.isEmpty treats as
     * empty return null without a query.
     */
    public MessageTemplateEntity getMessageTemplateByName(final String name) {
        MessageTemplateEntity result = null;
        try {
            if (couchDbOrg == null) {
                EventBus.getDefault().post(new DbNotInitializedEvent());
            } else if (CodeUtil.isEmpty(name)) {
                result = null;
            } else {
                synchronized (viewFactory.messageTemplateByIdView) {
                    MessageTemplateByNameView messageTemplateByNameView = viewFactory.messageTemplateByNameView;
                    messageTemplateByNameView.setStartKey(name);
                    messageTemplateByNameView.setEndKey(name);
                    LinkedList<MessageTemplateEntity> messageTemplates = messageTemplateByNameView.getData();
                    Log.d(TAG, String.format("Message template by name fetched"));
                    if (!messageTemplates.isEmpty()) {
                        result = messageTemplates.get(0);
                    }
                }
            }
        } catch (Exception ex) {
            LogUtil.reportToDevelopers(ex);
        }
        return result;
    }

    /**
     * Finds device rows in the user database by IMEI. Unlike most list getters here, an exception
     * makes it return null instead of an empty list, so callers must handle null. A missing
     * database or a null IMEI still gives an empty list.
     */
    public List<DeviceEntity> getUserDeviceByImei(String imei) {
        LinkedList<DeviceEntity> devices;
        try {
            if (couchDbUser == null) {
                EventBus.getDefault().post(new DbNotInitializedEvent());
                devices = new LinkedList<>();
            } else if (imei == null) {
                devices = new LinkedList<>();
            } else {
                synchronized (viewFactory.deviceByImeiUserView) {
                    DeviceByImeiView deviceByImeiView = viewFactory.deviceByImeiUserView;
                    deviceByImeiView.setStartKey(imei);
                    deviceByImeiView.setEndKey(imei);
                    devices = deviceByImeiView.getData();
                    Log.d(TAG, String.format("User devices by imei fetched"));
                    devices = new LinkedList<>(devices);
                }
            }
        } catch (Exception ex) {
            LogUtil.reportToDevelopers(ex);
            devices = null;
        }
        return devices;
    }

    /**
     * Same as getUserDeviceByImei but keyed by serial number, including the null result on an
     * exception.
     */
    public List<DeviceEntity> getUserDeviceBySerial(String serial) {
        List<DeviceEntity> devices;
        try {
            if (couchDbUser == null) {
                EventBus.getDefault().post(new DbNotInitializedEvent());
                devices = new LinkedList<>();
            } else if (serial == null) {
                devices = new LinkedList<>();
            } else {
                synchronized (viewFactory.deviceBySerialUserView) {
                    DeviceBySerialView deviceBySerialView = viewFactory.deviceBySerialUserView;
                    deviceBySerialView.setStartKey(serial);
                    deviceBySerialView.setEndKey(serial);
                    devices = deviceBySerialView.getData();
                    Log.d(TAG, String.format("User devices by serial fetched"));
                    devices = new LinkedList<>(devices);
                }
            }
        } catch (Exception ex) {
            LogUtil.reportToDevelopers(ex);
            devices = null;
        }
        return devices;
    }

    /**
     * Exact device lookup in the user database. A null id or no match gives null.
     */
    public DeviceEntity getUserDeviceById(String id) {
        DeviceEntity result = null;
        try {
            if (couchDbUser == null) {
                EventBus.getDefault().post(new DbNotInitializedEvent());
            } else if (id == null) {
                result = null;
            } else {
                synchronized (viewFactory.deviceByIdUserView) {
                    DeviceByIdView deviceByIdView = viewFactory.deviceByIdUserView;
                    deviceByIdView.setStartKey(id);
                    deviceByIdView.setEndKey(id);
                    LinkedList<DeviceEntity> devices = deviceByIdView.getData();
                    Log.d(TAG, String.format("User device fetched"));
                    if (!devices.isEmpty()) {
                        result = devices.get(0);
                    }
                }
            }
        } catch (Exception ex) {
            LogUtil.reportToDevelopers(ex);
        }
        return result;
    }

    /**
     * Exact device lookup in the org database. It uses a separate view instance from
     * getUserDeviceById, so the two databases share neither key state nor lock.
     */
    public DeviceEntity getStaffDeviceById(String id) {
        DeviceEntity result = null;
        try {
            if (couchDbOrg == null) {
                EventBus.getDefault().post(new DbNotInitializedEvent());
            } else if (id == null) {
                result = null;
            } else {
                synchronized (viewFactory.deviceByIdOrgView) {
                    DeviceByIdView deviceByIdView = viewFactory.deviceByIdOrgView;
                    deviceByIdView.setStartKey(id);
                    deviceByIdView.setEndKey(id);
                    LinkedList<DeviceEntity> devices = deviceByIdView.getData();
                    Log.d(TAG, String.format("Staff device fetched"));
                    if (!devices.isEmpty()) {
                        result = devices.get(0);
                    }
                }
            }
        } catch (Exception ex) {
            LogUtil.reportToDevelopers(ex);
        }
        return result;
    }

    /**
     * Counts rows keyed exactly [user id, documentType] through the view's reduce; for user u1 and
     * type termin, both bounds are [u1, termin]. A null user, id or type, a missing database or an
     * exception all give 0.
     */
    public int getEntityByUserCreateAndTypeCount(UserEntity userEntity, String documentType) {
        int count = 0;
        try {
            if (couchDbOrg == null) {
                EventBus.getDefault().post(new DbNotInitializedEvent());
            } else if (userEntity == null || userEntity.getId() == null || documentType == null) {
                count = 0;
            } else {
                synchronized (viewFactory.entityByUserCreateAndTypeCount) {
                    EntityByUserCreateAndTypeCount entityByUserCreateAndTypeCount = viewFactory.entityByUserCreateAndTypeCount;
                    entityByUserCreateAndTypeCount.setStartKey(Arrays.asList(userEntity.getId(), documentType));
                    entityByUserCreateAndTypeCount.setEndKey(Arrays.asList(userEntity.getId(), documentType));
                    count = entityByUserCreateAndTypeCount.getReduceResultAsNumber().intValue();
                }
            }
        } catch (Exception ex) {
            LogUtil.reportToDevelopers(ex);
        }
        return count;
    }

    /**
     * Drops the user and org managers, so every later getter on them posts DbNotInitializedEvent
     * and returns its empty value, and clears both maps when present. Replication is not touched
     * here. stopReplication only acts while the managers are still set, so it has to run before
     * this.
     */
    public void signOut() {
        couchDbOrg = null;
        couchDbUser = null;
        if(couchDbOrgUsers != null) {
            couchDbOrgUsers.clear();
        }
        if(couchDbUserOrgs != null) {
            couchDbUserOrgs.clear();
        }
    }

    /**
     * Compacts the org database, then the user database, in separate try blocks, so a failure on
     * the first does not skip the second. Corruption goes to CrashHelper; other Couchbase Lite
     * errors are logged and reported.
     */
    public void compactDatabase() {
        if (couchDbOrg != null) {
            try {
                couchDbOrg.getDatabase().compact();
            } catch (SQLiteDatabaseCorruptException ex) {
                CrashHelper.handleSQLDatabaseCorruption(ex);
            } catch (CouchbaseLiteException ex) {
                Log.d(TAG, ex.getLocalizedMessage());
                LogUtil.reportToDevelopers(ex);
            }
        }
        if (couchDbUser != null) {
            try {
                couchDbUser.getDatabase().compact();
            } catch (SQLiteDatabaseCorruptException ex) {
                CrashHelper.handleSQLDatabaseCorruption(ex);
            } catch (CouchbaseLiteException ex) {
                Log.d(TAG, ex.getLocalizedMessage());
                LogUtil.reportToDevelopers(ex);
            }
        }
    }

    /**
     * Starts replication for whichever of the user and org managers is set. No replication is
     * started for the local database here.
     */
    public void startReplication() {
        if(couchDbUser != null) {
            couchDbUser.startReplication();
        }
        if(couchDbOrg != null) {
            couchDbOrg.startReplication();
        }
    }

    /**
     * Stops replication for the same two managers. After signOut both are null, so this does
     * nothing.
     */
    public void stopReplication() {
        if(couchDbUser != null) {
            couchDbUser.stopReplication();
        }
        if(couchDbOrg != null) {
            couchDbOrg.stopReplication();
        }
    }
}
