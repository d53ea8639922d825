// Stand-in for jp.co.recruit_lifestyle.android.floatingview.FloatingViewListener (FloatingView
// library as the app's local module had it, not served).
package jp.co.recruit_lifestyle.android.floatingview;

public interface FloatingViewListener {

    /** The floating view was dropped in the trash and removed. */
    void onFinishFloatingView();

    /** A drag of the floating view began. */
    void onMoveStarted();
}
