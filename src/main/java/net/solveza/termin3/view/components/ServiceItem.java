/*
 * Hosts a single ServiceDentalItem inside an inner LinearLayout and forwards a ServiceEntity to
 * it. setModel stores the entity, inflates and adds the dental holder on the first call only,
 * hides it, and then shows it again filled with the entity's data. So calls must go through
 * setModel, which keeps the add step ahead of updateUI.
 */
package net.solveza.termin3.view.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.BindView;

import net.solveza.termin3.R;
import net.solveza.termin3.model.couchdb.entities.ServiceEntity;

public class ServiceItem extends LinearLayout {
  /**
   * Carries a BindView annotation, but the constructor fills this field itself with findViewById.
   */
  @BindView(R.id.id_c_service_item)
  LinearLayout holder;

  private View dentalServiceHolder;

  private ServiceDentalItem serviceDentalItem;

  private LayoutInflater inflater;

  private ServiceEntity serviceEntity;

  public ServiceItem(Context context, AttributeSet attrs) {
    super(context, attrs);
    inflate(context, R.layout.component_service_item, this);
    // The cast requires the inflated layout to hold a LinearLayout under this id. Otherwise it
    // throws ClassCastException.
    holder = (LinearLayout)findViewById(R.id.id_c_service_item);
  }

  public void setModel(ServiceEntity serviceEntity) {
    this.serviceEntity = serviceEntity;
    addServiceDentalItemView();
    hideAll();
    updateUI();
  }

  private void addServiceDentalItemView() {
    // Inflates only on the first setModel call. Later calls reuse the same view instead of adding
    // another copy each time.
    if (dentalServiceHolder == null) {
      // Passes this as the parent but with attachToRoot false, so layout params are created while
      // attaching stays manual. The view is then added to holder rather than to this.
      dentalServiceHolder = getInflater().inflate(
        R.layout.component_service_dental_item_holder, this, false);
      holder.addView(dentalServiceHolder);
      // Searches this whole view tree, which now includes the holder just added. It relies on that
      // holder layout containing a ServiceDentalItem with this id.
      serviceDentalItem = (ServiceDentalItem)findViewById(R.id.id_c_service_dental_item_holder);
    }
  }

  private void hideAll() {
    // The null check covers a call made before the holder exists. Within setModel, the holder
    // always exists by this point.
    if (dentalServiceHolder != null) {
      dentalServiceHolder.setVisibility(View.GONE);
    }
  }

  private void updateUI() {
    // Depends on addServiceDentalItemView having already run. Without it, dentalServiceHolder and
    // serviceDentalItem would be null.
    dentalServiceHolder.setVisibility(View.VISIBLE);
    serviceDentalItem.setData(serviceEntity);
  }

  private LayoutInflater getInflater() {
    // Created once from this view's context and reused for any later inflation.
    if (inflater == null) {
      inflater = LayoutInflater.from(getContext());
    }
    return inflater;
  }

  public ServiceEntity getServiceEntity() {
    return serviceEntity;
  }
}
