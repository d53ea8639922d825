/*
 * Assigns each TerminItem a horizontal slot range so that items overlapping in time sit side by
 * side. calculateOverlapping fills a 15-minute bucket table, links each item's graph node to its
 * time neighbours with a slot count, then widens counts across neighbours, reserves a slot per
 * item and widens each span.
 */
package net.solveza.termin3.view.components.terminpanel;

import java.util.List;

public class TerminPanelTraversal {

    private List<TerminItem> terminItemList;
    private TerminPanelTimeHashTable tht;

    public TerminPanelTraversal(List<TerminItem> terminItemList, int posMin, int posMax) {
        this.terminItemList = terminItemList;
        // Buckets are 15 minutes wide, so a range of 0 to 24 hours gives 96 buckets.
        tht = new TerminPanelTimeHashTable(posMin, posMax, 15);
    }

    public void calculateOverlapping() {
        setup();
        traverse();
    }

    private void setup() {
        setupTerminPanelTimeHashTable();
        setupGraphNodes();
    }

    private void setupTerminPanelTimeHashTable() {
        // Clearing first lets calculateOverlapping run again on the same table without keeping
        // earlier items.
        tht.clear();
        for (TerminItem ti : terminItemList) {
            tht.addTerminItem(ti);
        }
    }

    private void setupGraphNodes() {
        // Clean up.
        for (TerminItem ti : terminItemList) {
            ti.getTerminItemGraphNode().clear();
        }

        // Add neighbours.
        for (TerminItem ti : terminItemList) {
            TerminItemGraphNode node = ti.getTerminItemGraphNode();
            for (TerminItem tiN : tht.getNeighbours(ti)) {
                node.addNeighbour(tiN.getTerminItemGraphNode());
            }
        }

        // Set the maximum number of overlaps as slot count.
        for (TerminItem ti : terminItemList) {
            TerminItemGraphNode node = ti.getTerminItemGraphNode();
            node.setSlotsMax(tht.getOverlapsMax(ti));
        }
    }

    private void traverse() {
        // Use the largest slot count among neighbours and reserve the first free slot.
        for (TerminItem ti : terminItemList) {
            TerminItemGraphNode node = ti.getTerminItemGraphNode();
            int maxSlots = node.getSlotsMax();
            for (TerminItemGraphNode neighbour : node.getNeighbours()) {
                maxSlots = Math.max(maxSlots, neighbour.getSlotsMax());
            }
            // A node takes the largest slot count among itself and its neighbours, so overlapping
            // items split their column into matching slot counts.
            node.setSlotsMax(maxSlots);
            node.reserveFirstAvailable();
        }

        // This second pass starts only after every node has reserved a slot.
        for (TerminItem ti : terminItemList) {
            TerminItemGraphNode node = ti.getTerminItemGraphNode();
            node.maximizeSlot();
        }
    }
}
