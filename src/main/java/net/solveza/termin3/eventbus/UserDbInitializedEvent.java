package net.solveza.termin3.eventbus;

/**
 * User db initialized
 */
public class UserDbInitializedEvent {
}
