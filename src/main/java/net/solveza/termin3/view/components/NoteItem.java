/*
 * A note row showing text beside a thin vertical line whose color marks the note. setData resets
 * the line to a default color each time, so a caller wanting another color must call
 * setNoteViewVerticalLineColor after setData, not before.
 */
package net.solveza.termin3.view.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import net.solveza.termin3.R;

public class NoteItem extends RelativeLayout{

    @BindView(R.id.id_c_tv_note_item_text)
    TextView noteTextView;

    @BindView(R.id.id_c_v_note_item_type)
    View noteViewVerticalLine;

    public NoteItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        ButterKnife.bind(this, inflate(context,R.layout.component_note_item,this));
    }

    public void setData(String noteText){
        // new default color for non-color-bound notes
        noteViewVerticalLine.setBackgroundResource(R.color.primary_color_darker_opaque_40);
        noteTextView.setText(noteText);
    }


    /**
     * The argument goes to setBackgroundColor, so it must be a resolved color value, not a
     * resource id.
     */
    public void setNoteViewVerticalLineColor(int colorId) {
        noteViewVerticalLine.setBackgroundColor(colorId);
    }
}
