/*
 * Edits the name and mobile phone of one stored client, or deletes it, and returns RESULT_OK to
 * the caller after either action. start launches it with the client id as an extra. The first
 * onResume loads that client and fills the fields, and the save and delete menu items lead to save
 * and onDelete. Saving needs a non-empty name and a loaded client. When no client was found, both
 * actions do nothing, and back finishes without setting a result.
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

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import net.solveza.termin3.R;
import net.solveza.termin3.model.couchdb.CouchDbFacade;
import net.solveza.termin3.model.couchdb.entities.ClientEntity;
import net.solveza.termin3.utils.CodeUtil;
import net.solveza.termin3.utils.LogUtil;
import net.solveza.termin3.view.components.materialedittext.MaterialEditText;
import net.solveza.termin3.view.components.materialedittext.validation.METValidator;

public class ClientEditActivity extends Termin3Activity {
    private static final String TAG = LogUtil.calculateTag(ClientEditActivity.class);

    @BindView(R.id.id_a_client_name)
    MaterialEditText nameEditText;
    @BindView(R.id.id_a_client_phone)
    MaterialEditText phoneEditText;

    /**
     * Null until setupFields finds the client by id; onResume uses that null to decide whether to
     * load.
     */
    private ClientEntity clientEntity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBasicContentView(this, R.layout.activity_client_edit);
        ButterKnife.bind(this);

        getToolbarTermin3().setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        getToolbarTermin3().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reads the client on the first show only, so a later resume keeps the typed changes.
        if (clientEntity == null) {
            setupFields();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private void setupFields() {
        // Without extras clientEntity stays null, so the fields stay empty.
        if (getIntent().getExtras() != null) {
            String clientId = getIntent().getExtras().getString("CLIENT_ID");
            // The client is read from the database on the main thread, during onResume.
            clientEntity = CouchDbFacade.getInstance().getClientById(clientId);
        }

        if(clientEntity != null){
            nameEditText.setText(clientEntity.getName());
            phoneEditText.setText(clientEntity.getPhoneMobile());
        }

        // Runs until a client is loaded, so the name validator is added once for a loaded client.
        addValidators();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        hideDefaultMenuOptions();
        showMenuOption(R.id.id_menu_action_save);
        showMenuOption(R.id.id_menu_action_delete);

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();

        if (id == R.id.id_menu_action_save) {
            // The View parameter exists for click handlers and is not read, so menu items pass
            // null.
            save(null);
        }else if (id == R.id.id_menu_action_delete){
            onDelete(null);
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void addValidators(){
        nameEditText.addValidator(new METValidator(getString(R.string.activity_client_edit_error_name)) {
            @Override
            public boolean isValid(@NonNull CharSequence text, boolean isEmpty) {
                return !isEmpty;
            }
        });
    }

    private boolean validate(){
        return nameEditText.validate();
    }

    public void save(View view) {
        String nameF = nameEditText.getText().toString();
        String phoneF = phoneEditText.getText().toString();

        // With an empty name, validate returns false, and the activity stays open with nothing
        // saved.
        if(validate() && clientEntity != null){
            clientEntity.setName(nameF);
            clientEntity.setPhoneMobile(phoneF);
            clientEntity.save();

            Intent returnIntent = new Intent();
            // The result carries no data; the caller learns only that a change or deletion
            // happened.
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }
    }

    public void onDelete(View view) {
        // The confirmation dialog is built only when CodeUtil.canShowDialog allows it; otherwise
        // the tap has no effect.
        if(CodeUtil.canShowDialog(this)){
            new MaterialDialog.Builder(this)
                    .content(R.string.activity_client_edit_delete_confirm)
                    .positiveText(R.string.dialog_button_yes)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // As in save, with no loaded client nothing happens.
                            if (clientEntity != null) {
                                clientEntity.delete();
                                Intent returnIntent = new Intent();
                                setResult(Activity.RESULT_OK, returnIntent);
                                finish();
                            }
                        }
                    })
                    .negativeText(R.string.dialog_button_no)
                    .show();
        }

    }

    /**
     * The flags let an already running instance be brought to the front instead of a second one
     * being created. The result comes back with request code 0.
     */
    public static void start(Activity activity, String clientId){
        Intent intent = new Intent(activity, ClientEditActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        intent.putExtra("CLIENT_ID", clientId);
        activity.startActivityForResult(intent, 0);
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
        return "Client Edit";
    }

    @Override
    protected boolean isHeaderVisible() {
        return true;
    }

}
