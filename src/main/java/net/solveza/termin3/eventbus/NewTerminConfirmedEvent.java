package net.solveza.termin3.eventbus;

import net.solveza.termin3.model.couchdb.entities.TerminEntity;

/**
 * Event that is triggered on confirmation of new terminEntity
 */
public class NewTerminConfirmedEvent {

    /**
     * Subscribers receive the confirmed entity itself, with no copy made here.
     */
    public TerminEntity terminEntity;

    /**
     * Constructor method with confirmed terminEntity
     */
    public NewTerminConfirmedEvent(TerminEntity terminEntity) {
        this.terminEntity = terminEntity;
    }

}
