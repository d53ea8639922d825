/*
 * Shows a staff member's name and position. The constructor inflates the layout into this view and
 * binds the two text fields, and setData copies the entity's values into them.
 */
package net.solveza.termin3.view.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import net.solveza.termin3.R;
import net.solveza.termin3.model.couchdb.entities.StaffEntity;

public class StaffItem extends RelativeLayout {

  @BindView(R.id.id_c_tv_staff_item_name)
  TextView nameTextView;

  @BindView(R.id.id_c_tv_staff_item_position)
  TextView positionTextView;

  public StaffItem(Context context, AttributeSet attrs) {
    super(context, attrs);
    ButterKnife.bind(this,
      inflate(context, R.layout.component_staff_item, this));
  }

  public void setData(StaffEntity staffEntity) {
    // staffEntity must not be null. Its values are shown as returned, with no placeholder text.
    nameTextView.setText(staffEntity.getName());
    positionTextView.setText(staffEntity.getPosition());
  }
}
