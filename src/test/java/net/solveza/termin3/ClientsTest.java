/*
 * Tests the clients screen, the device contacts import and client editing against a fake contacts
 * provider. PhoneContacts answers every query on the contacts authority with the rows in its
 * static field; the local enterApp sets those rows, registers the provider, grants the contacts
 * permission when asked and then enters the app through the base class. Lists are read as "name
 * phone" strings, and rows are tapped with raw touch events so the list's own touch handling opens
 * the editor. The tests cover search over both lists, rename and soft delete behind a confirmation
 * dialog, updating imported contacts, and leaving contacts unread without the permission.
 */
package net.solveza.termin3;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import net.solveza.termin3.model.couchdb.CouchDbFacade;
import net.solveza.termin3.model.couchdb.entities.ClientDeviceEntity;
import net.solveza.termin3.model.couchdb.entities.ClientEntity;
import net.solveza.termin3.model.couchdb.helpers.DeviceContactsHelper;
import net.solveza.termin3.utils.SharedPrefsUtil;
import net.solveza.termin3.view.activities.AppointmentsActivity;
import net.solveza.termin3.view.activities.ClientEditActivity;
import net.solveza.termin3.view.activities.ClientsMainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test enters a fresh account whose demo client is listed next to any saved clients, which is
 * why the client counts below are one higher than the clients a test saves.
 */
public class ClientsTest extends EnteredAppTest {

