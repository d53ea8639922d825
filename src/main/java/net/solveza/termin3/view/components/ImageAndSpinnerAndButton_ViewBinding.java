/*
 * Assigns the package-private view fields of an ImageAndSpinnerAndButton by looking up their ids
 * in the inflated view, and clears them again on unbind. Every lookup is required, so a layout
 * lacking any of the five ids fails at binding time with a message naming the field.
 */
package net.solveza.termin3.view.components;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.solveza.termin3.R;

public class ImageAndSpinnerAndButton_ViewBinding<T extends ImageAndSpinnerAndButton> implements Unbinder {
  protected T target;

  @UiThread
  public ImageAndSpinnerAndButton_ViewBinding(T target, View source) {
    this.target = target;

    // findRequiredViewAsType also checks the view's class, so an id bound to the wrong widget type
    // fails here instead of at first use.
    target.imageIcon = Utils.findRequiredViewAsType(source, R.id.id_c_iw_image_spinner_button_icon, "field 'imageIcon'", ImageView.class);
    target.spinner = Utils.findRequiredViewAsType(source, R.id.id_a_sp_image_spinner_button_spinner, "field 'spinner'", Spinner.class);
    target.imageLinearLayout = Utils.findRequiredViewAsType(source, R.id.id_c_ll_image_spinner_button_00_00, "field 'imageLinearLayout'", LinearLayout.class);
    target.imageRightIcon = Utils.findRequiredViewAsType(source, R.id.id_c_iw_image_spinner_button_right_icon, "field 'imageRightIcon'", ImageView.class);
    target.imageRightLinearLayout = Utils.findRequiredViewAsType(source, R.id.id_c_ll_image_spinner_button_00_01, "field 'imageRightLinearLayout'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // Because target is nulled at the end of the first unbind, a second call throws instead of
    // silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.imageIcon = null;
    target.spinner = null;
    target.imageLinearLayout = null;
    target.imageRightIcon = null;
    target.imageRightLinearLayout = null;

    this.target = null;
  }
}
