/*
 * Intro screen with swipeable intro pages, a page indicator, login and registration buttons, and a
 * language picker. onCreate applies the language code stored under pref_active_user_language, or
 * "en" when none is stored, before the layout is inflated, so the views load with that language's
 * strings. Choosing a language in the picker stores its code and calls refreshActivity. When the
 * stored code differs from the current locale, refreshActivity applies the code and restarts this
 * activity. setLocale both saves the code and updates the resource configuration, keeping the
 * preference and the resources in step.
 */
package net.solveza.termin3.view.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.fenvitix.aoiplibrary.AndroidObjectItemPicker;
import com.google.android.gms.analytics.HitBuilders;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.solveza.termin3.R;
import net.solveza.termin3.Termin3Application;
import net.solveza.termin3.utils.LanguageUtil;
import net.solveza.termin3.utils.LogUtil;
import net.solveza.termin3.utils.SharedPrefsUtil;
import net.solveza.termin3.view.adapters.ViewPagerAdapterTermin3Intro;

public class IntroActivity extends Termin3Activity {

    private static final String TAG = LogUtil.calculateTag(IntroActivity.class);

    /**
     * Passed to LogUtil.log so this class's log lines depend on its debug setting in
     * Termin3Application.
     */
    private static final boolean debug = Termin3Application.isClassInDebugMode(IntroActivity.class);

    @BindView(R.id.picker_ui_view)
    AndroidObjectItemPicker mAndroidObjectItemPicker;

    @BindView(R.id.id_a_vp_pager)
    ViewPager pager;

    @BindView(R.id.id_a_vpi_indicator)
    CirclePageIndicator circleIndicator;

    @BindView(R.id.id_a_b_intro_login)
    Button logIn;

    @BindView(R.id.id_a_b_intro_register)
    Button register;

    @BindView(R.id.id_a_i_background)
    ImageView introBackground;

    /**
     * The locale currently applied to the resources. refreshActivity compares it with the stored
     * code to decide whether a restart is needed.
     */
    private Locale mLocale;

    /**
     * List of options to choose when the user opens the items picker UI view
     */
    private List<String> options;

    /**
     * Last position picked in the language picker; -1 until the first pick.
     */
    private int currentPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Starts as the system locale and is replaced by setLocale whenever a stored or default
        // code is applied.
        mLocale = getResources().getConfiguration().locale;

        LogUtil.log(debug, TAG, "User current locale language: " + mLocale.getDisplayLanguage());

        // A null default separates "never chosen" from a stored choice; the later reads use "en"
        // only as a fallback.
        if (SharedPrefsUtil.getString(this, "pref_active_user_language", null) != null) {

            LogUtil.log(debug, TAG, "onCreate: Shared preference active user language: " +
                    SharedPrefsUtil.getString(this, "pref_active_user_language", "en"));

            LogUtil.log(debug, TAG, "onCreate: mLocale active user language: " +
                    mLocale.getLanguage());

            // The configuration is changed only when the stored code differs from the current
            // language, so opening the screen again with a matching locale skips the update.
            if (!SharedPrefsUtil.getString(this, "pref_active_user_language", "en").
                    equals(mLocale.getLanguage())) {
                setLocale(SharedPrefsUtil.getString(this, "pref_active_user_language", "en"));
            }
        } else {
            // With no stored choice, English is applied and, through setLocale, saved, so later
            // launches take the stored-preference branch.
            setLocale("en");
        }

        // The layout is inflated only after the locale is set, so its strings resolve in the
        // chosen language.
        setContentView(R.layout.activity_intro);
        ButterKnife.bind(this);

        pager.setAdapter(new ViewPagerAdapterTermin3Intro(getSupportFragmentManager()));
        // The indicator is attached after the pager has its adapter, so it follows the intro
        // pages.
        circleIndicator.setViewPager(pager);
        circleIndicator.setAlpha(0.8f);

