/*
 * Checks that entities saved through the facade keep their view order, max reduce and deletions,
 * survive closing and reopening the databases, and that a device document reaches the org
 * database. Each test first logs in through loggedIn, which registers with a licence and waits
 * until the org database is initialized. The helpers save services, turn entity lists into name
 * lists, and closeDatabasesAsOnExit closes all three managers and clears FloatMenuService's static
 * facade, so that app.route() has to build a new facade from the files on disk.
 */
package net.solveza.termin3;


import net.solveza.termin3.model.couchdb.CouchDbFacade;
import net.solveza.termin3.model.couchdb.CouchDbManager;
import net.solveza.termin3.model.couchdb.entities.ClientDeviceEntity;
import net.solveza.termin3.model.couchdb.entities.DeviceEntity;
import net.solveza.termin3.model.couchdb.entities.ServiceEntity;
import net.solveza.termin3.model.couchdb.helpers.DeviceHelper;
import net.solveza.termin3.services.FloatMenuService;
import net.solveza.termin3.utils.SharedPrefsUtil;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The app's databases on the stand-in storage engine (stubs/java/com/couchbase/lite/android) and
 * listener, through CouchDbFacade, its views and CouchDbManager of a logged-in app.
 */
public class StandInStorageTest extends AppTest {

    @Test
    public void documentsKeepViewOrderReducesAndDeletionsAcrossReopening() throws Exception {
        loggedIn("store5@example.com");
        CouchDbFacade db = CouchDbFacade.getInstance();
        // Only beta and Alpha are kept, because the test later changes beta and deletes Alpha.
        ServiceEntity beta = service("beta", 30), alpha = service("Alpha", 90);
        service("alpha", 45);
        service("Gamma", 60);
        // JSON collation: case-insensitive first, lower case before upper case
        assertEquals(Arrays.asList("alpha", "Alpha", "beta", "Gamma"), names(db.getServicesActiveAll(), ServiceEntity::getName));
        // The reduce is the largest duration among 30, 90, 45 and 60, which is 90 and comes from
        // "Alpha".
        assertEquals(90, db.getServiceMaxDurationMin());

        // Deleting the 90-minute "Alpha" and raising beta to 75 leaves 75, 45 and 60, so the
        // maximum becomes 75.
        alpha.delete();
        beta.setDurationMin(75);
        beta.save();
        assertEquals(Arrays.asList("alpha", "beta", "Gamma"), names(db.getServicesActiveAll(), ServiceEntity::getName));
        assertEquals(75, db.getServiceMaxDurationMin());
        assertEquals(75, db.getServiceById(beta.getId()).getDurationMin().intValue());
        // The count matches the three services that are still active: alpha, beta and Gamma.
        assertEquals(3, db.getEntityByUserCreateAndTypeCount(db.getUser(), "service"));

        // written while nothing replicates, so after reopening only the files can hold them
        db.stopReplication();
        // Replication stops asynchronously, so the test polls the push replicator until it is no
        // longer running.
        waitFor("push to stop", () -> !db.couchDbOrg.getReplicationPush().isRunning());
        service("delta", 20);
        new ClientDeviceEntity("Bea", "+385 91 111").save();
        new ClientDeviceEntity("Ana", "+385 91 222").save();
        closeDatabasesAsOnExit();

        // Routing again reopens the databases, but the org database only counts as open once
        // isOrgDbInitialized turns true.
        app.route();
        waitFor("the org database reopened", () -> CouchDbFacade.getInstance().isOrgDbInitialized());
        CouchDbFacade reopened = CouchDbFacade.getInstance();
        // Under case-insensitive collation, "delta" sorts between "beta" and "Gamma".
        assertEquals(Arrays.asList("alpha", "beta", "delta", "Gamma"), names(reopened.getServicesActiveAll(), ServiceEntity::getName));
        assertEquals(75, reopened.getServiceMaxDurationMin());
        // With null for both name and phone, the query returns both client devices saved before
        // closing, ordered by name.
        assertEquals(Arrays.asList("Ana", "Bea"), names(reopened.getClientDeviceByNameAndPhone(null, null), ClientDeviceEntity::getName));
    }

    @Test
    public void deviceDocumentReachesTheOrgDatabaseThroughTheListener() throws Exception {
        loggedIn("device5@example.com");
        final CouchDbFacade db = CouchDbFacade.getInstance();
        // The update stores the device id under key_termin3_device_id, and the next line reads it
        // from there.
        DeviceHelper.updateDeviceEntity(app);
        final String id = SharedPrefsUtil.getString(app, "key_termin3_device_id", null);
        // The document arrives in the org database asynchronously through the listener, so the
        // test polls for it.
        waitFor("the device in the org database", () -> db.getStaffDeviceById(id) != null);

        // The device is read from the user side and changed there, and the test then waits for the
        // org copy to show the new model.
        DeviceEntity device = db.getUserDeviceById(id);
        device.setModel("Second model");
        device.save();
        waitFor("the change in the org database", () -> "Second model".equals(db.getStaffDeviceById(id).getModel()));
        // the filter lets device documents through only
        assertNull(db.couchDbOrg.getDatabase().getExistingDocument(db.getUser().getId()));
    }

    private void loggedIn(String email) throws Exception {
        registeredWithLicence(email, "secret1");
        waitFor("the org database", () -> CouchDbFacade.getInstance().isOrgDbInitialized());
    }

    /**
     * Every service gets the same colour and is saved before it is returned.
     */
    private static ServiceEntity service(String name, int minutes) {
        ServiceEntity service = new ServiceEntity(name, "#336699", minutes);
        service.save();
        return service;
    }

    /**
     * The names come back in the same order as the entities.
     */
    private static <T> List<String> names(List<T> entities, Function<T, String> name) {
        List<String> names = new LinkedList<>();
        for (T entity : entities) {
            names.add(name.apply(entity));
        }
        return names;
    }

    /** What ending the process leaves: closed databases and no facade. */
    private static void closeDatabasesAsOnExit() throws Exception {
        // Replication is stopped first, and only then is each manager's underlying database
        // manager closed.
        CouchDbFacade facade = CouchDbFacade.getInstance();
        facade.stopReplication();
        for (CouchDbManager manager : new CouchDbManager[]{facade.couchDbUser, facade.couchDbOrg, facade.couchDbLocal}) {
            manager.getDatabase().getManager().close();
        }
        // The field is static, so set(null, null) clears it on the class itself.
        Field field = FloatMenuService.class.getDeclaredField("couchDbFacade");
        field.setAccessible(true);
        field.set(null, null);
    }
}
