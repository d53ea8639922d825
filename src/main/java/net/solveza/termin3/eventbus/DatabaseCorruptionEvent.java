package net.solveza.termin3.eventbus;

/**
 * Event that triggers database corruption procedure.
 */
public class DatabaseCorruptionEvent {
}
