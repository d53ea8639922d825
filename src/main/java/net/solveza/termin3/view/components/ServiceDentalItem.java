/*
 * Shows one service as a row with a colored shortcut badge, the service name and a duration badge.
 * The constructor inflates the layout into this view and binds the three text fields from it.
 * setData writes the entity's texts into the fields, fills and outlines the shortcut badge in the
 * service color, and gives the duration badge a transparent-white fill with a thinner outline in
 * that color.
 */
package net.solveza.termin3.view.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import net.solveza.termin3.R;
import net.solveza.termin3.model.couchdb.entities.ServiceEntity;

public class ServiceDentalItem extends RelativeLayout {

  @BindView(R.id.id_c_tv_service_dental_item_short_desc)
  TextView serviceNameSchortcut;

  @BindView(R.id.id_c_tv_service_dental_item_service_name)
  TextView serviceName;

  @BindView(R.id.id_c_tv_service_dental_item_time)
  TextView serviceDuration;

  public ServiceDentalItem(Context context, AttributeSet attrs) {
    super(context, attrs);
    // inflate with this as root attaches the layout to this view and returns this view. The bind
    // call therefore searches this view's own children.
    ButterKnife.bind(this,
      inflate(context, R.layout.component_service_dental_item, this));
  }

  public void setData(ServiceEntity serviceEntity) {
    serviceNameSchortcut.setText(serviceEntity.getShortcut());
    serviceName.setText(serviceEntity.getName());
    // Builds a duration label such as "45m" from 45 minutes. getDurationMin must not return null,
    // since toString is called on it.
    serviceDuration.setText(serviceEntity.getDurationMin().toString() + "m");
    // mutate gives this view its own drawable state, so recoloring does not change other views
    // loaded from the same resource. The cast requires the background's current drawable to be a
    // GradientDrawable.
    GradientDrawable gd = (GradientDrawable) serviceNameSchortcut.getBackground().mutate().getCurrent();
    // The service color must be a string Color.parseColor accepts, such as "#RRGGBB". Otherwise it
    // throws IllegalArgumentException.
    gd.setColor(Color.parseColor(serviceEntity.getColor()));
    // Eight values are x/y radius pairs for the four corners, in pixels, so every corner is
    // rounded by 19.
    gd.setCornerRadii(new float[]{19, 19, 19, 19, 19, 19, 19, 19});
    // A 2-pixel outline in the same color as the fill. Dash width and gap of 0 draw a solid line.
    gd.setStroke(2, Color.parseColor(serviceEntity.getColor()), 0, 0);

    // The duration badge is mutated for the same reason as the shortcut badge.
    GradientDrawable gTimeDuration = (GradientDrawable) serviceDuration.getBackground().mutate().getCurrent();
    gTimeDuration.setColor(getResources().getColor(R.color.white_transparent));
    gTimeDuration.setCornerRadii(new float[]{19, 19, 19, 19, 19, 19, 19, 19});
    // A 1-pixel outline, thinner than the shortcut badge's 2, around a transparent-white fill.
    gTimeDuration.setStroke(1, Color.parseColor(serviceEntity.getColor()), 0, 0);
  }
}
