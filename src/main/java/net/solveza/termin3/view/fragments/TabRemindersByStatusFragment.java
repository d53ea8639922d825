package net.solveza.termin3.view.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import java.util.LinkedList;
import java.util.List;

import net.solveza.termin3.R;
import net.solveza.termin3.Termin3Application;
import net.solveza.termin3.model.couchdb.CouchDbFacade;
import net.solveza.termin3.model.couchdb.entities.ReminderEntity;
import net.solveza.termin3.utils.DividerItemDecoration;
import net.solveza.termin3.utils.LogUtil;
import net.solveza.termin3.utils.ProgressUtil;
import net.solveza.termin3.view.activities.ReminderActivity;
import net.solveza.termin3.view.adapters.ReminderAdapter;
import net.solveza.termin3.view.custom.RecyclerItemTouchListener;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class TabRemindersByStatusFragment extends Fragment {
  private static final String TAG = LogUtil.calculateTag(TabRemindersByStatusFragment.class);
  private static final boolean debug = Termin3Application.isClassInDebugMode(TabRemindersByStatusFragment.class);

  private Unbinder unbinder;
  private Subscription subscription;
  private ReminderAdapter mAdapter;
  private RecyclerView.LayoutManager mLayoutManager;
  private String mReminderStatus;
  private int page;
  private String title;

  @BindView(R.id.id_f_tab_rv_reminders_by_status_recyclerView)
  RecyclerView recyclerView;

  // newInstance constructor for creating fragment with arguments
  public static TabRemindersByStatusFragment newInstance(int page, String title, String reminderStatus) {
    TabRemindersByStatusFragment fragment = new TabRemindersByStatusFragment();
    Bundle args = new Bundle();
    args.putInt("someInt", page);
    args.putString("someTitle", title);
    args.putString("reminderStatus", reminderStatus);
    fragment.setArguments(args);
    return fragment;
  }

  // Store instance variables based on arguments passed
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    title = getArguments().getString("someTitle");
    mReminderStatus = getArguments().getString("reminderStatus");
    // The getPage fallback applies only when the "someInt" key is absent. newInstance always
    // stores it, so the fallback is used only for arguments built some other way.
    page = getArguments().getInt("someInt", getPage(mReminderStatus));
  }

  // Inflate the view for the fragment based on layout XML
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_tab_reminders_by_status, container, false);
    unbinder = ButterKnife.bind(this, rootView);
    recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
    recyclerView.setHasFixedSize(true);
    // use a linear layout manager
    mLayoutManager = new LinearLayoutManager(getActivity());
    recyclerView.setLayoutManager(mLayoutManager);

    // The view is tagged with the page index derived in onCreate.
    rootView.setTag(page);
    return rootView;
  }

  public static int getPage(String reminderStatus){
    int page = 0;
    // A switch on a null String throws NullPointerException. Any status not listed here, such as
    // "scheduled", maps to page 0.
    switch (reminderStatus){
      case "sent":
        page = 1;
        break;
      case "failed":
        page = 2;
        break;
      case "canceled":
        page = 3;
        break;
    }

    return page;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // The bindings made in onCreateView are released here, so the recyclerView field must not be
    // used between onDestroyView and the next onCreateView.
    unbinder.unbind();
    // A new view gets its adapter and touch listener anew from its first load
    mAdapter = null;
  }

  @Override
  public void onStart() {
    super.onStart();
    setup();
  }

  @Override
  public void onStop() {
    super.onStop();
    // A load still running is dropped before the view can be unbound, and its progress hidden
    // here, as it won't end itself; onStart loads again.
    if (!subscription.isUnsubscribed()) {
      subscription.unsubscribe();
      ProgressUtil.hideProgressCentral(getActivity());
    }
  }

  private void setup() {
    // The spinner shown here is hidden in either onCompleted or onError, whichever ends the
    // stream, or in onStop if that drops it.
    ProgressUtil.showProgressCentral(getActivity());
    Observable<List<ReminderEntity>> observable = Observable.create(new Observable.OnSubscribe<List<ReminderEntity>>() {
      @Override
      public void call(Subscriber<? super List<ReminderEntity>> subscriber) {
        try {

          // The third argument is true for every status except "scheduled", including a null
          // status.
          LinkedList<ReminderEntity> reminders = CouchDbFacade.getInstance().getReminderByStatus(mReminderStatus, null, !"scheduled".equals(mReminderStatus));

          subscriber.onNext(reminders);
          subscriber.onCompleted();
        } catch (Exception e) {
          LogUtil.reportToDevelopers(e);
          subscriber.onError(e);
        }
      }
    });
    // Each onStart starts a new query on a fresh thread, and onStop drops it. Results come back on
    // the main thread, so the adapter and RecyclerView are only touched there.
    subscription = observable.subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<List<ReminderEntity>>() {
      @Override
      public void onCompleted() {
        // called only once if no exception handled
        ProgressUtil.hideProgressCentral(getActivity());
      }

      @Override
      public void onError(Throwable e) {
        Log.d(TAG, "Rx error: " + e.getMessage());
        // A failed reload clears a list that is already shown. A failed first load leaves the
        // RecyclerView without an adapter.
        if (mAdapter != null) {
          mAdapter = new ReminderAdapter(getActivity(), new LinkedList<ReminderEntity>());
          recyclerView.swapAdapter(mAdapter, true);
        }
        ProgressUtil.hideProgressCentral(getActivity());
      }

      @Override
      public void onNext(List<ReminderEntity> reminders) {
        // Only a view's first delivery sets the adapter and registers the touch listener. Later
        // reloads swap adapters, so the listener is added once per view rather than once per load.
        if (mAdapter != null) {
          mAdapter = new ReminderAdapter(getActivity(), reminders);
          recyclerView.swapAdapter(mAdapter, true);
        } else {
          mAdapter = new ReminderAdapter(getActivity(), reminders);
          recyclerView.setAdapter(mAdapter);
          recyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(getActivity(), recyclerView, new RecyclerItemTouchListener.OnItemClickListener() {
            @Override
            public void OnItemClick(View view, int position) {
              // mAdapter is read at click time, so after a swap the click resolves against the
              // newest list.
              startReminderActivity(mAdapter.getItemAt(position));
            }

            @Override
            public void OnItemLongClick(View view, int position) {

            }
          }));
        }
      }
    });
  }

  private void startReminderActivity(ReminderEntity reminderEntity){
    // The reminder's own termin entity is passed alongside it, together with the "SCREEN_REMINDER"
    // source label.
    ReminderActivity.start(getContext(), reminderEntity, reminderEntity.getTerminEntity(), "SCREEN_REMINDER");
  }

  public ReminderAdapter getmAdapter() {
    return mAdapter;
  }
}