        makeLanguagePicker();
    }

    public static void start(Context context) {
        final Intent intent = new Intent(context, IntroActivity.class);
        // NEW_TASK with CLEAR_TASK makes the intro the only activity in a fresh task; CLEAR_TOP
        // has no further effect once the task is cleared.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @OnClick(R.id.id_a_b_intro_login)
    public void gotoLoginActivity(View view) {
        LoginActivity.start(this);
        LogUtil.sendGoogleAnalytics(null, getApplication(), new HitBuilders.EventBuilder()
                .setCategory("Intro")
                .setAction("Goto Login")
                .build());
    }

    @OnClick(R.id.id_a_b_intro_register)
    public void gotoRegistrationActivity(View view) {
        RegistrationActivity.start(this);
        LogUtil.sendGoogleAnalytics(null, getApplication(),
                new HitBuilders.EventBuilder().setCategory("Intro")
                        .setAction("Goto Registration").build());
    }

    @OnClick(R.id.id_a_b_intro_language)
    public void showLanguagePicker(View view) {
        // Only reveals the picker; auto-dismiss hides it again after a pick.
        mAndroidObjectItemPicker.setVisibility(View.VISIBLE);
    }

    @Override
    protected boolean isHeaderVisible() {
        return false;
    }

    @Override
    protected boolean isDrawerVisible() {
        return false;
    }

    @Override
    protected String getScreenName() {
        return "Intro";
    }

    @Override
    protected boolean redirectToHomeIfDbNotInitialized() {
        return false;
    }

    /**
     * Builds the language picker hidden, fills it from countries_array, centers it on the stored
     * language and stores the chosen code on each click.
     */
    private void makeLanguagePicker() {

        //Just an initial visibility gone to not show at startup
        mAndroidObjectItemPicker.setVisibility(View.GONE);

        /**
         * The options come from the string resource array countries_array
         */
        options = Arrays.asList(getResources().getStringArray(R.array.countries_array));

        /**
         * Fill the picker UI view with the options.
         */
        mAndroidObjectItemPicker.setItems(this, options);

        // Items must be clickable for the pick listener below to fire.
        mAndroidObjectItemPicker.setItemsClickables(true);

        /**
         * On finish picking automatically dismiss the Picker
         */
        mAndroidObjectItemPicker.setAutoDismiss(true);

        /**
         * Set the initial position from the stored language preference.
         */
        mAndroidObjectItemPicker.setItemInCenter(getPositionForLocale(
                SharedPrefsUtil.getString(this, "pref_active_user_language",
                "en")));

        mAndroidObjectItemPicker.setOnClickItemPickerUIListener(
                new AndroidObjectItemPicker.AndroidObjectItemPickerListener() {

            @Override
            public void onItemClickAndroidObjectItemPicker(int which, int position,
                                                           String valueResult) {

                // Click positions map 0 to "en", 1 to "sr", and any other to "en". For example,
                // picking 1 while English is active stores "sr"; refreshActivity then sees "sr"
                // differs from "en", applies it and restarts. Picking 0 while English is active
                // stores "en" again, and refreshActivity does nothing.
                currentPosition = position;
                switch (position) {
                    case 0:
                        SharedPrefsUtil.putString(IntroActivity.this, "pref_active_user_language",
                                "en");
                        refreshActivity();
                        break;
                    case 1:
                        SharedPrefsUtil.putString(IntroActivity.this, "pref_active_user_language",
                                "sr");
                        refreshActivity();
                        break;
                    default:
                        //FIXME Add additional languages or make fallback for another localizations
                        SharedPrefsUtil.putString(IntroActivity.this, "pref_active_user_language",
                                "en");
                        refreshActivity();
                        break;
                }
            }
        });
    }

    /**
     * Saves the code first, then rewrites the configuration of this activity's Resources. Views
     * already inflated keep their old text, which is why refreshActivity restarts the activity
     * after calling this.
     */
    public void setLocale(String lang) {

        SharedPrefsUtil.putString(IntroActivity.this, "pref_active_user_language", lang);

        // LanguageUtil turns the code into the Locale that is written into the configuration and
        // kept in mLocale.
        mLocale = LanguageUtil.getLocaleFromString(lang);
        Resources res = getResources();

        DisplayMetrics dm = res.getDisplayMetrics();

        Configuration conf = res.getConfiguration();
        conf.locale = mLocale;

        res.updateConfiguration(conf, dm);
    }

    /**
     * Any code other than "en" or "sr" falls back to position 2, the same as "en".
     */
    private int getPositionForLocale(String locale) {

        int position;

        switch (locale) {

            case "en":
                position = 2;
                break;
            case "sr":
                position = 3;
                break;
            default:
                position = 2;
                break;
        }

        return position;
    }

    /**
     * Restarts only when the stored code differs from mLocale's language; otherwise the screen
     * stays as it is.
     */
    public void refreshActivity() {

        if (!SharedPrefsUtil.getString(this, "pref_active_user_language",
                "en").equals(mLocale.getLanguage())) {

            setLocale(SharedPrefsUtil.getString(this, "pref_active_user_language",
                    "en"));

            // A new instance is started and this one finished, so onCreate runs again and inflates
            // the layout under the new configuration.
            Intent refresh = new Intent(this, IntroActivity.class);
            startActivity(refresh);
            finish();
        }
    }
}
