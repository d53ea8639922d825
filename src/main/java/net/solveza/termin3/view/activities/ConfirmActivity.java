/*
 * Collects and edits one appointment (terminEntity): client name, mobile number, note, date and
 * time, service, staff member and recurrence, and then saves it. onCreate only binds the views,
 * while onResume calls init() each time, which copies the appointment into the widgets and starts
 * RxJava loads of services, staff, clients and notes on new threads, with results delivered on the
 * main thread until the activity is destroyed. Spinner, date panel and autocomplete listeners
 * write the user's choices straight back into terminEntity. Confirming validates the inputs,
 * resolves the client by name, saves through TerminHelper.saveTermin and then either finishes or
 * opens the reminder screen. The terminSaved flag records a save made from the reminder path so
 * that the back button can return to the appointments list.
 */
package net.solveza.termin3.view.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.analytics.HitBuilders;
import com.trello.rxlifecycle.ActivityEvent;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import net.solveza.termin3.R;
import net.solveza.termin3.Termin3Application;
import net.solveza.termin3.common.Constants;
import net.solveza.termin3.eventbus.DeviceContactsSyncedEvent;
import net.solveza.termin3.eventbus.NewTerminConfirmedEvent;
import net.solveza.termin3.eventbus.PhoneNumberEventConfirm;
import net.solveza.termin3.model.couchdb.CouchDbFacade;
import net.solveza.termin3.model.couchdb.entities.ClientDeviceEntity;
import net.solveza.termin3.model.couchdb.entities.ClientEntity;
import net.solveza.termin3.model.couchdb.entities.RecurringMetaEntity;
import net.solveza.termin3.model.couchdb.entities.ReminderEntity;
import net.solveza.termin3.model.couchdb.entities.ServiceEntity;
import net.solveza.termin3.model.couchdb.entities.StaffEntity;
import net.solveza.termin3.model.couchdb.entities.TerminEntity;
import net.solveza.termin3.model.couchdb.helpers.DeviceContactsHelper;
import net.solveza.termin3.model.couchdb.helpers.RecurringHelper;
import net.solveza.termin3.model.couchdb.helpers.ReminderHelper;
import net.solveza.termin3.model.couchdb.helpers.TerminHelper;
import net.solveza.termin3.services.ReminderService;
import net.solveza.termin3.utils.CodeUtil;
import net.solveza.termin3.utils.DateUtil;
import net.solveza.termin3.utils.LogUtil;
import net.solveza.termin3.utils.RecurringUtil;
import net.solveza.termin3.utils.SharedPrefsUtil;
import net.solveza.termin3.utils.StringUtil;
import net.solveza.termin3.utils.ToastUtil;
import net.solveza.termin3.view.adapters.ClientAutoCompleteAdapter;
import net.solveza.termin3.view.adapters.NoteAutoCompleteAdapter;
import net.solveza.termin3.view.components.DateLeftRight;
import net.solveza.termin3.view.components.ImageAndSpinnerAndButton;
import net.solveza.termin3.view.components.materialedittext.MaterialAutoCompleteTextView;
import net.solveza.termin3.view.components.materialedittext.MaterialEditText;
import net.solveza.termin3.view.components.materialedittext.validation.METValidator;
import net.solveza.termin3.view.components.recurring.RecurringSpinnerItem;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The ConfirmActivity is used to finalize and confirm an appointment.
 * This involves choosing date/time, service, staff member and recurring setting.
 * All changed data is saved to the TerminEntity.
 *
 * @see Termin3Activity
 */
public class ConfirmActivity extends Termin3Activity {
    /**
     * Bundle key under which terminSaved is written in onSaveInstanceState and read back in
     * onRestoreInstanceState, so the flag survives recreation of the activity.
     */
    protected static final String BUNDLE_TERMIN_SAVED = "BUNDLE_CONFIRM_TERMIN_SAVED";
    /**
     * Logger TAG
     */
    private static final String TAG = LogUtil.calculateTag(ConfirmActivity.class);
    /**
     * Log debug level for this class
     */
    private static final boolean debug = Termin3Application.isClassInDebugMode(ConfirmActivity.class);

    /**
     * Material Edit Text View to input a user name
     */
    @BindView(R.id.id_a_confirm_confirm_material_auto_complete_text_view_user_input)
    MaterialAutoCompleteTextView materialAutoCompleteTextViewUserInput;

    /**
     * Material Edit Text View to input a mobile phone number
     */
    @BindView(R.id.id_a_confirm_confirm_material_edit_text_mobile_input)
    MaterialEditText materialEditTextMobileInput;

    /**
     * Material Edit Text View to input notes
     */
    @BindView(R.id.id_a_tv_confirm_note)
    MaterialAutoCompleteTextView materialAutoCompleteTextViewNote;

    /**
     * ImageAndSpinnerAndButton view to select service
     */
    @BindView(R.id.id_a_confirm_service_spinner)
    ImageAndSpinnerAndButton confirmServiceSpinner;

    /**
     * DateLeftRight view to select date and time
     */
    @BindView(R.id.id_a_confirm_confirm_date_left_right)
    DateLeftRight dateLeftRight;

    /**
     * ImageAndSpinnerAndButton view to select staff member for our service
     */
    @BindView(R.id.id_a_confirm_user_spinner)
    ImageAndSpinnerAndButton confirmStaffSpinner;

    /**
     * ImageAndSpinnerAndButton view to select recurring (repeatable) settings
     */
    @BindView(R.id.id_a_confirm_recurring_spinner)
    ImageAndSpinnerAndButton confirmRecurringSpinner;

    /**
     * FloatingActionButton used to confirm and save appointment
     */
    @BindView(R.id.id_a_fab_confirm)
    FloatingActionButton fabConfirm;

    /**
     * List of all clients from CouchDB
     */
    private LinkedList<ClientEntity> clientsFromCouchDBList;

    /**
     * List of all clients from device
     */
    private LinkedList<ClientEntity> clientsFromDeviceList;

    /**
     * List of all clients (couch db + device)
     */
    private LinkedList<ClientEntity> clientsList;

    /**
     * List of all notes from CouchDB
     */
    private LinkedList<String> notesList;

    /**
     * Reminder (if exist) for this appointment. Its status decides the reminder icon in the client input field.
     */
    protected ReminderEntity reminderEntity;

    /**
     * All reminders for this appointment.
     */
    private List<ReminderEntity> reminderListForTermin;

    /**
     * Flag indicates if user have saved appointment. It is saved in onSaveInstanceState(),
     * restored in onRestoreInstanceState() and used in onBackPressed()
     */
    private boolean terminSaved;

