package net.solveza.termin3.eventbus;

/**
 * Organization db initialized
 */
public class OrgDbInitializedEvent {

}
