/*
 * Asks the user to rate the app and records the answer on the stored user's info entity.
 * startIfConditionsMet decides from usage counts and stored timestamps whether to open the screen,
 * and records when it was asked. The three buttons then open the store listing, defer, or opt out,
 * each sending an analytics event and finishing the activity. The flags that rateUs and never save
 * are what later make startIfConditionsMet return early.
 */
package net.solveza.termin3.view.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.analytics.HitBuilders;

import net.solveza.termin3.R;
import net.solveza.termin3.model.couchdb.CouchDbFacade;
import net.solveza.termin3.model.couchdb.entities.UserEntity;
import net.solveza.termin3.model.couchdb.entities.UserInfoEntity;
import net.solveza.termin3.utils.CodeUtil;
import net.solveza.termin3.utils.DateUtil;
import net.solveza.termin3.utils.LogUtil;

public class RateActivity extends Termin3Activity {

  private static final String TAG = LogUtil.calculateTag(RateActivity.class);

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setBasicContentView(RateActivity.this, R.layout.activity_rate);
    ButterKnife.bind(this);
  }

  @OnClick(R.id.id_a_b_rate)
  public void rateUs(View view) {
    String appPackageName = "net.solveza.termin3";
    // The market scheme opens the store app directly; if no activity handles it, the catch retries
    // with the web store page.
    Uri uri = Uri.parse("market://details?id=" + appPackageName);
    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
    // NO_HISTORY keeps the store page out of the back stack, and NEW_DOCUMENT with MULTIPLE_TASK
    // opens it in its own task, apart from this app.
    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
    try {
      startActivity(goToMarket);
    } catch (ActivityNotFoundException e) {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
    }

    LogUtil.sendGoogleAnalytics(null, getApplication(), new HitBuilders.EventBuilder()
        .setCategory("Action")
        .setAction("Rate us clicked")
        .build());

    // Marks the review as clicked, so once an asked time is recorded startIfConditionsMet returns
    // early.
    UserEntity userEntity = CouchDbFacade.getInstance().getUser();
    userEntity.getInfo().setReviewClicked(true);
    userEntity.save();

    finish();
  }

  @OnClick(R.id.id_a_b_later)
  public void later(View view) {
    // Later saves nothing, so the next prompt is held back only by the reviewAskedTime stored when
    // the screen was opened.
    LogUtil.sendGoogleAnalytics(null, getApplication(), new HitBuilders.EventBuilder()
        .setCategory("Action")
        .setAction("Rate later")
        .build());

    finish();
  }

  @OnClick(R.id.id_a_b_never)
  public void never(View view) {
    LogUtil.sendGoogleAnalytics(null, getApplication(), new HitBuilders.EventBuilder()
        .setCategory("Action")
        .setAction("Rate never")
        .build());

    // Opting out sets the flag that startIfConditionsMet checks first, so the prompt stops for
    // this user.
    UserEntity userEntity = CouchDbFacade.getInstance().getUser();
    userEntity.getInfo().setReviewAskNever(true);
    userEntity.save();

    finish();
  }

  /*
    Start
  */

  public static void start(Context context) {
    Intent intent = new Intent(context, RateActivity.class);
    intent.putExtra("EDIT_MODE", false);
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    context.startActivity(intent);
  }

  /**
   * Each check returns early on failure. Example: asked on day 1 and checked on day 5, day 1 + 7 =
   * day 8 is not before day 5, so nothing opens.
   */
  public static void startIfConditionsMet(Context context) {
    UserEntity user = CouchDbFacade.getInstance().getUser();
    if (user != null) {
      UserInfoEntity userInfo = user.getInfo();

      if (userInfo.getReviewAskNever()) {
        return;
      }

      if (userInfo.getReviewAskedTime() != null &&
          (!DateUtil.isDay1BeforeDay2(DateUtil.addDays(userInfo.getReviewAskedTime(), 7), DateUtil.now()) ||
          userInfo.getReviewClicked())) {
        return;
      }

      // The user must have created at least 10 termins, 2 clients and 2 services before being
      // asked.
      if (userInfo.getTerminsCreated() < 10 || userInfo.getClientsCreated() < 2 ||
          userInfo.getServicesCreated() < 2 || userInfo.getRecurringCreated() < 0 ||
          userInfo.getRemindersCreated() < 0) {
        return;
      }

      // Both timestamps are needed for the age check below; if either is missing, no prompt is
      // shown.
      if (userInfo.getTimeLastActive() == null || user.getTimeCreate() == null) {
        return;
      }

      // The last activity must fall after the account's creation time plus seven days, as judged
      // by DateUtil.isDay1BeforeDay2.
      if (!DateUtil.isDay1BeforeDay2(DateUtil.addDays(user.getTimeCreate(), 7), userInfo.getTimeLastActive())) {
        return;
      }

      // The asked time is saved only when the screen is actually started, so when a dialog cannot
      // be shown the next check can try again.
      if (CodeUtil.canShowDialog(context)) {
        start(context);
        userInfo.setReviewAskedTime(DateUtil.now());
        user.save();
      }
    }
  }

  @Override
  protected boolean redirectToHomeIfDbNotInitialized() {
    return true;
  }

  @Override
  protected boolean isDrawerVisible() {
    return false;
  }

  @Override
  protected String getScreenName() {
    return "Rate";
  }

  @Override
  protected boolean isHeaderVisible() {
    return false;
  }
}
