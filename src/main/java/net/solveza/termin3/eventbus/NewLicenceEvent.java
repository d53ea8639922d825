package net.solveza.termin3.eventbus;

import net.solveza.termin3.model.couchdb.entities.LicenceRefEntity;

/**
 * Event carrying a new licence
 */
public class NewLicenceEvent {

    /**
     * The licence is public and mutable, so subscribers read it directly.
     */
    public LicenceRefEntity licence;

    /**
     * Constructor method with licence
     */
    public NewLicenceEvent(LicenceRefEntity licence) {
        this.licence = licence;
    }
}