    /**
     * Only binds the layout here; filling the views with appointment data is left to onResume via
     * init(), so the screen is refreshed every time it returns to the foreground, for example
     * after RecurringActivity or ReminderActivity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkpoint();
        Log.d(TAG, getClass().getSimpleName() + ".super().onCreate()");
        setBasicContentView(this, R.layout.activity_confirm);
        // Must come after the content view is set, because the @BindView ids exist only once the
        // layout has been inflated.
        ButterKnife.bind(this);
        getToolbarTermin3().setNavigationIcon(R.drawable.ic_close_white_24dp);
        checkpoint();

        // warn the user if "always finish activities" is enabled in Developer Options
        checkDeveloperOptions();
        Log.d(TAG, getClass().getSimpleName() + ".super().onCreate() done");
    }

    /**
     * Reads the ALWAYS_FINISH_ACTIVITIES setting with 0 as the default, so the dialog appears only
     * when the setting reads exactly 1 and CodeUtil.canShowDialog allows it. With that option on,
     * Android destroys this activity whenever another one covers it, for example the recurrence or
     * reminder screen, so the user is offered a shortcut to the development settings.
     */
    private void checkDeveloperOptions() {
        if ((Settings.System.getInt(getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) == 1) && (CodeUtil.canShowDialog(this))) {
            (new MaterialDialog.Builder(this))
                    .content(R.string.dialog_developer_options_detected)
                    .positiveText(R.string.dialog_button_to_settings)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            ConfirmActivity.this.startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
                        }
                    })
                    .show();
        }
    }

    /**
     * Initialize all the views on the screen with latest appointment data. Mostly called from onResume().
     */
    private void init() {

        // In edit mode the default title is replaced; otherwise the layout's title stays.
        if (isEditMode()) {
            setTitle(R.string.activity_confirm_edit_title);
        }

        // Prefills the name and phone fields from the client already attached to the appointment.
        // Later, async callbacks (incoming call lookup) may overwrite these values.
        if (terminEntity.getClient() != null) {
            materialAutoCompleteTextViewUserInput.setText(terminEntity.getClient().getName());
            materialEditTextMobileInput.setText(terminEntity.getClient().getPhoneMobile());
        }

        materialAutoCompleteTextViewNote.setText(terminEntity.getNote());

        // Makes sure a recurring meta object exists before the recurring spinner listener and
        // onActivityResult dereference getRecurringMeta() without null checks.
        if ((terminEntity != null) && (terminEntity.getRecurringMeta() == null)) {
            terminEntity.setRecurringMeta(new RecurringMetaEntity(terminEntity));
        }

        // Starts a device contacts sync when allowed. When a DeviceContactsSyncedEvent arrives,
        // its handler below reloads only the device part of the client suggestions.
        DeviceContactsHelper.syncDeviceContactsIfAllowed(this);

        // Runs asynchronously, so the name and phone it finds may replace the values set a few
        // lines above after init has returned.
        processIncommingCall();

        // The date panel is set up before the service spinner, whose listener reads the start time
        // from dateLeftRight to compute the new end time.
        setupDateLeftRight();

        setupRecurringSpinner();

        setupServicesSpinner();

        setupStaffSpinner();

        // Recreates the three client lists on every init, so the async loads that follow start
        // from empty lists and repeated resumes do not duplicate suggestions.
        setupClientAutoCompleteTextView();

        setupNoteAutoCompleteTextView();

        addValidators();

        // An empty name field gets focus so the user can type at once; a prefilled one loses focus
        // so the keyboard is not pushed onto a completed form.
        if ((materialAutoCompleteTextViewUserInput != null) && (materialAutoCompleteTextViewUserInput.getText().length() == 0)) {
            materialAutoCompleteTextViewUserInput.requestFocus();
        } else {
            materialAutoCompleteTextViewUserInput.clearFocus();
        }
        materialEditTextMobileInput.clearFocus();
        materialAutoCompleteTextViewNote.clearFocus();

        // Change tracking is started after the entity has been pushed into the views. The reminder
        // icon listener later uses hasChanges() to decide whether the appointment has to be saved
        // before the reminder screen can open.
        terminEntity.startChangeTrackingIfNot();
    }

    /**
     * If reading the incoming phone number is enabled in preferences and a number is present,
     * look up the client for this number (CouchDB first, then device contacts) and show
     * the client name and the phone number on the screen.
     */
    private void processIncommingCall() {
        // The preference defaults to true, so the lookup runs unless the user has turned it off.
        boolean readIncommingPhone = SharedPrefsUtil.getBoolean(this, "pref_incoming_phone_read", true);
        if (readIncommingPhone){
            final Termin3Application appState = ((Termin3Application) getApplication());
            if (appState.incomingPhoneNumber != null) {

                Observable<String> observable = Observable.create(new Observable.OnSubscribe<String>() {
                    public void call(Subscriber<? super String> subscriber) {
                        try {
                            // CouchDB clients are searched first; device contacts are queried only
                            // when CouchDB returns no match. Either way only the first match's
                            // name is emitted.
                            LinkedList<ClientEntity> clientsCouchdb = CouchDbFacade.getInstance().getClientCouchdbByPhone(appState.incomingPhoneNumber);
                            if (clientsCouchdb != null && !clientsCouchdb.isEmpty()) {
                                subscriber.onNext(clientsCouchdb.get(0).getName());
                            } else {
                                LinkedList<ClientDeviceEntity> clientsDevice = CouchDbFacade.getInstance().getClientDeviceByPhone(appState.incomingPhoneNumber);
                                if (clientsDevice != null && !clientsDevice.isEmpty()) {
                                    subscriber.onNext(clientsDevice.get(0).getName());
                                }
                            }
                            // onCompleted is reached with or without a match, so the phone field
                            // is filled even when no client name is found. On an exception onError
                            // fires instead and neither field changes.
                            subscriber.onCompleted();
                        } catch (Exception ex) {
                            LogUtil.reportToDevelopers(ex);
                            subscriber.onError(ex);
                        }
                    }
                });

                observable
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(this.<String>bindUntilEvent(ActivityEvent.DESTROY))
                        .subscribe(new Subscriber<String>() {

                            @Override
                            public void onCompleted() {
                                // Reads the shared incomingPhoneNumber again on the main thread;
                                // updatePhoneNumber then clears it, so the next init does not
                                // repeat the lookup.
                                updatePhoneNumber(appState.incomingPhoneNumber);
                            }

                            @Override
                            public void onError(Throwable e) {
                                Log.d(TAG, "Rx error: " + e.getMessage());
                            }

                            @Override
                            public void onNext(String name) {
                                updateClientName(name);
                            }
                        });
            }
        }
    }

    private void setupServicesSpinner() {
        // On a second or later init the spinner already has its adapter, so only the appointment's
        // service is reselected instead of reloading the list.
        if (confirmServiceSpinner.isInitialized()) {
            initServicesSpinner();
        } else {
            Observable<LinkedList<ServiceEntity>> observable = Observable.create(new Observable.OnSubscribe<LinkedList<ServiceEntity>>() {

                public void call(Subscriber<? super LinkedList<ServiceEntity>> subscriber) {
                    try {
                        LinkedList<ServiceEntity> tempServiceList = CouchDbFacade.getInstance().getServicesActiveAll();
                        // A service that is no longer among the active ones is fetched by id and
                        // appended, so the spinner can still show the appointment's current
                        // service.
                        if ((terminEntity != null) && (terminEntity.getService() != null) && !(tempServiceList.contains(terminEntity.getService()))) {
                            tempServiceList.add(CouchDbFacade.getInstance().getServiceById(terminEntity.getService().getId()));
                        }
                        subscriber.onNext(tempServiceList);
                        subscriber.onCompleted();
                    } catch (Exception ex) {
                        LogUtil.reportToDevelopers(ex);
                        subscriber.onError(ex);
                    }
                }
            });

            observable
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(this.<LinkedList<ServiceEntity>>bindUntilEvent(ActivityEvent.DESTROY))
                    .subscribe(new Subscriber<LinkedList<ServiceEntity>>() {

                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.d(TAG, "Rx error: " + e.getMessage());
                        }

                        @Override
                        public void onNext(LinkedList<ServiceEntity> services) {
                            confirmServiceSpinner.setAdapterServices(services);
                            confirmServiceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    ServiceEntity serviceSelected = (ServiceEntity) confirmServiceSpinner.getSelectedData();
                                    // The equals check ignores selection callbacks that report the
                                    // service already set, such as the one fired by
                                    // initServicesSpinner, so the stored end time is not
                                    // recomputed without a real change.
                                    if ((terminEntity != null) && (serviceSelected != null) && (!serviceSelected.equals(terminEntity.getService()))) {
                                        terminEntity.setService(serviceSelected);
                                        // The new end is the panel's start time plus the service
                                        // duration. Example: start 23:30 and a 60 minute service
                                        // give 00:30, which updateTerminTimes places on the
                                        // following day because 23:30 is later than 00:30.
                                        updateTerminTimes(terminEntity.getTimeStart(), terminEntity.getTimeStart(), DateUtil.addMinutes(dateLeftRight.getStartTimeComponent(), serviceSelected.getDurationMin()));
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });
                            // Called after the adapter and listener are in place so the
                            // appointment's service is the selected entry.
                            initServicesSpinner();
                        }
                    });
        }
    }

    private void initServicesSpinner() {
        if (terminEntity != null) {
            confirmServiceSpinner.setDataService(terminEntity.getService());
        }
    }

    private void setupStaffSpinner() {
        // Same pattern as the service spinner: the staff list is loaded only once per spinner and
        // later inits only reselect.
        if (confirmStaffSpinner.isInitialized()) {
            initStaffSpinner();
        } else {
            Observable<LinkedList<StaffEntity>> observable = Observable.create(new Observable.OnSubscribe<LinkedList<StaffEntity>>() {

                public void call(Subscriber<? super LinkedList<StaffEntity>> subscriber) {
                    try {
                        subscriber.onNext(CouchDbFacade.getInstance().getStaffAll());
                        subscriber.onCompleted();
                    } catch (Exception ex) {
                        LogUtil.reportToDevelopers(ex);
                        subscriber.onError(ex);
                    }
                }
            });

            observable
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(this.<LinkedList<StaffEntity>>bindUntilEvent(ActivityEvent.DESTROY))
                    .subscribe(new Subscriber<LinkedList<StaffEntity>>() {

                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.d(TAG, "Rx error: " + e.getMessage());
                        }

                        @Override
                        public void onNext(LinkedList<StaffEntity> staff) {
                            confirmStaffSpinner.setAdapterStaff(staff);
                            confirmStaffSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    StaffEntity staffSelected = (StaffEntity) confirmStaffSpinner.getSelectedData();
                                    if ((terminEntity != null) && (staffSelected != null)) {
                                        // Clearing before adding keeps exactly one staff member on
                                        // the appointment, the one chosen in the spinner.
                                        terminEntity.clearStaff();
                                        terminEntity.addStaff(staffSelected);
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });
                            initStaffSpinner();
                        }
                    });
        }
    }

    private void initStaffSpinner() {
        if (terminEntity != null) {
            // The spinner shows the first staff member of the appointment; this reads index 0 of
            // getStaff() without checking the list.
            confirmStaffSpinner.setDataStaff(terminEntity.getStaff().get(0));
        }
    }

    private void setupRecurringSpinner() {
        if (confirmRecurringSpinner.isInitialized()) {
            initRecurringSpinner();
        } else {
            // The adapter and listeners are installed in a Runnable posted to the spinner, so they
            // run on a later pass of the main thread's queue rather than inside init.
            confirmRecurringSpinner.post(new Runnable() {
                @Override
                public void run() {
                    confirmRecurringSpinner.setAdapterRecurring(RecurringUtil.getRecurringSpinnerItemLinkedList());
                    confirmRecurringSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            Log.d(TAG, "REC SPINNER " + parent.toString() + " " + view.toString() + " " + position + " " + id);
                            // The selected frequency is written to the appointment, to the
                            // spinner's right button visibility and, after initRecurringMetaIfNew,
                            // to the recurring meta, keeping the three in step. A null frequency
                            // (no item selected) is passed on as is.
                            String frequency = getSpinnerSelectedFrequency();
                            terminEntity.setFrequency(frequency);
                            setRecurringSpinnerFreq(frequency);
                            // Must run before setting the meta frequency, because it can replace
                            // the meta object with a fresh one that would otherwise lose the
                            // frequency.
                            initRecurringMetaIfNew();

                            terminEntity.getRecurringMeta().setFrequency(frequency);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                    // The right icon opens the detailed recurrence editor with the current meta;
                    // its result comes back through onActivityResult.
                    confirmRecurringSpinner.setOnSpinnerRightIconListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            RecurringActivity.start(ConfirmActivity.this, terminEntity.getRecurringMeta());
                        }
                    });
                    initRecurringSpinner();
                }
            });
        }
    }

    private void initRecurringSpinner() {
        if (terminEntity != null) {
            setRecurringSpinnerFreq(terminEntity.getFrequency());
        }
    }

    private void initClientsAutoComplete() {
        // Clears the device list before the chained reload, which is started from onCompleted
        // below once CouchDB clients have arrived.
        if (clientsFromDeviceList != null) {
            clientsFromDeviceList.clear();
        }

        Observable<LinkedList<ClientEntity>> observable = Observable.create(new Observable.OnSubscribe<LinkedList<ClientEntity>>() {
            public void call(Subscriber<? super LinkedList<ClientEntity>> subscriber) {
                try {
                    // A null name loads every CouchDB client.
                    subscriber.onNext(CouchDbFacade.getInstance().getClientCouchdbByName(null));
                    subscriber.onCompleted();
                } catch (Exception ex) {
                    LogUtil.reportToDevelopers(ex);
                    subscriber.onError(ex);
                }
            }
        });

        observable
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<LinkedList<ClientEntity>>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Subscriber<LinkedList<ClientEntity>>() {

                    @Override
                    public void onCompleted() {
                        // Device clients are loaded only after the CouchDB load completes, so the
                        // two loads run one after another and CouchDB entries come first in the
                        // merged list.
                        initDeviceClientsAutoComplete();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d(TAG, "Rx error: " + e.getMessage());
                    }

                    @Override
                    public void onNext(LinkedList<ClientEntity> clients) {
                        LogUtil.log(debug, TAG, "01 Clients CouchDB linked list size: " + clients.size());
                        clientsFromCouchDBList.addAll(clients);
                        updateClientAutoComplete();
                    }
                });
    }

    private void initDeviceClientsAutoComplete() {
        if (clientsFromDeviceList != null) {
            clientsFromDeviceList.clear();
        }

        Observable<LinkedList<ClientDeviceEntity>> observable = Observable.create(new Observable.OnSubscribe<LinkedList<ClientDeviceEntity>>() {
            public void call(Subscriber<? super LinkedList<ClientDeviceEntity>> subscriber) {
                try {
                    // The contacts preference defaults to false; when it is off only onCompleted
                    // is sent and the device list stays empty.
                    if (SharedPrefsUtil.getBoolean(ConfirmActivity.this, "pref_contacts_read_allowed", false)) {
                        subscriber.onNext(CouchDbFacade.getInstance().getClientsDeviceByName(null));
                    }

                    subscriber.onCompleted();
                } catch (Exception ex) {
                    LogUtil.reportToDevelopers(ex);
                    subscriber.onError(ex);
                }
            }
        });

        observable
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<LinkedList<ClientDeviceEntity>>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Subscriber<LinkedList<ClientDeviceEntity>>() {

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d(TAG, "Rx error: " + e.getMessage());
                    }

                    @Override
                    public void onNext(LinkedList<ClientDeviceEntity> clients) {
                        LogUtil.log(debug, TAG, "02 Clients Device linked list size: " + clients.size());
                        // Each batch is appended and the merged list rebuilt, so the autocomplete
                        // shows CouchDB clients even before device clients exist.
                        clientsFromDeviceList.addAll(clients);
                        updateClientAutoComplete();
                    }
                });
    }

    private void initNoteAutoComplete(final ClientEntity client) {
        if (notesList != null) {
            notesList.clear();
        }

        Observable<List<String>> observable = Observable.create(new Observable.OnSubscribe<List<String>>() {
            public void call(Subscriber<? super List<String>> subscriber) {
                try {
                    // With a client, notes of that client's appointments are searched first; if
                    // none come back the query is repeated with null to get notes from all
                    // clients. With a null client only that single query runs.
                    List<String> result = CouchDbFacade.getInstance().getTerminNotesForClient(client);
                    // if search by client returns nothing then search appointment notes for all clients
                    if ((client != null) && (CodeUtil.isEmpty(result))) {
                        result = CouchDbFacade.getInstance().getTerminNotesForClient(null);
                    }
                    subscriber.onNext(result);

                    subscriber.onCompleted();
                } catch (Exception ex) {
                    LogUtil.reportToDevelopers(ex);
                    subscriber.onError(ex);
                }
            }
        });

        observable
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<List<String>>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Subscriber<List<String>>() {

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d(TAG, "Rx error: " + e.getMessage());
                    }

                    @Override
                    public void onNext(List<String> notes) {
                        LogUtil.log(debug, TAG, "notes for autocomplete total number: " + notes.size());
                        // Appends to the list cleared at the start of this method, then pushes it
                        // into the adapter.
                        notesList.addAll(notes);
                        updateNoteAutoComplete();
                    }
                });
    }

    /*
     * Frequency code of the item selected in the recurring spinner, or null if none is selected.
     */
    private String getSpinnerSelectedFrequency() {
        return (confirmRecurringSpinner.getSelectedData() != null) &&
                (confirmRecurringSpinner.getSelectedData() instanceof RecurringSpinnerItem) ?
                ((RecurringSpinnerItem) confirmRecurringSpinner.getSelectedData()).getRecurringFrequencyCode() : null;
    }

    /**
     * Example: an appointment that was "once" but already has a saved meta becomes weekly; the
     * stored meta is replaced by a new one without id, whose start date is the appointment's day
     * with the time trimmed.
     */
    private void initRecurringMetaIfNew() {
        // if the appointment was not recurring before but its meta object is already saved,
        // meta object has to be treated as new
        if ("once".equals(terminEntity.getFrequencyBeforeChanges()) &&
                (terminEntity.getRecurringMeta().getId() != null)) {
            terminEntity.setRecurringMeta(new RecurringMetaEntity(terminEntity));
        }

        // a new recurring meta object starts from the appointment's date
        if (terminEntity.getRecurringMeta().getId() == null) {
            terminEntity.getRecurringMeta().setStartDate(DateUtil.trimTime(terminEntity.getTimeStart()));
        }
    }

    private void setupClientAutoCompleteTextView() {
        LogUtil.log(debug, TAG, "Initial fill autocomplete clients list.");
        clientsFromCouchDBList = new LinkedList<>();
        clientsFromDeviceList = new LinkedList<>();
        clientsList = new LinkedList<>();
        // A threshold of 1 shows suggestions after the first typed character.
        materialAutoCompleteTextViewUserInput.setThreshold(1);
        materialAutoCompleteTextViewUserInput.setClickable(true);
        materialAutoCompleteTextViewUserInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only ClientEntity items are taken; the picked client's name and mobile fill the
                // fields and the cursor moves to the end of the note.
                Object client = parent.getItemAtPosition(position);
                if (client instanceof ClientEntity) {
                    updateClientName(((ClientEntity) client).getName());
                    updatePhoneNumber(((ClientEntity) client).getPhoneMobile());
                    materialAutoCompleteTextViewNote.requestFocus();
                    materialAutoCompleteTextViewNote.setSelection(materialAutoCompleteTextViewNote.getText().length());
                }
            }
        });

        // The icon next to the client field reflects the reminders found for this appointment: one
        // reminder shows its status icon, several show a list icon, none shows an add icon. With
        // several, reminderEntity is the first one, which startReminderActivity passes along with
        // the list screen.
        reminderListForTermin = ReminderHelper.getRemindersForTermin(terminEntity);
        if (reminderListForTermin.size() == 1) {
            reminderEntity = reminderListForTermin.get(0);
            setReminderIcon(reminderEntity.getReminderStatus());
        } else if (reminderListForTermin.size() > 1) {
            reminderEntity = reminderListForTermin.get(0);
            materialAutoCompleteTextViewUserInput.setIconRight2(R.drawable.ic_alarm_list_black_24dp, 0);
        } else {
            reminderEntity = null;
            materialAutoCompleteTextViewUserInput.setIconRight2(R.drawable.ic_alarm_add_black_24dp, 0);
        }
        materialAutoCompleteTextViewUserInput.setIconRight2Listener(new MaterialAutoCompleteTextView.IconRight2Listener() {
            @Override
            public void onClicked(Context context) {
                // Input is copied into the entity first so the checks below and hasChanges() see
                // what the user typed.
                copyFieldsToTerminEntity();
                // Both a name and a mobile number are required. An empty name with a phone still
                // passes, because getClientEntityWithoutId fills in the unknown client text as the
                // name.
                if ((terminEntity.getClient() == null) || (CodeUtil.isEmpty(terminEntity.getClient().getName())) ||
                        (CodeUtil.isEmpty(terminEntity.getClient().getPhoneMobile()))) {
                    ToastUtil.showLongToast(ConfirmActivity.this, getString(R.string.reminder_enter_client_first), false);
                    LogUtil.sendGoogleAnalytics(null, getApplication(),
                            new HitBuilders.EventBuilder().setCategory("Reminder").setAction("Go to reminder, missing client").build());
                } else {
                    // Without unsaved changes the reminder screen opens directly; otherwise
                    // saveClientAndTermin(true) saves first and opens it through
                    // saveTerminAndStartReminderActivity.
                    if (!terminEntity.hasChanges() && ((terminEntity.getClient() == null) || (!terminEntity.getClient().hasChanges()))) {
                        startReminderActivity();
                    } else {
                        LogUtil.sendGoogleAnalytics(null, getApplication(),
                                new HitBuilders.EventBuilder().setCategory("Reminder").setAction("Go to reminder, save termin first").build());
                        saveClientAndTermin(true);
                    }
                }
            }
        });

        // Started last, after the three lists were recreated above, because its callbacks append
        // to them.
        initClientsAutoComplete();
    }

    private void setReminderIcon(String reminderStatus) {
        // Maps the reminder status string to the second icon of the client field; a status not
        // listed here leaves the icon unchanged.
        switch (reminderStatus) {
            case "not_set":
                materialAutoCompleteTextViewUserInput.setIconRight2(R.drawable.ic_alarm_off_black_24dp, 4); // only icon changed
                break;
            case "scheduled":
                // A recurring reminder whose next appointment date falls on a day before this
                // appointment's start gets a separate icon from an ordinary scheduled reminder.
                if ((reminderEntity.isRecurring()) && (DateUtil.isDay1BeforeDay2(reminderEntity.getRecurringTerminNextDate(), terminEntity.getTimeStart()))) {
                    materialAutoCompleteTextViewUserInput.setIconRight2(R.drawable.ic_update_black_24dp, 1);
                } else {
                    materialAutoCompleteTextViewUserInput.setIconRight2(R.drawable.ic_alarm_black_24dp, 1);
                }
                break;
            case "sent":
                materialAutoCompleteTextViewUserInput.setIconRight2(R.drawable.ic_alarm_on_black_24dp, 2); // only icon changed
                break;
            case "failed":
                materialAutoCompleteTextViewUserInput.setIconRight2(R.drawable.ic_alarm_error_black_24dp, 3); // only icon changed
                break;
            case "canceled":
                materialAutoCompleteTextViewUserInput.setIconRight2(R.drawable.ic_alarm_off_black_24dp, 4); // only icon changed
                break;
        }
    }

    /**
     * Every successful save path reschedules the appointment's alarm, opens the reminder screen,
     * restarts change tracking so a later icon click no longer forces a save, and sets terminSaved
     * so that Back returns to the appointments list. The three recurring paths first apply the
     * edit scope the user chose through RecurringHelper. Cancel and error leave the screen and
     * terminSaved untouched.
     */
    private void saveTerminAndStartReminderActivity() {
        TerminHelper.saveTermin(terminEntity, this, new TerminHelper.TerminSaveListener() {
            @Override
            public void onEditDoneWithNoActionNeeded() {
                ReminderService.rescheduleAlarmForTermin(ConfirmActivity.this, terminEntity);
                startReminderActivity();
                terminEntity.restartChangeTracking();
                terminSaved = true;
                ToastUtil.showShortToast(ConfirmActivity.this, getString(R.string.reminder_termin_save_info));
            }

            @Override
            public void onEditRecurringAsExceptionSelected() {
                RecurringHelper.editRecurringAsException(ConfirmActivity.this, terminEntity);
                ReminderService.rescheduleAlarmForTermin(ConfirmActivity.this, terminEntity);
                startReminderActivity();
                terminEntity.restartChangeTracking();
                terminSaved = true;
            }

            @Override
            public void onEditRecurringFollowingSelected() {
                RecurringHelper.editRecurringFollowing(ConfirmActivity.this, terminEntity);
                ReminderService.rescheduleAlarmForTermin(ConfirmActivity.this, terminEntity);
                startReminderActivity();
                terminEntity.restartChangeTracking();
                terminSaved = true;
            }

            @Override
            public void onEditRecurringFullSelected() {
                RecurringHelper.editRecurringFull(ConfirmActivity.this, terminEntity);
                ReminderService.rescheduleAlarmForTermin(ConfirmActivity.this, terminEntity);
                startReminderActivity();
                terminEntity.restartChangeTracking();
                terminSaved = true;
            }

            @Override
            public void onEditCanceled() {
            }

            @Override
            public void onEditError() {
            }
        });
    }

    /**
     * reminderListForTermin is the list loaded during the last init, so it is not refreshed by a
     * save made just before this call.
     */
    private void startReminderActivity() {
        // inform the user that a new reminder is requested for an appointment that has already ended
        if ((reminderListForTermin.size() == 0) && !terminEntity.isRecurring() && terminEntity.hasEnded()) {
            ToastUtil.showLongToast(this, getString(R.string.reminder_appointment_in_past), false);
            LogUtil.sendGoogleAnalytics(null, getApplication(),
                    new HitBuilders.EventBuilder().setCategory("Reminder").setAction("Go to reminder, appointment ended").build());
        }
        // inform the user that a new reminder is requested for a recurring appointment that has already ended
        if ((reminderListForTermin.size() == 0) && terminEntity.isRecurring() && terminEntity.getRecurringMeta().hasEnded()) {
            ToastUtil.showLongToast(this, getString(R.string.reminder_recurring_in_past), false);
            LogUtil.sendGoogleAnalytics(null, getApplication(),
                    new HitBuilders.EventBuilder().setCategory("Reminder").setAction("Go to reminder, recurring ended").build());
        }
        // The screen is chosen by the number of reminders: one opens that reminder, several open
        // the list, none opens creation with a null reminder.
        if (reminderListForTermin.size() == 1) {
            ReminderActivity.start(this, reminderEntity, terminEntity, "SCREEN_REMINDER");
            LogUtil.sendGoogleAnalytics(null, getApplication(),
                    new HitBuilders.EventBuilder().setCategory("Reminder").setAction("Go to single reminder").build());
        } else if (reminderListForTermin.size() > 1) {
            ReminderActivity.start(this, reminderEntity, terminEntity, "SCREEN_REMINDER_LIST");
            LogUtil.sendGoogleAnalytics(null, getApplication(),
                    new HitBuilders.EventBuilder().setCategory("Reminder").setAction("Go to reminder list").build());
        } else {
            ReminderActivity.start(this, null, terminEntity, "SCREEN_REMINDER");
            LogUtil.sendGoogleAnalytics(null, getApplication(),
                    new HitBuilders.EventBuilder().setCategory("Reminder").setAction("Create reminder").build());
        }
    }

    private void setupNoteAutoCompleteTextView() {
        notesList = new LinkedList<>();
        materialAutoCompleteTextViewNote.setThreshold(1);
        materialAutoCompleteTextViewNote.setClickable(true);
        materialAutoCompleteTextViewNote.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object note = parent.getItemAtPosition(position);
                if (note instanceof String) {
                    updateNote((String) note);
                }
            }
        });

        // Notes are loaded for all clients here, since no client is chosen yet.
        initNoteAutoComplete(null);
    }

    /**
     * Rebuilds the merged list from both sources on every call, so whichever async load finishes
     * can call it. Example: 3 CouchDB clients and 5 device clients give 8 suggestions, CouchDB
     * ones first.
     */
    private void updateClientAutoComplete() {
        clientsList.clear();
        clientsList.addAll(clientsFromCouchDBList);
        clientsList.addAll(clientsFromDeviceList);

        Log.d(TAG, String.format("%d clients in auto complete", clientsList.size()));

        // If our adapter is already created, then update the contents.
        // Otherwise, create the adapter
        if (materialAutoCompleteTextViewUserInput.getAdapter() != null) {
            ClientAutoCompleteAdapter adapter = (ClientAutoCompleteAdapter) materialAutoCompleteTextViewUserInput.getAdapter();
            adapter.setClients(clientsList);
        } else {
            materialAutoCompleteTextViewUserInput.setAdapter(new ClientAutoCompleteAdapter(ConfirmActivity.this, R.layout.component_client_item_holder, clientsList));
        }
    }

    private void updateNoteAutoComplete() {
        Log.d(TAG, String.format("%d notes in auto complete", notesList.size()));

        // If our adapter is already created, then update the contents.
        // Otherwise, create the adapter
        if (materialAutoCompleteTextViewNote.getAdapter() != null) {
            ArrayAdapter<String> adapter = (ArrayAdapter<String>) materialAutoCompleteTextViewNote.getAdapter();
            adapter.clear();
            adapter.addAll(notesList);
            adapter.notifyDataSetChanged();
        } else {
            materialAutoCompleteTextViewNote.setAdapter(new NoteAutoCompleteAdapter(ConfirmActivity.this, R.layout.component_note_item_holder, notesList));
        }
    }

    /**
     * Reloads only device clients; the CouchDB part of the merged list is kept. The reload
     * subscribes on a new thread and observes on the main thread, so the UI update happens on the
     * main thread whatever thread delivers this event.
     */
    public void onEvent(final DeviceContactsSyncedEvent event) {
        LogUtil.log(debug, TAG, "Device Contacts synchronisation complete. Refresh autocomplete list.");
        initDeviceClientsAutoComplete();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Confirm is offered for any appointment that is not canceled; copy and delete only for an
        // appointment whose status is "confirmed".
        if ((terminEntity != null) && (terminEntity.isCanceled() == false)) {
            showMenuOption(R.id.id_menu_action_confirm);
            if (terminEntity.getStatus().equals("confirmed")) {
                showMenuOption(R.id.id_menu_action_copy);
                showMenuOption(R.id.id_menu_action_delete);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
        if (id == R.id.id_menu_action_confirm) {
            // Passing null mirrors the floating button click, which takes the same path.
            onTerminConfirmed(null);
        } else if (id == R.id.id_menu_action_delete) {
            // The status is set before the decision below; when
            // TerminHelper.isRecurringSaveActionRequired returns true the yes/no dialog is skipped
            // and saving starts at once.
            terminEntity.setStatus("canceled");
            if (TerminHelper.isRecurringSaveActionRequired(terminEntity)) {
                saveTerminAndFinish();
            } else {
                if (CodeUtil.canShowDialog(ConfirmActivity.this)) {
                    new MaterialDialog.Builder(this)
                            .content(R.string.activity_appointments_delete_confirm)
                            .positiveText(R.string.dialog_button_yes)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    saveTerminAndFinish();
                                }
                            })
                            .negativeText(R.string.dialog_button_no)
                            .show();
                }
            }
        } else if (id == R.id.id_menu_action_copy) {
            if (CodeUtil.canShowDialog(ConfirmActivity.this)) {
                new MaterialDialog.Builder(this)
                        .content(R.string.activity_appointments_copy_confirm)
                        .positiveText(R.string.dialog_button_yes)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Replaces the edited appointment with a copy and reruns init so
                                // every view shows the copy.
                                terminEntity = TerminHelper.copyAppointment(terminEntity);
                                init();
                                ToastUtil.showShortToast(ConfirmActivity.this, getString(R.string.activity_appointments_copy_info));
                            }
                        })
                        .negativeText(R.string.dialog_button_no)
                        .show();
            }
            result = super.onOptionsItemSelected(item);
        } else if (id == android.R.id.home) {

            // A confirmed or canceled appointment is left without saving. Any other status is
            // marked canceled and saved, after a yes/no dialog unless the recurring check says a
            // save action is required.
            if ((terminEntity.getStatus().equals("confirmed")) || (terminEntity.isCanceled())) {
                AppointmentsActivity.startAsNewTask(this);
                this.finish();
            } else {
                terminEntity.setStatus("canceled");
                if (TerminHelper.isRecurringSaveActionRequired(terminEntity)) {
                    saveTerminAndFinish();
                } else {
                    if (CodeUtil.canShowDialog(ConfirmActivity.this)) {
                        new MaterialDialog.Builder(this)
                                .content(R.string.activity_appointments_cancel_confirm)
                                .positiveText(R.string.dialog_button_yes)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        saveTerminAndFinish();
                                    }
                                })
                                .negativeText(R.string.dialog_button_no)
                                .show();
                    }
                }
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // init runs on every resume so data changed on other screens is shown;
        // invalidateOptionsMenu rebuilds the menu for the current status.
        init();
        invalidateOptionsMenu();
    }

    /**
     * Method for starting this activity for new, not existing appointment. If we edit existing
     * appointment use startForEdit method.
     * @param context base Context
     * @param terminEntity appointment instance for additional initialization before activity is started
     */
    public static void start(final Context context, final TerminEntity terminEntity) {
        Intent intent = new Intent(context, ConfirmActivity.class);
        // Only the id is passed for a stored appointment; an unsaved one has a null id, so the
        // whole entity is put into the intent.
        intent.putExtra("TERMIN_ID", terminEntity.getId());
        if (terminEntity.getId() == null) {
            intent.putExtra("TERMIN_ENTITY", terminEntity); // new termin requires additional data
        }
        // With these flags an existing instance of this activity is brought to the front instead
        // of a second one being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    /**
     * Method for starting this activity for not new but existing appointment (to be edited in this screen). If we want
     * to start for new (not existing) appointment then use start method.
     * @param context base Context
     * @param terminEntity appointment instance for additional initialization before activity is started
     */
    public static void startForEdit(final Context context, final TerminEntity terminEntity) {
        Intent intent = new Intent(context, ConfirmActivity.class);
        intent.putExtra("TERMIN_ID", terminEntity.getId());
        if (terminEntity.getId() == null) {
            intent.putExtra("TERMIN_ENTITY", terminEntity); // new termin requires additional data
        }
        // Marks the intent for edit mode; otherwise identical to start.
        intent.putExtra("EDIT_MODE", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    @OnClick(R.id.id_a_fab_confirm)
    public void onTerminConfirmed(View view) {
        saveClientAndTermin(false);
    }

    private void saveClientAndTermin(final boolean reminderClicked) {
        // The three validations run as separate statements so each field shows its own error, even
        // when an earlier one fails.
        boolean isValidName = materialAutoCompleteTextViewUserInput.validate();
        boolean isValidPhoneNumber = materialEditTextMobileInput.validate();
        boolean isValidNote = materialAutoCompleteTextViewNote.validate();
        if (isValidName && isValidPhoneNumber && isValidNote) {
            // Null when both name and phone are empty; the appointment is then saved with no
            // client.
            final ClientEntity clientEntity = getClientEntityWithoutId();

            ClientEntity clientExisting = null;

            // detect existing client in database using only name!
            if (clientEntity != null) {
                // The query result is filtered again for exact, case-sensitive equality of the
                // name, and the first exact match is used.
                List<ClientEntity> existingClients = CouchDbFacade.getInstance().getClientCouchdbByName(clientEntity.getName());
                for (ClientEntity client : existingClients) {
                    if (client.getName().equals(clientEntity.getName())) {
                        clientExisting = client;
                        break;
                    }
                }
            }

            // No existing client with this name: the new client is saved, if there is one, and
            // attached.
            if (clientExisting == null) {
                if (clientEntity != null) {
                    clientEntity.save();
                }
                saveTerminWithAddedClient(clientEntity, reminderClicked);
            } else {
                // same phone number (or none on both): reuse the existing client,
                // otherwise ask whether to overwrite the existing client or create a new one
                if (((CodeUtil.isEmpty(clientEntity.getPhoneMobile())) && (CodeUtil.isEmpty(clientExisting.getPhoneMobile())))
                        || ((!CodeUtil.isEmpty(clientEntity.getPhoneMobile())) && (!CodeUtil.isEmpty(clientExisting.getPhoneMobile())) && (clientExisting.getPhoneMobile().equals(clientEntity.getPhoneMobile())))) {
                    saveTerminWithAddedClient(clientExisting, reminderClicked);
                    // This return skips the analytics event below; the other valid paths still
                    // send it, the dialog path before the user has chosen.
                    return;
                } else {
                    final ClientEntity finalClientExisting = clientExisting;
                    if (CodeUtil.canShowDialog(this)) {
                        new MaterialDialog.Builder(this)
                                .title(R.string.activity_confirm_client_exists_title)
                                .content(R.string.activity_confirm_client_exists_text)
                                .positiveText(R.string.activity_confirm_action_overwrite_client)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        // Overwrite keeps the stored client and only replaces its
                                        // mobile number; the negative button instead saves a
                                        // second client with the same name.
                                        finalClientExisting.setPhoneMobile(clientEntity.getPhoneMobile());
                                        finalClientExisting.save();
                                        saveTerminWithAddedClient(finalClientExisting, reminderClicked);
                                    }
                                })
                                .negativeText(R.string.activity_confirm_action_new_client)
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        clientEntity.save();
                                        saveTerminWithAddedClient(clientEntity, reminderClicked);
                                    }
                                })
                                .show();
                    }
                }
            }
            LogUtil.sendGoogleAnalytics(null, getApplication(),
                    new HitBuilders.EventBuilder().setCategory("Appointment").setAction("Appointment Confirmed").build());
        } else {
            // Shown when any length validator failed.
            if (CodeUtil.canShowDialog(this)) {
                (new MaterialDialog.Builder(ConfirmActivity.this))
                        .content(R.string.activity_service_edit_error)
                        .positiveText(R.string.dialog_button_ok)
                        .show();
            }
        }
    }

    private void saveTerminWithAddedClient(final ClientEntity clientEntity, final boolean reminderClicked) {
        // new note changes only termin entity, not client entity
        if (materialAutoCompleteTextViewNote.getText() != null) {
            // The note is trimmed here, unlike in copyFieldsToTerminEntity, and belongs to the
            // appointment, not to the client.
            terminEntity.setNote(materialAutoCompleteTextViewNote.getText().toString().trim());
        }
        terminEntity.setClient(clientEntity);
        // Any confirmed save sets this status, which later enables copy and delete in the menu and
        // makes the home button leave without saving.
        terminEntity.setStatus("confirmed");
        LogUtil.log(debug, TAG, "Document ID (used in futon for find and debug documents): " + terminEntity.getId());
        if (reminderClicked) {
            saveTerminAndStartReminderActivity();
        } else {
            saveTerminAndFinish();
        }
    }

    /**
     * Every successful path reschedules the appointment's alarm, restarts the appointments list as
     * a new task and finishes this screen; the recurring paths apply the chosen edit scope first.
     * On cancel or error nothing happens and the user stays here.
     */
    private void saveTerminAndFinish() {
        TerminHelper.saveTermin(terminEntity, this, new TerminHelper.TerminSaveListener() {
            @Override
            public void onEditDoneWithNoActionNeeded() {
                ReminderService.rescheduleAlarmForTermin(ConfirmActivity.this, terminEntity);
                AppointmentsActivity.startAsNewTask(ConfirmActivity.this);
                finish();
            }

            @Override
            public void onEditRecurringAsExceptionSelected() {
                RecurringHelper.editRecurringAsException(ConfirmActivity.this, terminEntity);
                ReminderService.rescheduleAlarmForTermin(ConfirmActivity.this, terminEntity);
                AppointmentsActivity.startAsNewTask(ConfirmActivity.this);
                finish();
            }

            @Override
            public void onEditRecurringFollowingSelected() {
                RecurringHelper.editRecurringFollowing(ConfirmActivity.this, terminEntity);
                ReminderService.rescheduleAlarmForTermin(ConfirmActivity.this, terminEntity);
                AppointmentsActivity.startAsNewTask(ConfirmActivity.this);
                finish();
            }

            @Override
            public void onEditRecurringFullSelected() {
                RecurringHelper.editRecurringFull(ConfirmActivity.this, terminEntity);
                ReminderService.rescheduleAlarmForTermin(ConfirmActivity.this, terminEntity);
                AppointmentsActivity.startAsNewTask(ConfirmActivity.this);
                finish();
            }

            @Override
            public void onEditCanceled() {
            }

            @Override
            public void onEditError() {
            }
        });
    }

    /**
     * Setup date and time panel at the top of the screen
     */
    private void setupDateLeftRight() {
        dateLeftRight.setupIfEmpty(terminEntity.getTimeStart(), terminEntity.getTimeEnd(), new DateLeftRight.DateLeftRightListener() {
            @Override
            public void onDateChanged(Date date) {
                // A date change keeps the stored start and end times and moves them to the new
                // day.
                updateTerminTimes(date, terminEntity.getTimeStart(), terminEntity.getTimeEnd());
                // The chosen day, time trimmed, is stored as the panel date in preferences;
                // onBackPressed overwrites it with the appointment's original day.
                SharedPrefsUtil.putLong(ConfirmActivity.this, "key_termin_panel_date", DateUtil.trimTime(terminEntity.getTimeStart()).getTime());
            }

            @Override
            public void onTimeChanged(Date startTime, Date endTime) {
                // A time change keeps the appointment's current day and applies the new start and
                // end times to it.
                Date terminDate = terminEntity.getTimeStart();
                updateTerminTimes(terminDate, startTime, endTime);
                SharedPrefsUtil.putLong(ConfirmActivity.this, "key_termin_panel_date", DateUtil.trimTime(terminEntity.getTimeStart()).getTime());
            }
        });
        // Pushes the entity's times into the panel, which also triggers the overlap check.
        updateDateLeftRightComponentFromTerminEntity();
    }

    private void updateColorsAndMessageForCurrentTermin() {

        Observable<Boolean> observable = Observable.create(new Observable.OnSubscribe<Boolean>() {
            public void call(Subscriber<? super Boolean> subscriber) {
                try {
                    // The overlap check queries CouchDB off the main thread; only the colour of
                    // the time period is changed with the result.
                    subscriber.onNext(CouchDbFacade.getInstance().isTerminOverlaping(terminEntity));
                    subscriber.onCompleted();
                } catch (Exception ex) {
                    LogUtil.reportToDevelopers(ex);
                    subscriber.onError(ex);
                }
            }
        });

        observable
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<Boolean>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Subscriber<Boolean>() {

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d(TAG, "Rx error: " + e.getMessage());
                    }

                    @Override
                    public void onNext(Boolean overlapping) {
                        // Red marks a clash with another appointment, dark gray none.
                        if (overlapping) {
                            LogUtil.log(debug, TAG, "OVERLAPING DETECTED for termin: " + terminEntity.getId());
                            dateLeftRight.setTimePeriodColor(Color.RED);
                        } else {
                            LogUtil.log(debug, TAG, "OVERLAPING NOT DETECTED for termin: " + terminEntity.getId());
                            dateLeftRight.setTimePeriodColor(Color.DKGRAY);
                        }
                    }
                });
    }

    private void updateClientName(String clientName) {
        // Empty names are ignored so a failed lookup cannot clear what the user typed.
        if (!StringUtil.isEmpty(clientName)) {
            LogUtil.log(debug, TAG, "CLIENT NAME UPDATE: " + clientName);
            materialAutoCompleteTextViewUserInput.setText(clientName);
        }
    }

    private void updatePhoneNumber(String phoneNumber) {
        // Empty numbers are ignored. A non-empty one also clears the app-wide incoming number,
        // whichever caller supplied it, so the incoming call is not applied again on the next
        // init.
        if (!StringUtil.isEmpty(phoneNumber)) {
            LogUtil.log(debug, TAG, "PHONE NUMBER UPDATE: " + phoneNumber);
            materialEditTextMobileInput.setText(phoneNumber);
            ((Termin3Application) getApplication()).incomingPhoneNumber = null;
        }
    }

    private void updateNote(String note) {
        if (!StringUtil.isEmpty(note)) {
            LogUtil.log(debug, TAG, "NOTE: " + note);
            materialAutoCompleteTextViewNote.setText(note);
            // The cursor goes to the end so the user can continue typing after the picked note.
            materialAutoCompleteTextViewNote.setSelection(materialAutoCompleteTextViewNote.getText().length());
        }
    }

    private void updateTerminTimes(Date startDate, Date startTime, Date endTime) {
        // The start takes the day of startDate and the time of startTime. The end lands on the
        // next day when its time is earlier than the start time: start 22:00 and end 01:00 put the
        // end one day after the start; equal times stay on the same day.
        terminEntity.setTimeStart(DateUtil.setHoursAndMinutesInDate(startDate, startTime));
        if (DateUtil.getTimeAsFloat(startTime) > DateUtil.getTimeAsFloat(endTime)) {
            terminEntity.setTimeEnd(DateUtil.setHoursAndMinutesInDate(DateUtil.addDays(startDate, 1), endTime));
        } else {
            terminEntity.setTimeEnd(DateUtil.setHoursAndMinutesInDate(startDate, endTime));
        }
        updateDateLeftRightComponentFromTerminEntity();
    }

    private void updateDateLeftRightComponentFromTerminEntity() {
        Date timeStart = terminEntity.getTimeStart();
        Date timeEnd = terminEntity.getTimeEnd();
        // Both the panel date and the time period come from the entity, then the overlap colour is
        // recomputed for the new times.
        dateLeftRight.setDate(DateUtil.trimTime(timeStart), false);
        dateLeftRight.setTimePeriod(timeStart, timeEnd, false);
        updateColorsAndMessageForCurrentTermin();
    }

    /**
     * Builds a client without id from the trimmed inputs; the caller decides whether to save it or
     * swap it for a stored client. Example: empty name with a phone gives a client named with the
     * unknown client text and that phone; both empty gives null.
     */
    private ClientEntity getClientEntityWithoutId() {
        String nameAndSurname = null;
        if (!StringUtil.isEmpty(materialAutoCompleteTextViewUserInput.getText().toString().trim())) {
            LogUtil.log(debug, TAG, "User name and surname: " + materialAutoCompleteTextViewUserInput.getText().toString().trim());
            nameAndSurname = materialAutoCompleteTextViewUserInput.getText().toString().trim();
        }

        String phoneNumber = null;
        if (!StringUtil.isEmpty(materialEditTextMobileInput.getText().toString())) {
            LogUtil.log(debug, TAG, "Phone number: " + materialEditTextMobileInput.getText().toString().trim());
            phoneNumber = materialEditTextMobileInput.getText().toString().trim();
        }

        ClientEntity clientEntity;
        if (CodeUtil.isEmpty(nameAndSurname) && CodeUtil.isEmpty(phoneNumber)) {
            clientEntity = null;
        } else {
            if (CodeUtil.isEmpty(nameAndSurname)) {
                nameAndSurname = getString(R.string.termin_item_unknown_client);
            }
            clientEntity = new ClientEntity(nameAndSurname, phoneNumber);
        }

        return clientEntity;
    }

    public void onEvent(final NewTerminConfirmedEvent event) {
        // Another appointment was confirmed, so this one may now overlap; the check is restarted
        // on the UI thread.
        LogUtil.log(debug, TAG, "EVENT DETECTED: NewTerminConfirmedEvent" + (event.terminEntity.getClient() != null ? event.terminEntity.getClient().getName() : null));
        ConfirmActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                updateColorsAndMessageForCurrentTermin();
            }
        });
    }

    public void onEvent(final PhoneNumberEventConfirm event) {
        LogUtil.log(debug, TAG, "EVENT DETECTED: PhoneNumberEventConfirm");
        // Phone numbers delivered by this event are applied on the UI thread through the same path
        // as the incoming call lookup.
        ConfirmActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                updatePhoneNumber(event.phoneNumber);
            }
        });
    }

    @Override
    protected boolean isDrawerVisible() {
        return false;
    }

    @Override
    protected boolean isHeaderVisible() {
        return true;
    }

    @Override
    protected boolean redirectToHomeIfDbNotInitialized() {
        return true;
    }

    @Override
    protected String getScreenName() {
        return "[3/3] Confirm Appointment";
    }

    /**
     * Each validator accepts an empty field or one with at most the configured number of
     * characters: with a limit of N, N characters pass and N+1 fail. Emptiness itself is handled
     * later in getClientEntityWithoutId.
     */
    private void addValidators() {
        materialAutoCompleteTextViewUserInput.addValidator(new METValidator(getString(R.string.activity_confirm_error_client_name_max_characters, Constants.TERMIN_CLIENT_NAME_MAX_CHARACTERS)) {
            @Override
            public boolean isValid(@NonNull CharSequence text, boolean isEmpty) {
                return isEmpty || text.toString().length() <= Constants.TERMIN_CLIENT_NAME_MAX_CHARACTERS;
            }
        });

        materialEditTextMobileInput.addValidator(new METValidator(getString(R.string.activity_confirm_error_client_phone_number_max_characters, Constants.TERMIN_CLIENT_PHONE_NUMBER_MAX_CHARACTERS)) {
            @Override
            public boolean isValid(@NonNull CharSequence text, boolean isEmpty) {
                return isEmpty || text.toString().length() <= Constants.TERMIN_CLIENT_PHONE_NUMBER_MAX_CHARACTERS;
            }
        });

        materialAutoCompleteTextViewNote.addValidator(new METValidator(getString(R.string.activity_confirm_error_client_note_max_characters, Constants.TERMIN_CLIENT_NOTE_MAX_CHARACTERS)) {
            @Override
            public boolean isValid(@NonNull CharSequence text, boolean isEmpty) {
                return isEmpty || text.toString().length() <= Constants.TERMIN_CLIENT_NOTE_MAX_CHARACTERS;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result with request code 12 that carries a RECURRING_META parcelable is
        // applied; anything else leaves the appointment unchanged.
        if ((requestCode == 12) && (resultCode == RESULT_OK)) {
            if ((data != null) && (data.getExtras() != null) && (data.getExtras().getParcelable("RECURRING_META") != null)) {
                RecurringMetaEntity recurringMetaEntity = data.getExtras().getParcelable("RECURRING_META");

                terminEntity.setFrequency(recurringMetaEntity.getFrequency());
                setRecurringSpinnerFreq(terminEntity.getFrequency());

                // Old dates are captured before copyFrom so a change of the series start or end
                // can be detected afterwards.
                Date oldStartDate = (terminEntity.getRecurringMeta() == null) ? null : terminEntity.getRecurringMeta().getStartDate();
                Date oldEndDate = (terminEntity.getRecurringMeta() == null) ? null : terminEntity.getRecurringMeta().getEndDate();

                // The new values are copied into the existing meta object rather than replacing
                // it, so the entity keeps the same meta reference.
                terminEntity.getRecurringMeta().copyFrom(recurringMetaEntity);

                Date newStartDate = (terminEntity.getRecurringMeta() == null) ? null : terminEntity.getRecurringMeta().getStartDate();
                Date newEndDate = (terminEntity.getRecurringMeta() == null) ? null : terminEntity.getRecurringMeta().getEndDate();

                // The appointment is adjusted only when the series start day changed, or when a
                // new end date is set on a different day than before.
                if (!DateUtil.isSameDay(oldStartDate, newStartDate) || ((newEndDate != null) && (!DateUtil.isSameDay(oldEndDate, newEndDate)))) {
                    Date lastOcurrence = RecurringHelper.findLastOccurrence(terminEntity.getRecurringMeta());
                    // Example: if the series' last occurrence is on a day before the appointment,
                    // the appointment moves to that day; if afterwards it starts before the series
                    // start day, it moves to that start. Each move refreshes the panel and shows a
                    // toast. The second check uses the start already moved by the first.
                    if ((lastOcurrence != null) && DateUtil.isDay1BeforeDay2(lastOcurrence, terminEntity.getTimeStart())) {  // put startDate to last occurrence or before
                        terminEntity.changeStartDateIfNotNull(lastOcurrence);
                        updateDateLeftRightComponentFromTerminEntity();
                        ToastUtil.showLongToast(ConfirmActivity.this, getString(R.string.activity_confirm_start_date_changed), true);
                    }
                    if (DateUtil.isDay1BeforeDay2(terminEntity.getTimeStart(), terminEntity.getRecurringMeta().getStartDate())) { // put startDate to meta.startDate or after
                        terminEntity.changeStartDateIfNotNull(newStartDate);
                        updateDateLeftRightComponentFromTerminEntity();
                        ToastUtil.showLongToast(ConfirmActivity.this, getString(R.string.activity_confirm_start_date_changed), true);
                    }
                }
            }
            LogUtil.log(true, TAG, "Recurring meta object after activity edit: " + terminEntity.getRecurringMeta().getFrequency());
        }
    }

    private void setRecurringSpinnerFreq(String freq) {
        Log.d(TAG, "REC SPINNER SET " + freq);

        // Does nothing until the posted runnable in setupRecurringSpinner has installed the
        // adapter. The right button is shown for every frequency except "once", a null frequency
        // included.
        if (confirmRecurringSpinner.isInitialized()) {
            confirmRecurringSpinner.setDataRecurring(RecurringUtil.getRecurringSpinnerItem(freq));
            confirmRecurringSpinner.showRightLinearLayout(!"once".equals(freq));
        }
    }

    /**
     * Copy the screen input into the appointment and save the "appointment saved" flag in the bundle
     * so that the screen can be restarted properly.
     * @param savedInstanceState bundle object used for saving screen data while restart
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Copying happens before the flag is stored, so text typed into the fields is already in
        // the appointment when the state is saved.
        copyFieldsToTerminEntity();
        savedInstanceState.putBoolean(BUNDLE_TERMIN_SAVED, terminSaved);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * The note is copied untrimmed. An attached client is updated in place, keeping its id; with
     * no attached client, or with both fields empty, the client is replaced by a new id-less one
     * or by null.
     */
    private void copyFieldsToTerminEntity() {
        terminEntity.setNote((materialAutoCompleteTextViewNote.getText() == null)
                ? null
                : materialAutoCompleteTextViewNote.getText().toString());
        if ((terminEntity.getClient() != null) && (getClientEntityWithoutId() != null)) {
            terminEntity.getClient().setName(getClientEntityWithoutId().getName());
            terminEntity.getClient().setPhoneMobile(getClientEntityWithoutId().getPhoneMobile());
        } else {
            terminEntity.setClient(getClientEntityWithoutId());
        }
    }

    /**
     * Restore the "appointment saved" flag from the bundle. If savedInstanceState is null or has no flag then
     * the flag is left unchanged.
     * @param savedInstanceState bundle object used for restoring screen data after restart
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if ((savedInstanceState != null) && (savedInstanceState.get(BUNDLE_TERMIN_SAVED) != null)) {
            terminSaved = savedInstanceState.getBoolean(BUNDLE_TERMIN_SAVED);
        }
    }

    @Override
    public void onBackPressed() {
        // Resets the stored panel date to the day the appointment had before any changes, so the
        // appointments list returns to that day.
        SharedPrefsUtil.putLong(this, "key_termin_panel_date", DateUtil.trimTime(terminEntity.getTimeStartBeforeChanges()).getTime());

        // Only a save made from the reminder path sets terminSaved; then the appointments list is
        // restarted. Edits not yet saved are dropped either way, because finish is called without
        // saving.
        if (terminSaved) {
            AppointmentsActivity.startAsNewTask(ConfirmActivity.this);
        }
        finish();
    }
}
