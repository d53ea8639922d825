/*
 * Shows one staff member's account details for editing and writes the edited values back to
 * CouchDB. onResume loads the staff record named by the "USER_ID" extra, and also keeps the
 * logged-in user record when both belong to the same user id. setup then copies the staff fields
 * into the text fields and attaches the name validator. refreshEditability ties the save menu
 * entry and the enabled state of the fields to the base activity's edit-mode flag. Saving, from
 * the menu or onConfirm, validates the name, writes the staff record and, when held, the user
 * record, then finishes with RESULT_OK.
 */
package net.solveza.termin3.view.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;

import net.solveza.termin3.R;
import net.solveza.termin3.model.couchdb.CouchDbFacade;
import net.solveza.termin3.model.couchdb.entities.StaffEntity;
import net.solveza.termin3.model.couchdb.entities.UserEntity;
import net.solveza.termin3.utils.CodeUtil;
import net.solveza.termin3.utils.LogUtil;
import net.solveza.termin3.view.components.materialedittext.MaterialEditText;
import net.solveza.termin3.view.components.materialedittext.validation.METValidator;

public class AccountEditActivity extends Termin3Activity {
    private static final String TAG = LogUtil.calculateTag(AccountEditActivity.class);

    @BindView(R.id.id_a_et_name)
    MaterialEditText nameEditText;
    @BindView(R.id.id_a_et_position)
    MaterialEditText positionEditText;
    @BindView(R.id.id_a_et_username)
    MaterialEditText usernameEditText;
    @BindView(R.id.id_a_et_email_secondary)
    MaterialEditText emailSecondaryEditText;
    @BindView(R.id.id_a_et_phone)
    MaterialEditText phoneEditText;

    /**
     * Stays null until onResume finds intent extras, and doubles as the marker that the one-time
     * prefill has already happened.
     */
    private StaffEntity staffEntity;
    /**
     * Set only when the loaded staff record belongs to the logged-in user, so a save also updates
     * that user's own record; otherwise it stays null and only the staff record is written.
     */
    private UserEntity userEntity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialization
        setBasicContentView(this, R.layout.activity_account_edit);
        // Binding must follow the layout call, because the generated binder looks up each field's
        // view by id and throws when a required view is missing.
        ButterKnife.bind(this);
        // Title
        getToolbarTermin3().setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        // The toolbar arrow takes the same path as the back key, which finishes without saving
        // anything.
        getToolbarTermin3().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The fields are prefilled on the first show only; a later resume keeps what the user
        // typed.
        if (staffEntity != null) {
            return;
        }

        // Without extras nothing is loaded and edit mode is not set here, so setup finds
        // staffEntity null and leaves the fields empty.
        if (getIntent().getExtras() != null) {
            // View/Edit individual
            String userId = getIntent().getExtras().getString("USER_ID");
            // Loaded from CouchDB on the first show. A null "USER_ID" or an id with no staff
            // record leads straight to the getIdUser() call below.
            staffEntity = CouchDbFacade.getInstance().getStaffByIdUser(userId);
            UserEntity loggedInUser = CouchDbFacade.getInstance().getUser();
            // Ids are compared rather than objects; for example, a staff record whose idUser
            // equals the logged-in user's id means the user is editing their own account.
            if (staffEntity.getIdUser().equals(loggedInUser.getId())) {
                // Current logged user
                userEntity = loggedInUser;
            }
            // Edit mode is switched on before refreshEditability runs, so the save entry is shown
            // and the fields are enabled in the same pass.
            setEditMode(true);
            refreshEditability();
        }

