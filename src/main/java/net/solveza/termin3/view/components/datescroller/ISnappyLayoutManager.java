package net.solveza.termin3.view.components.datescroller;

/**
 * Aligns the first visible item to the left or top of the parent.
 */
public interface ISnappyLayoutManager {
    /**
     * Returns the adapter position to snap to after a fling, given the fling velocities.
     */
    int getPositionForFling(int velocityX, int velocityY);
    /**
     * Returns the adapter position to snap to when a drag ends without a fling.
     */
    int getPositionForMove();
    int getPositionSnappedFirst();
    int getPositionSnappedLast();
    int getPositionSnappedCenter();
}
