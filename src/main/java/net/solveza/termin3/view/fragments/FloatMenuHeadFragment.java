package net.solveza.termin3.view.fragments;

import android.support.v4.app.Fragment;

/**
 * Fragment of the floating menu head; its host removes the head through FloatMenuActionCallback.
 */
public class FloatMenuHeadFragment extends Fragment {

    /**
     * Implemented by the host, which owns the head's removal.
     */
    public interface FloatMenuActionCallback {
        void clearFloatMenuHead();
    }
}
