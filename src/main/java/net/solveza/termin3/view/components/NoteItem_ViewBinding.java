/*
 * Binds the text view and the marker line of a NoteItem by id; the line is looked up as a plain
 * View, so any view type works there. Unbinding nulls both fields and the target, and a second
 * unbind throws IllegalStateException.
 */
package net.solveza.termin3.view.components;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.solveza.termin3.R;

public class NoteItem_ViewBinding<T extends NoteItem> implements Unbinder {
  protected T target;

  @UiThread
  public NoteItem_ViewBinding(T target, View source) {
    this.target = target;

    target.noteTextView = Utils.findRequiredViewAsType(source, R.id.id_c_tv_note_item_text, "field 'noteTextView'", TextView.class);
    target.noteViewVerticalLine = Utils.findRequiredView(source, R.id.id_c_v_note_item_type, "field 'noteViewVerticalLine'");
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.noteTextView = null;
    target.noteViewVerticalLine = null;

    this.target = null;
  }
}
