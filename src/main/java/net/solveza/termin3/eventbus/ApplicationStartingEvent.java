package net.solveza.termin3.eventbus;

/**
 * Event posted when the application is starting.
 */
public class ApplicationStartingEvent {

}
