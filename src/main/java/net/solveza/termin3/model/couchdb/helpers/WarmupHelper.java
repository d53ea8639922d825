/*
 * Runs common database queries early on a background thread and throws the results away. Each
 * public method builds an RxJava Observable around one CouchDbFacade query, runs it on a new
 * thread, and delivers the callbacks on the Android main thread. The methods share no state except
 * the log tag, need no calling order, and return before their query finishes. A failure is
 * reported to the developers inside the observable and logged again by the subscriber, so the
 * caller never sees it.
 */
package net.solveza.termin3.model.couchdb.helpers;

import android.util.Log;

import java.util.LinkedList;

import net.solveza.termin3.model.couchdb.CouchDbFacade;
import net.solveza.termin3.model.couchdb.entities.ClientDeviceEntity;
import net.solveza.termin3.model.couchdb.entities.ServiceEntity;
import net.solveza.termin3.model.couchdb.entities.StaffEntity;
import net.solveza.termin3.model.couchdb.entities.TerminEntity;
import net.solveza.termin3.utils.LogUtil;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Runs common database queries on a background thread ahead of use.
 * Results are discarded.
 */
public class WarmupHelper {

    /**
     * Used only by the onError handlers for their debug log lines.
     */
    private static final String TAG = LogUtil.calculateTag(WarmupHelper.class);
    
    /**
     * Runs the client-device-by-name query with a null name and discards the list.
     */
    public static void warmpupClientsDevice() {

        Observable<LinkedList<ClientDeviceEntity>> observable
                = Observable.create(new Observable.OnSubscribe<LinkedList<ClientDeviceEntity>>() {
            @Override
            public void call(Subscriber<? super LinkedList<ClientDeviceEntity>> subscriber) {

                try {
                    // The whole list is emitted as one item, followed by completion.
                    subscriber.onNext(
                            CouchDbFacade.getInstance().getClientsDeviceByName(null));

                    subscriber.onCompleted();

                } catch (Exception e) {

                    LogUtil.reportToDevelopers(e);
                    // Each failure is reported twice: once here on the worker thread, and once as
                    // a short debug line on the main thread.
                    subscriber.onError(e);
                }
            }
        });
        // Each call starts its own thread through Schedulers.newThread. The returned Subscription
        // is not kept, so a warmup started here cannot be unsubscribed.
        observable.subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<LinkedList<ClientDeviceEntity>>() {

                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        // Logs only the message. The full exception already went to
                        // LogUtil.reportToDevelopers.
                        Log.d(TAG, "Rx error: " + e.getMessage());
                    }

                    // The result is dropped, because the benefit lies in the query having run.
                    @Override
                    public void onNext(LinkedList<ClientDeviceEntity> result) {}
                });
    }

    /**
     * Runs the date-and-client-name search with all four arguments null and throws the result
     * away.
     */
    public static void warmpupSearch() {

        Observable<LinkedList<TerminEntity>> observable
                = Observable.create(new Observable.OnSubscribe<LinkedList<TerminEntity>>() {

            @Override
            public void call(Subscriber<? super LinkedList<TerminEntity>> subscriber) {

                try {
                    subscriber.onNext(
                            CouchDbFacade.getInstance()
                                    .getTerminByDateAndClientName(null, null, null, null));

                    subscriber.onCompleted();

                } catch (Exception e) {

                    LogUtil.reportToDevelopers(e);
                    subscriber.onError(e);
                }
            }
        });
        // Same threading as the other warmups: a fresh worker thread for the query, and
        // main-thread delivery of the empty callbacks.
        observable.subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<LinkedList<TerminEntity>>() {

                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        Log.d(TAG, "Rx error: " + e.getMessage());
                    }

                    @Override
                    public void onNext(LinkedList<TerminEntity> result) {}
                });
    }

    /**
     * Loads all active services in the background and keeps nothing.
     */
    public static void warmpupServicesActiveAll() {

        Observable<LinkedList<ServiceEntity>> observable
                = Observable.create(new Observable.OnSubscribe<LinkedList<ServiceEntity>>() {
            @Override
            public void call(Subscriber<? super LinkedList<ServiceEntity>> subscriber) {

                try {
                    subscriber.onNext(
                            CouchDbFacade.getInstance().getServicesActiveAll());

                    subscriber.onCompleted();

                } catch (Exception e) {

                    LogUtil.reportToDevelopers(e);
                    subscriber.onError(e);
                }
            }
        });
        observable.subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<LinkedList<ServiceEntity>>() {

                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        Log.d(TAG, "Rx error: " + e.getMessage());
                    }

                    @Override
                    public void onNext(LinkedList<ServiceEntity> result) {}
                });
    }

    /**
     * Looks up a service with a null id and throws the result away. Any exception is reported and
     * logged in the same way as the other warmups.
     */
    public static void warmpupServiceById() {

        Observable<ServiceEntity> observable
                = Observable.create(new Observable.OnSubscribe<ServiceEntity>() {

            @Override
            public void call(Subscriber<? super ServiceEntity> subscriber) {

                try {
                    subscriber.onNext(
                            CouchDbFacade.getInstance().getServiceById(null));

                    subscriber.onCompleted();

                } catch (Exception e) {

                    LogUtil.reportToDevelopers(e);
                    subscriber.onError(e);
                }
            }
        });
        observable.subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ServiceEntity>() {

                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        Log.d(TAG, "Rx error: " + e.getMessage());
                    }

                    @Override
                    public void onNext(ServiceEntity result) {}
                });
    }

    /**
     * Loads all staff entries in the background, and the list is discarded.
     */
    public static void warmpupStaffAll() {

        Observable<LinkedList<StaffEntity>> observable
                = Observable.create(new Observable.OnSubscribe<LinkedList<StaffEntity>>() {
            @Override
            public void call(Subscriber<? super LinkedList<StaffEntity>> subscriber) {

                try {
                    subscriber.onNext(
                            CouchDbFacade.getInstance().getStaffAll());

                    subscriber.onCompleted();

                } catch (Exception e) {

                    LogUtil.reportToDevelopers(e);
                    subscriber.onError(e);
                }
            }
        });
        // The subscriber below does nothing with the data; only onError produces any output.
        observable.subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<LinkedList<StaffEntity>>() {

                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        Log.d(TAG, "Rx error: " + e.getMessage());
                    }

                    // Ends the last warmup chain, and no result leaves this method.
                    @Override
                    public void onNext(LinkedList<StaffEntity> result) {}
                });
    }
}
