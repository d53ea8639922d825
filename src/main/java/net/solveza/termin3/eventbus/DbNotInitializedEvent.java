package net.solveza.termin3.eventbus;

/**
 * Event signalling that the database is not initialized.
 */
public class DbNotInitializedEvent {

}