    /** The phone's contacts: rows of ContactsContract's phone table, as the test fills them. */
    public static class PhoneContacts extends ContentProvider {
        /**
         * Shared by every instance and read on each query; an empty array gives an empty cursor.
         */
        static Object[][] rows = {};

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Uri, projection, selection and order are all ignored: every query returns all rows
            // in these four columns, so each row needs four values in this order, or addRow
            // throws.
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Contacts._ID,
                    ContactsContract.RawContacts.ACCOUNT_TYPE_AND_DATA_SET});
            for (Object[] row : rows) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * The provider is read-only: a write stores nothing and reports no rows changed.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private AppointmentsActivity enterApp(String email, boolean contactsAllowed, Object[]... contacts) throws Exception {
        // The rows are in place before the provider is registered and the app entered, so the
        // first query already sees them.
        PhoneContacts.rows = contacts;
        // Registers a new provider instance under the contacts authority, which calls its
        // onCreate.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        // Left ungranted, the contacts permission stays denied.
        if (contactsAllowed) {
            host.grantPermissions(Manifest.permission.READ_CONTACTS);
        }
        return enterApp(email).get();
    }

    private ClientsMainActivity openClients(Activity from) throws Exception {
        // Row 2 of the drawer opens the clients screen.
        drawerRow(from, 2).performClick();
        return next(ClientsMainActivity.class);
    }

    private static List<String> rows(Activity activity, int listId) {
        // Reads the client name and phone of each row.
        return rows(activity, listId, R.id.id_c_tv_client_item_name, R.id.id_c_tv_client_item_phone);
    }

    private static void tapRow(RecyclerView list, int position) {
        View row = list.getChildAt(position);
        long now = SystemClock.uptimeMillis();
        // The touch lands 5 px below the row's top edge, inside that row.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, row.getTop() + 5, 0));
        // The up event comes 50 ms after the down, a short press, so the row is tapped rather than
        // long-pressed.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, row.getTop() + 5, 0));
    }

    @Test
    public void clientsAndContactsFilteredAsSearchIsTyped() throws Exception {
        AppointmentsActivity appointments = enterApp("clients18@example.com", true,
                new Object[]{"Bruno Berg", "0611", "1", null}, new Object[]{"Carla Cruz", "0622", "2", null});
        new ClientEntity("Berta Bauer", "0633").save();
        // Called with null, the name query is expected here to return every imported contact, two
        // in this case.
        waitFor("contacts imported", () -> CouchDbFacade.getInstance().getClientsDeviceByName(null).size() == 2);

        // the screen is left at once, and its lists finish loading after that
        beforeLoadsLand(() -> {
            drawerRow(appointments, 2).performClick();
            // A first clients screen is built from the last started intent and taken down at once,
            // so its loads finish against a destroyed screen; the screen opened after must still
            // list correctly.
            Robolectric.buildActivity(ClientsMainActivity.class, lastStarted()).setup().pause().stop().destroy();
        });
        final ClientsMainActivity clients = openClients(appointments);
        waitFor("clients listed", () -> rows(clients, R.id.id_f_tab_rv_clients_recyclerView).size() == 2);
        // The saved client comes before the demo client, which has no phone and shows the no-phone
        // text in its place.
        assertEquals(Arrays.asList("Berta Bauer 0633", "Demo client " + clients.getString(R.string.activity_client_no_phone)),
                rows(clients, R.id.id_f_tab_rv_clients_recyclerView));
        assertEquals(Arrays.asList("Bruno Berg 0611", "Carla Cruz 0622"), rows(clients, R.id.id_f_tab_rv_contacts_recyclerView));

        SearchView search = (SearchView) clients.getToolbarTermin3().getMenu().findItem(R.id.id_menu_action_filter).getActionView();
        // "BER" matches the saved client and the first contact regardless of case, but not the
        // demo client or the second contact.
        search.setQuery("BER", false);
        assertEquals(Arrays.asList("Berta Bauer 0633"), rows(clients, R.id.id_f_tab_rv_clients_recyclerView));
        assertEquals(Arrays.asList("Bruno Berg 0611"), rows(clients, R.id.id_f_tab_rv_contacts_recyclerView));
        // A number filters by phone as well: only the second contact has 0622, and no client does.
        search.setQuery("0622", false);
        assertEquals(0, rows(clients, R.id.id_f_tab_rv_clients_recyclerView).size());
        assertEquals(Arrays.asList("Carla Cruz 0622"), rows(clients, R.id.id_f_tab_rv_contacts_recyclerView));
        // An empty query shows all contacts again.
        search.setQuery("", false);
        assertEquals(2, rows(clients, R.id.id_f_tab_rv_contacts_recyclerView).size());
    }

    @Test
    public void clientRenamedThenDeletedAfterConfirmation() throws Exception {
        // No contacts permission and no contact rows: the clients list holds the saved client and
        // the demo client only.
        AppointmentsActivity appointments = enterApp("clients19@example.com", false);
        ClientEntity berta = new ClientEntity("Berta Bauer", "0633");
        berta.save();
        final ClientsMainActivity clients = openClients(appointments);
        waitFor("clients listed", () -> rows(clients, R.id.id_f_tab_rv_clients_recyclerView).size() == 2);

        // Row 0 is the saved client, listed before the demo client.
        tapRow((RecyclerView) clients.findViewById(R.id.id_f_tab_rv_clients_recyclerView), 0);
        // The editor is built from the intent the tap started, so the controller can take it
        // through the lifecycle later.
        ActivityController<ClientEditActivity> editing = Robolectric.buildActivity(ClientEditActivity.class, lastStarted()).setup();
        ClientEditActivity edit = editing.get();
        TextView name = (TextView) edit.findViewById(R.id.id_a_client_name);
        TextView phone = (TextView) edit.findViewById(R.id.id_a_client_phone);
        assertEquals("Berta Bauer", name.getText().toString());
        // An empty name is refused: the save shows an error on the field and the screen stays
        // open.
        name.setText("");
        shadowOf(edit).clickMenuItem(R.id.id_menu_action_save);
        assertEquals(edit.getString(R.string.activity_client_edit_error_name), name.getError());
        assertFalse(edit.isFinishing());

        name.setText("Berta Braun");
        phone.setText("0644");
        // the user leaves the screen for a moment: the typed changes stay
        editing.pause().stop().restart().resume();
        assertEquals("Berta Braun", name.getText().toString());
        shadowOf(edit).clickMenuItem(R.id.id_menu_action_save);
        // A good save returns RESULT_OK, finishes the screen and writes both name and phone to the
        // stored client.
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertTrue(edit.isFinishing());
        ClientEntity stored = CouchDbFacade.getInstance().getClientById(berta.getId());
        assertEquals("Berta Braun", stored.getName());
        assertEquals("0644", stored.getPhoneMobile());
        // A fresh clients screen is opened to see the stored change.
        final ClientsMainActivity reloaded = openClients(appointments);
        waitFor("renamed client listed", () -> rows(reloaded, R.id.id_f_tab_rv_clients_recyclerView).contains("Berta Braun 0644"));

        tapRow((RecyclerView) reloaded.findViewById(R.id.id_f_tab_rv_clients_recyclerView), 0);
        edit = next(ClientEditActivity.class);
        shadowOf(edit).clickMenuItem(R.id.id_menu_action_delete);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(edit.isFinishing());
        // The delete is soft: the client can still be loaded by id and now has a delete time, but
        // it drops out of the list, leaving only the demo client.
        assertNotNull(CouchDbFacade.getInstance().getClientById(berta.getId()).getTimeDelete());
        final ClientsMainActivity afterDelete = openClients(appointments);
        waitFor("clients listed", () -> rows(afterDelete, R.id.id_f_tab_rv_clients_recyclerView).size() == 1);
        assertEquals("Demo client " + edit.getString(R.string.activity_client_no_phone), rows(afterDelete, R.id.id_f_tab_rv_clients_recyclerView).get(0));

        // a client that is not there: the delete does nothing and the screen stays
        ClientEditActivity.start(afterDelete, "no-such-client");
        edit = next(ClientEditActivity.class);
        shadowOf(edit).clickMenuItem(R.id.id_menu_action_delete);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(edit.isFinishing());
    }

    @Test
    public void phoneContactsImportedAndUpdatedWithPermission() throws Exception {
        enterApp("clients20@example.com", true, new Object[]{"Bruno Berg", "0611", "1", null}, new Object[]{"Carla Cruz", "0622", "2", null});
        waitFor("contacts imported", () -> CouchDbFacade.getInstance().getClientsDeviceByName(null).size() == 2);
        // The contact's id becomes the imported client's origin id, and its origin is "device".
        ClientDeviceEntity bruno = CouchDbFacade.getInstance().getClientsDeviceByIdOrigin("1").get(0);
        assertEquals("Bruno Berg", bruno.getName());
        assertEquals("device", bruno.getOrigin());

        // Carla changed her number on the phone; the booking screen syncs again
        PhoneContacts.rows = new Object[][]{{"Bruno Berg", "0611", "1", null}, {"Carla Cruz", "0699", "2", null}};
        DeviceContactsHelper.syncDeviceContactsIfAllowed(app);
        // The contact with origin id 2 is updated in place: there are still two imported contacts,
        // not three.
        waitFor("number updated", () -> "0699".equals(CouchDbFacade.getInstance().getClientsDeviceByIdOrigin("2").get(0).getPhoneMobile()));
        assertEquals(2, CouchDbFacade.getInstance().getClientsDeviceByName(null).size());
        // The updated contact is not copied into the app's own clients.
        assertEquals(0, CouchDbFacade.getInstance().getClientCouchdbByName("Carla Cruz").size());
    }

    @Test
    public void phoneContactsNotReadWithoutPermission() throws Exception {
        AppointmentsActivity appointments = enterApp("clients20b@example.com", false, new Object[]{"Bruno Berg", "0611", "1", null});
        // Without the grant the app reports that contacts cannot be read, so none are imported or
        // listed, and only the demo client appears.
        assertFalse(SharedPrefsUtil.canReadContacts(app));
        final ClientsMainActivity clients = openClients(appointments);
        waitFor("clients listed", () -> rows(clients, R.id.id_f_tab_rv_clients_recyclerView).size() == 1);
        assertEquals(0, rows(clients, R.id.id_f_tab_rv_contacts_recyclerView).size());
        assertEquals(0, CouchDbFacade.getInstance().getClientsDeviceByName(null).size());
    }
}
