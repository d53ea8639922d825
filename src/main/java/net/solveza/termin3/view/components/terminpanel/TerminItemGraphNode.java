/*
 * Gives each appointment a column slot, trying to keep a node and its neighbours on different
 * slots. Each node tracks the slot count, the slots free to it and the slots it holds. Reserving a
 * slot tells every neighbour, which drops that slot from its free set and grows its count if
 * needed; a larger count also spreads to neighbours. When no slot is free, neighbours are asked,
 * recursively, to reorganize by giving up their slot and taking another. If that fails, the node
 * takes slot 0 and is marked dirty. maximizeSlot then widens a held slot over free adjacent ones.
 */
package net.solveza.termin3.view.components.terminpanel;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.TreeSet;

public class TerminItemGraphNode {

    /**
     * Set when reserveFirstAvailable found no free slot and fell back to slot 0. A dirty node
     * reorganizes itself as soon as a neighbour frees a slot.
     */
    private boolean dirty;
    private int slotsMax = 0;
    private LinkedList<TerminItemGraphNode> neighbours = new LinkedList<>();
    private TreeSet<Integer> slotsAvailable = new TreeSet<>();
    private TreeSet<Integer> slotsReserved = new TreeSet<>();

    public TerminItemGraphNode(){
        // slotsMax is still 0 here, so a new node has no slots until initDefault or setSlotsMax
        // gives it some.
        for(int i = 0; i < slotsMax; i++){
            slotsAvailable.add(i);
        }
    }

    public void clear(){
        slotsMax = 0;
        neighbours.clear();
        slotsAvailable.clear();
        slotsReserved.clear();
    }

    public void initDefault(){
        this.clear();
        this.setSlotsMax(1);
        this.reserveFirstAvailable();
    }

    public void addNeighbour(TerminItemGraphNode node){
        neighbours.add(node);
    }

    /**
     * The count only grows: the new indexes become free here, and the larger count spreads to
     * every neighbour. A neighbour whose count is already that large stops the spread.
     */
    public void setSlotsMax(int slotsMaxNew){
        int slotsMaxOld = slotsMax;
        if(slotsMaxNew > slotsMaxOld){
            slotsMax = slotsMaxNew;
            for(int i = slotsMaxOld; i < slotsMaxNew; i++){ slotsAvailable.add(i);}
            for(TerminItemGraphNode node : neighbours){ node.setSlotsMax(slotsMaxNew); }
        }
    }

    public void reserveFirstAvailable(){
        if(slotsAvailable.isEmpty()){
            Iterator<TerminItemGraphNode> iterator = neighbours.iterator();
            while(iterator.hasNext()){
                TerminItemGraphNode node = iterator.next();
                // Stops at the first neighbour whose reorganizing left a free slot here.
                if(node.reorganize(this)) { if(!slotsAvailable.isEmpty()) break; }
            }
        }
        Integer slot;
        if(slotsAvailable.isEmpty()){ slot = 0; dirty = true; }
        else{ slot = slotsAvailable.first(); dirty = false; }
        slotsReserved.add(slot);
        slotsAvailable.remove(slot);
        for(TerminItemGraphNode node : neighbours){ node.slotsReservationReceived(slotsReserved); }
    }

    /**
     * screamer is the node that asked, and it is skipped when the request is passed on. Returns
     * false when this node holds no slot.
     */
    public boolean reorganize(TerminItemGraphNode screamer){
        if(slotsReserved.isEmpty()){ return false; }
        else if(slotsAvailable.isEmpty()) {
            Integer currentSlot = slotsReserved.first();
            slotsReserved.remove(currentSlot);
            slotsAvailable.add(currentSlot);
            for(TerminItemGraphNode node : neighbours){ node.slotsAvailableReceived(currentSlot); }
            boolean reorganized = false;
            for(TerminItemGraphNode node : neighbours){
                if(!node.equals(screamer)){
                    if(node.reorganize(this)){ reorganized = true; break; }
                }
            }
            // The freed slot is left to the screamer when it is all the screamer can take and
            // another slot is free here.
            boolean leftFree = slotsAvailable.size() > 1 && screamer.slotsAvailable.size() == 1
                    && screamer.slotsAvailable.contains(currentSlot) && slotsAvailable.remove(currentSlot);
            this.reserveFirstAvailable();
            if(leftFree) slotsAvailable.add(currentSlot);
            return reorganized;
        }
        else {
            // The held slot is dropped and kept out of reach while a new one is taken, then
            // offered again. Example: holding {0} with {1} free, the node moves to 1 and slot 0
            // becomes free for the asker.
            Integer currentSlot = slotsReserved.first();
            slotsReserved.remove(currentSlot);
            slotsAvailable.remove(currentSlot);
            for(TerminItemGraphNode node : neighbours){ node.slotsAvailableReceived(currentSlot); }
            this.reserveFirstAvailable();
            slotsAvailable.add(currentSlot);
            return true;
        }
    }

    public void slotsAvailableReceived(Integer slotAvailable){
        for(TerminItemGraphNode node : neighbours){
            // A slot still held by any neighbour of this node stays unavailable to it.
            if(node.slotsReserved.contains(slotAvailable)){ return; }
        }
        slotsAvailable.add(slotAvailable);
        if(dirty) this.reorganize(this);
    }

    public void slotsReservationReceived(Set<Integer> slotsReserved){
        for(Integer slot : slotsReserved){
            if(slot >= slotsMax) this.setSlotsMax(slot + 1);
            slotsAvailable.remove(slot);
        }
    }

    /**
     * Needs at least one reserved slot. Example with 4 slots: holding {1} with {0, 2, 3} free
     * becomes {0, 1, 2, 3}.
     */
    public void maximizeSlot(){
        boolean canMaximize = false;
        int f = slotsReserved.first() - 1, l = slotsReserved.last() + 1;
        while(slotsAvailable.contains(f)){
            canMaximize = true;
            slotsReserved.add(f);
            slotsAvailable.remove(f);
            f--;
        }
        while(slotsAvailable.contains(l)){
            canMaximize = true;
            slotsReserved.add(l);
            slotsAvailable.remove(l);
            l++;
        }
        if(canMaximize) for(TerminItemGraphNode node : neighbours) node.slotsReservationReceived(slotsReserved);
    }

    public int getSlotsMax(){ return this.slotsMax; }

    /**
     * TreeSet.first and last throw on an empty set, so both of these need a reserved slot.
     */
    public int getSlotStart(){ return this.getSlotsReserved().first(); }

    public int getSlotEnd(){ return this.getSlotsReserved().last(); }

    public LinkedList<TerminItemGraphNode> getNeighbours(){ return this.neighbours; }

    public TreeSet<Integer> getSlotsReserved(){ return this.slotsReserved; }
}
