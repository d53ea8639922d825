/*
 * Copies the device's phone contacts into the database as device clients on a background thread,
 * and only when both the runtime permission and the app setting allow reading contacts. Each row
 * with a name, number and id is matched first by its origin id, then by name and phone. An id
 * match is updated when its name or number differ, a row with no match is created, and a match
 * only by name and phone is left as it is. The static currentSubscriber marks a sync in progress
 * so a second one does nothing, and a DeviceContactsSyncedEvent is posted when a sync runs
 * through.
 */
package net.solveza.termin3.model.couchdb.helpers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;

import de.greenrobot.event.EventBus;

import java.util.LinkedList;

import net.solveza.termin3.R;
import net.solveza.termin3.eventbus.DeviceContactsSyncedEvent;
import net.solveza.termin3.model.couchdb.CouchDbFacade;
import net.solveza.termin3.model.couchdb.entities.ClientDeviceEntity;
import net.solveza.termin3.model.couchdb.entities.ClientEntity;
import net.solveza.termin3.utils.CodeUtil;
import net.solveza.termin3.utils.LogUtil;
import net.solveza.termin3.utils.PermissionsUtil;
import net.solveza.termin3.utils.SharedPrefsUtil;
import net.solveza.termin3.utils.ToastUtil;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class DeviceContactsHelper {
    private static final String TAG = LogUtil.calculateTag(DeviceContactsHelper.class);
    /**
     * Subscriber of the sync in progress, or null when none runs; set under the class lock and
     * cleared when a sync ends or fails.
     */
    public static Subscriber currentSubscriber;

    public static void syncDeviceContactsIfAllowed(final Context context) {
        boolean permissionReadContactsAllowed = PermissionsUtil.canReadContacts(context);
        boolean settingsReadContactsAllowed = SharedPrefsUtil.canReadContacts(context);
        // Both checks must pass; otherwise no sync starts and nothing is emitted.
        if (permissionReadContactsAllowed && settingsReadContactsAllowed) {
            Observable observableSync = syncContacts(context);
            // This subscriber only logs; a finished sync is announced through the event bus event
            // instead.
            observableSync.subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe( new Subscriber<Boolean>() {
                @Override
                public void onCompleted() { }

                @Override
                public void onError(Throwable e) {
                    Log.d(TAG, "Rx error: " + e.getMessage());
                }

                @Override
                public void onNext(Boolean updated) {
                    Log.d(TAG, "Sync onNext updated: " + updated);
                }
            });
        }
    }

    private static Observable syncContacts(final Context context) {
        // The setting is read when the observable is built, not when it runs, and this value is
        // checked again inside the lock below.
        final boolean readContactsGranted = SharedPrefsUtil.canReadContacts(context);
        Observable observable = Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                Cursor cur = null;
                try {
                    Log.d(TAG, "syncContacts started");
                    long time = System.currentTimeMillis();

                    boolean updated = false;
                    boolean isStarted;
                    // The check and the set are one step, so two syncs started together can't
                    // both pass.
                    synchronized (DeviceContactsHelper.class) {
                        isStarted = readContactsGranted && currentSubscriber == null;
                        if (isStarted) {
                            currentSubscriber = subscriber;
                        }
                    }
                    // When a sync is already running or the setting was off, this emits false and
                    // completes without reading contacts or posting the event.
                    if (isStarted) {

                        // get contacts with a phone number from the device
                        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
                        // Only rows that have a phone number are read, sorted by display name.
                        String filter = ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + " > 0";
                        String order = ContactsContract.Contacts.DISPLAY_NAME + " ASC";
                        cur = context.getContentResolver().query(uri, null, filter, null, order);

                        // A null cursor shows a toast and throws, which lands in the catch below
                        // and reaches onError.
                        if (cur == null) {
                            ToastUtil.showLongToast(context, context.getString(R.string.activity_clients_sync_failed), true);
                            Log.d(TAG, String.format("uri: %s; filter: %s; order: %s", uri, filter, order));
                            throw new IllegalArgumentException(String.format("[DEV-157] ContentResolver cursor is null (%s)", context.getString(R.string.activity_clients_sync_failed)));
                        }
                        if (cur.getCount() > 0) {
                            while (cur.moveToNext()) {
                                String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                                String phoneNo = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                // The _ID of this phone query is what gets stored as the client's
                                // origin id.
                                String rawId = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                                cur.getString(cur.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE_AND_DATA_SET));

                                // Rows missing any of the three values are skipped.
                                if (name != null && phoneNo != null && rawId != null) {
                                    // look up the client firstly by origin id; secondly (if first failed) by name and phone number
                                    LinkedList<ClientDeviceEntity> clients = CouchDbFacade.getInstance().getClientsDeviceByIdOrigin(rawId);
                                    // If several clients share the origin id, only the first one
                                    // is used.
                                    ClientEntity client = clients.isEmpty() ? null : clients.get(0);
                                    if (client == null) {
                                        LinkedList<ClientDeviceEntity> clientList = CouchDbFacade.getInstance().getClientDeviceByNameAndPhone(name, phoneNo);
                                        // A client that already matches by name and phone but
                                        // lacks this origin id is neither linked nor changed.
                                        if (CodeUtil.isEmpty(clientList)) {
                                            // create
                                            ClientEntity newClient = new ClientDeviceEntity(name, phoneNo);
                                            newClient.setIdOrigin(rawId);
                                            newClient.save();
                                            updated = true;
                                        }
                                    }
                                    else {
                                        // update
                                        if (!name.equals(client.getName()) || !phoneNo.equals(client.getPhoneMobile())) {
                                            client.setName(name);
                                            client.setPhoneMobile(phoneNo);
                                            client.save();
                                            updated = true;
                                        }
                                    }
                                }
                            }
                        }
                        cur.close();
                        // Cleared only after the whole loop, so a sync started meanwhile finds the
                        // flag set and returns at once.
                        currentSubscriber = null;

                        EventBus.getDefault().post(new DeviceContactsSyncedEvent());
                    }
                    // updated is true when at least one client was created or changed.
                    subscriber.onNext(updated);
                    subscriber.onCompleted();
                    // Integer division gives whole seconds, so a 1.9 s run logs 1.
                    Log.d(TAG, String.format("syncContacts ended in %s sec", ((System.currentTimeMillis() - time)/1000)));
                }
                catch (Exception e) {
                    LogUtil.reportToDevelopers(e);

                    subscriber.onError(e);
                    // Clearing the flag here lets a later sync start after a failure.
                    currentSubscriber = null;

                    // The cursor may already be closed if the failure came after the loop, so it
                    // is closed only while still open.
                    if (cur != null && !cur.isClosed()) {
                        cur.close();
                    }
                }
            }
        });
        return observable;
    }

    public static String getDeviceIMEI(Context context) {
        // The caller must hold phone-state permission; this method does not check it.
        TelephonyManager mngr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return mngr.getDeviceId();
    }


}