        setup();
    }

    @Override
    public void onBackPressed() {
        // Finishes without setting a result, so unless onConfirm already set RESULT_OK the caller
        // receives the default RESULT_CANCELED.
        finish();
    }

    private void setup() {
        if (staffEntity != null) {
            // Prefill
            nameEditText.setText(staffEntity.getName());
            usernameEditText.setText(staffEntity.getUsername());
            emailSecondaryEditText.setText(staffEntity.getEmailSecondary());
            positionEditText.setText(staffEntity.getPosition());
            phoneEditText.setText(staffEntity.getPhone());

            // Runs once, on the first show, so the name field holds one validator.
            addValidators();
        }
    }

    /**
     * The validator fails only when the field reports itself empty; it runs when onConfirm calls
     * nameEditText.validate().
     */
    private void addValidators() {
        // Add validators for edit texts
        nameEditText.addValidator(new METValidator(getString(R.string.activity_account_edit_error_name)) {
            @Override
            public boolean isValid(@NonNull CharSequence text, boolean isEmpty) {
                return !isEmpty;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Reapplies the save-entry visibility and the field states each time the menu is built,
        // not only after loading.
        refreshEditability();

        return true;
    }

    private void refreshEditability() {
        if (isEditMode()) {
            showMenuOption(R.id.id_menu_action_save);
        } else {
            hideMenuOption(R.id.id_menu_action_save);
        }

        // Username is never editable
        boolean fieldsEditable = isEditMode();
        usernameEditText.setEnabled(false);
        nameEditText.setEnabled(fieldsEditable);
        phoneEditText.setEnabled(fieldsEditable);
        emailSecondaryEditText.setEnabled(fieldsEditable);
        positionEditText.setEnabled(fieldsEditable);

        // Hidden in both modes, yet setup fills it and onConfirm still writes its text back to
        // both records.
        emailSecondaryEditText.setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (item.getItemId() == R.id.id_menu_action_save) {
            // The save entry takes the same path as a direct onConfirm call; null is passed
            // because no view is involved.
            onConfirm(null);
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    public void onConfirm(View v) {
        // Outside edit mode the method only shows an informational dialog and saves nothing.
        if (!isEditMode()) {
            if (CodeUtil.canShowDialog(this)) {
                new MaterialDialog.Builder(this)
                        .content(R.string.activity_account_edit_error_edit_mode)
                        .positiveText(R.string.dialog_button_ok)
                        .show();
            }
        } else {
            // Only the name is checked; position, phone and secondary email are stored exactly as
            // typed, even when they are empty.
            boolean isValid = nameEditText.validate();

            if (isValid) {
                // Update couchdb
                staffEntity.setName(nameEditText.getText().toString());
                staffEntity.setPosition(positionEditText.getText().toString());
                staffEntity.setPhone(phoneEditText.getText().toString());
                staffEntity.setEmailSecondary(emailSecondaryEditText.getText().toString());
                // The staff record is written first; the user record then receives the same four
                // values, so the two stay in step when someone edits their own account.
                staffEntity.save();

                if (userEntity != null) {
                    userEntity.setName(nameEditText.getText().toString());
                    userEntity.setPosition(positionEditText.getText().toString());
                    userEntity.setPhone(phoneEditText.getText().toString());
                    userEntity.setEmailSecondary(emailSecondaryEditText.getText().toString());
                    userEntity.save();
                }

                // Return to previous activity
                Intent returnIntent = new Intent();
                // The result carries no data, only RESULT_OK for request code 11 from start.
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            } else {
                if (CodeUtil.canShowDialog(this)) {
                    new MaterialDialog.Builder(this)
                            .content(R.string.activity_service_edit_error)
                            .positiveText(R.string.dialog_button_ok)
                            .show();
                }
            }
        }
    }

    /**
     * ================== Static Methods =======================
     */

    public static void start(Activity activity, String userId) {
        Intent intent = new Intent(activity, AccountEditActivity.class);
        // This key must match the one onResume reads; a null userId is passed through unchanged.
        intent.putExtra("USER_ID", userId);
        // SINGLE_TOP together with REORDER_TO_FRONT brings an existing instance forward instead of
        // creating a new one. Its onResume keeps the fields as they are, and getIntent() keeps
        // returning the original intent unless it is replaced.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // The activity is started for a result, so the caller learns about a successful save
        // through onActivityResult.
        activity.startActivityForResult(intent, 11);
    }


    /**
     * ================== Termin3Activity overriding =======================
     */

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
        return "Account Edit";
    }

    @Override
    protected boolean isHeaderVisible() {
        return true;
    }
}
