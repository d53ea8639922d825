/*
 * Shows one client as a list row. The constructor inflates the row layout into this RelativeLayout
 * and binds its views. setData then fills in the name and phone and colors a vertical stripe by
 * the client's origin. setClientViewVerticalLineColor can later override that stripe with a raw
 * color value.
 */
package net.solveza.termin3.view.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import net.solveza.termin3.R;
import net.solveza.termin3.model.couchdb.entities.ClientEntity;

public class ClientItem extends RelativeLayout {

	@BindView(R.id.id_c_tv_client_item_name)
	TextView nameTextView;

	@BindView(R.id.id_c_tv_client_item_phone)
	TextView phoneTextView;

	@BindView(R.id.id_c_v_client_item_type)
	View clientViewVerticalLine;

	public ClientItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflateLayout(context);
	}

	private void inflateLayout(final Context context) {
		final LayoutInflater inflater = LayoutInflater.from(context);
		// Passing this as root attaches the layout's views directly to this item, and the returned
		// root is the tree ButterKnife searches for the bound ids.
		View root = inflater.inflate(R.layout.component_client_item, this);
		ButterKnife.bind(this, root);
	}

	public void setData(ClientEntity clientEntity) {
		nameTextView.setText(clientEntity.getName());
		// A null mobile number shows the placeholder string instead of an empty field.
		phoneTextView.setText(clientEntity.getPhoneMobile() == null ? getResources().getText(R.string.activity_client_no_phone) : clientEntity.getPhoneMobile());

		// Only an origin equal to "device" gets the orange stripe; any other value, null included,
		// gets the darker primary tone.
		if ("device".equals(clientEntity.getOrigin())) {
			clientViewVerticalLine.setBackgroundResource(R.color.orange_deep_opaque_60);
		} else {
			clientViewVerticalLine.setBackgroundResource(R.color.primary_color_darker_opaque_40);
		}
	}

	public void setClientViewVerticalLineColor(int color) {
		// Takes a color value, not a resource id, unlike setData.
		clientViewVerticalLine.setBackgroundColor(color);
	}

}
