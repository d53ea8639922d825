/*
 * Shows one TerminEntity in search results by hosting a single SmartSearchTerminItem inside an
 * inner LinearLayout. setModel stores the entity, inflates and adds the termin holder on the first
 * call only, hides it, then makes it visible and passes the entity to the hosted item.
 */
package net.solveza.termin3.view.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.BindView;

import net.solveza.termin3.R;
import net.solveza.termin3.model.couchdb.entities.TerminEntity;

public class SmartSearchItem extends LinearLayout {
  @BindView(R.id.id_c_smart_search_item)
  LinearLayout holder;

  private View smartSearchTerminHolder;
  private SmartSearchTerminItem smartSearchTerminItem;

  private LayoutInflater inflater;

  private TerminEntity terminEntity;

  public SmartSearchItem(Context context, AttributeSet attrs) {
    super(context, attrs);
    inflate(context, R.layout.component_smart_search_item, this);
    // The layout must provide a LinearLayout under this id, or the cast throws.
    holder = (LinearLayout)findViewById(R.id.id_c_smart_search_item);
  }

  public void setModel(TerminEntity terminEntity) {
    this.terminEntity = terminEntity;
    addTerminItemView();
    hideAll();
    updateUI();
  }

  private void addTerminItemView() {
    // Only the first setModel call inflates and adds the holder. Later calls keep one child and
    // only refresh its data.
    if (smartSearchTerminHolder == null) {
      // The holder is inflated with this as parent for its layout params but not attached here. It
      // is added to holder on the next line.
      smartSearchTerminHolder = getInflater().inflate(R.layout.component_smart_search_termin_item_holder, this, false);
      holder.addView(smartSearchTerminHolder);
      // The lookup runs over this whole tree, so it finds the SmartSearchTerminItem inside the
      // holder just added.
      smartSearchTerminItem = (SmartSearchTerminItem)findViewById(R.id.id_c_smart_search_temin_item_holder);
    }
  }

  private void hideAll() {
    if (smartSearchTerminHolder != null) {
      smartSearchTerminHolder.setVisibility(View.GONE);
    }
  }

  private void updateUI() {
    // Assumes addTerminItemView ran first. Otherwise the holder and item fields are still null.
    smartSearchTerminHolder.setVisibility(View.VISIBLE);
    smartSearchTerminItem.setData(terminEntity);
  }

  private LayoutInflater getInflater() {
    // Created on first use and cached for later calls.
    if (inflater == null) {
      inflater = LayoutInflater.from(getContext());
    }
    return inflater;
  }
}
