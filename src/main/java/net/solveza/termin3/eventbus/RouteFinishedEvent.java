package net.solveza.termin3.eventbus;

/**
 * Event posted when routing has finished
 */
public class RouteFinishedEvent {

}
