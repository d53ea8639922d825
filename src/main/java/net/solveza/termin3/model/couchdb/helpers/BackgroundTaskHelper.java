/*
 * Recounts on a new background thread the entities of type client, termin, recurring_meta,
 * reminder and service created by the current user, and stores those counts in the user's info
 * record. The user is saved only when the new info differs from a freshly loaded copy. Only after
 * such a save is the user emitted; it is received on the main thread, where the rating check runs.
 * The subscription is bound to the activity and stops when the activity is destroyed.
 */
package net.solveza.termin3.model.couchdb.helpers;

import android.util.Log;

import com.trello.rxlifecycle.ActivityEvent;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import net.solveza.termin3.model.couchdb.CouchDbFacade;
import net.solveza.termin3.model.couchdb.entities.UserEntity;
import net.solveza.termin3.utils.LogUtil;
import net.solveza.termin3.view.activities.RateActivity;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class BackgroundTaskHelper {
    private static final String TAG = LogUtil.calculateTag(BackgroundTaskHelper.class);

    public static void updateUserStatsAsync(final RxAppCompatActivity activity) {
        Observable observable = Observable.create(new Observable.OnSubscribe<UserEntity>() {
            @Override
            public void call(Subscriber<? super UserEntity> subscriber) {
                try {
                    // getUser can return null; then nothing is counted and the stream just
                    // completes.
                    UserEntity userEntity = CouchDbFacade.getInstance().getUser();
                    if (userEntity != null) {
                        // clients
                        userEntity.getInfo().setClientsCreated(CouchDbFacade.getInstance().getEntityByUserCreateAndTypeCount(userEntity, "client"));

                        // termins
                        userEntity.getInfo().setTerminsCreated(CouchDbFacade.getInstance().getEntityByUserCreateAndTypeCount(userEntity, "termin"));

                        // recurring
                        userEntity.getInfo().setRecurringCreated(CouchDbFacade.getInstance().getEntityByUserCreateAndTypeCount(userEntity, "recurring_meta"));

                        // reminders
                        userEntity.getInfo().setRemindersCreated(CouchDbFacade.getInstance().getEntityByUserCreateAndTypeCount(userEntity, "reminder"));

                        // services
                        userEntity.getInfo().setServicesCreated(CouchDbFacade.getInstance().getEntityByUserCreateAndTypeCount(userEntity, "service"));

                        // The user is loaded again to compare against the stored state; if this
                        // returned the same instance as userEntity, the infos would always match
                        // and nothing would be saved.
                        UserEntity userEntityOriginal = CouchDbFacade.getInstance().getUser();
                        if (!userEntity.getInfo().equals(userEntityOriginal.getInfo())) {
                            userEntity.save();
                            // Emitted only after a save, so the rating check runs only when the
                            // counts changed.
                            subscriber.onNext(userEntity);
                        }
                    }
                    subscriber.onCompleted();
                }
                catch (Exception e) {
                    // The failure is reported and then passed on to onError, which below only logs
                    // it.
                    LogUtil.reportToDevelopers(e);
                    subscriber.onError(e);
                }
            }
        });
        // Runs on a fresh thread and is observed on the main thread, since onNext works with the
        // activity; bindUntilEvent(DESTROY) stops delivery once the activity is destroyed.
        observable.subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).compose(activity.<UserEntity>bindUntilEvent(ActivityEvent.DESTROY)).subscribe(new Subscriber<UserEntity>() {
            @Override
            public void onCompleted() {
            }
            @Override
            public void onError(Throwable e) {
                Log.d(TAG, "Rx error: " + e.getMessage());
            }
            @Override
            public void onNext(UserEntity userEntity) {
                RateActivity.startIfConditionsMet(activity);
            }
        });
    }

}
