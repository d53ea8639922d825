/*
 * Assigns the image, edit text and linear layout of an ImageAndExtendedEditTextAndButton from
 * source to the target's fields, and throws if an id is missing or a view has the wrong type.
 * unbind nulls the three fields and the target, and throws if it is called again.
 */
package net.solveza.termin3.view.components;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.solveza.termin3.R;

public class ImageAndExtendedEditTextAndButton_ViewBinding<T extends ImageAndExtendedEditTextAndButton> implements Unbinder {
  protected T target;

  @UiThread
  public ImageAndExtendedEditTextAndButton_ViewBinding(T target, View source) {
    this.target = target;

    target.imageIcon = Utils.findRequiredViewAsType(source, R.id.id_c_iw_image_extended_edit_text_button_icon, "field 'imageIcon'", ImageView.class);
    target.extendedEditText = Utils.findRequiredViewAsType(source, R.id.id_a_sp_image_extended_edit_text_button, "field 'extendedEditText'", ExtendedEditText.class);
    target.imageLinearLayout = Utils.findRequiredViewAsType(source, R.id.id_c_ll_image_extended_edit_text_button_00_00, "field 'imageLinearLayout'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A null target means unbind already ran, so a second call throws instead of silently doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.imageIcon = null;
    target.extendedEditText = null;
    target.imageLinearLayout = null;

    this.target = null;
  }
}
