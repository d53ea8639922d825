package net.solveza.termin3.view.components.terminpanel;

import java.util.Set;
import java.util.TreeSet;

/**
 * Uses TreeSet in order to eliminate duplicate entries.
 * This is not an actual HashTable but it acts like one.
 */
public class TerminPanelTimeHashTable {

    /** Length of time segment in minutes */
    private int granulationInMinutes;
    /**
     * One bucket per time segment; a bucket stays null until an item covers it.
     */
    private TreeSet<TerminItem>[] hashTableAbstract;
    private float posMin;
    private float posMax;

    public TerminPanelTimeHashTable(float posMin, float posMax, int granulationInMinutes) {
        this.granulationInMinutes = granulationInMinutes;
        // Bucket count is the range in minutes divided by the segment length, truncated. Example:
        // posMin 8, posMax 18, 15-minute segments give 40 buckets.
        hashTableAbstract = new TreeSet[(int) ((posMax - posMin) * 60 / granulationInMinutes)];
        this.posMin = posMin;
        this.posMax = posMax;
    }

    public void addTerminItem(TerminItem terminItem) {
        // Start bucket is clamped at 0 and end bucket at the array length, so items reaching
        // outside the range only fill the buckets inside it. The end bucket is exclusive and rounded
        // up, so an item ending inside a segment occupies it, and one ending exactly on a segment
        // boundary does not occupy the next segment.
        int s = Math.max((int) ((terminItem.getPositionStart() - posMin) * 60 / granulationInMinutes), 0);
        int e = Math.min((int) Math.ceil((terminItem.getPositionEnd() - posMin) * 60 / granulationInMinutes), hashTableAbstract.length);
        for (int i = s; i < e; ++i) {
            if (hashTableAbstract[i] == null) {
                hashTableAbstract[i] = new TreeSet<TerminItem>();
            }
            hashTableAbstract[i].add(terminItem);
        }
    }

    public Set<TerminItem> getNeighbours(TerminItem terminItem) {
        int s = Math.max((int) ((terminItem.getPositionStart() - posMin) * 60 / granulationInMinutes), 0);
        int e = Math.min((int) Math.ceil((terminItem.getPositionEnd() - posMin) * 60 / granulationInMinutes), hashTableAbstract.length);

        Set<TerminItem> neighs = new TreeSet<TerminItem>();
        for (int i = s; i < e; ++i) {
            // Assumes every bucket in the range was filled by addTerminItem for this item; a
            // bucket never created here is null and addAll would throw.
            neighs.addAll(hashTableAbstract[i]);
        }
        // The item itself sits in each of its own buckets, so it is removed to leave only the
        // others.
        neighs.remove(terminItem);
        return neighs;
    }

    /**
     * "Maximum number of overlaps of given TerminItem."
     * @param terminItem TerminItem which is examined.
     * @return Maximum number of overlaps.
     */
    public int getOverlapsMax(TerminItem terminItem) {
        int s = Math.max((int) ((terminItem.getPositionStart() - posMin) * 60 / granulationInMinutes), 0);
        int e = Math.min((int) Math.ceil((terminItem.getPositionEnd() - posMin) * 60 / granulationInMinutes), hashTableAbstract.length);
        // Starts at 1 so an item of no length, whose loop never runs, still counts as one slot.
        int confMax = 1;
        for (int i = s; i < e; ++i) {
            // Bucket size includes the item itself, so this is the largest number of items sharing
            // any one segment with it.
            confMax = Math.max(confMax, hashTableAbstract[i].size());
        }
        return confMax;
    }

    public void clear() {
        int s = 0;
        // Buckets are emptied rather than dropped, so their sets are reused on the next fill.
        int e = (int) ((posMax - posMin) * 60 / granulationInMinutes);
        for (int i = s; i < e; ++i) {
            if (hashTableAbstract[i] != null) {
                hashTableAbstract[i].clear();
            }
        }
    }
}
