/*
 * Inflates a composite layout into itself and binds three of its children to fields: an ImageView,
 * an ExtendedEditText and a LinearLayout. No behaviour is added beyond that binding.
 */
package net.solveza.termin3.view.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import net.solveza.termin3.R;
import net.solveza.termin3.Termin3Application;
import net.solveza.termin3.utils.LogUtil;

/**
 * A composite component laid out as: image, extended edit text, button.
 */
public class ImageAndExtendedEditTextAndButton extends LinearLayout {
  
  private static final String TAG = LogUtil.calculateTag(ImageAndExtendedEditTextAndButton.class);
  
  private static final boolean debug = Termin3Application.isClassInDebugMode(ImageAndExtendedEditTextAndButton.class);
  
  @BindView(R.id.id_c_iw_image_extended_edit_text_button_icon)
  ImageView imageIcon;
  @BindView(R.id.id_a_sp_image_extended_edit_text_button)
  ExtendedEditText extendedEditText;
  @BindView(R.id.id_c_ll_image_extended_edit_text_button_00_00)
  LinearLayout imageLinearLayout;
  
  /**
   * The only constructor takes attrs, so instances come from XML inflation or from a caller that
   * passes attrs. Inflating into this before ButterKnife.bind makes the bound ids present.
   */
  public ImageAndExtendedEditTextAndButton(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    final View view = inflate(context, R.layout.component_image_and_extended_edit_text_and_button, this);
    ButterKnife.bind(this, view);
  }

}
