package net.solveza.termin3.eventbus;

/**
 * Event signalling that device contacts have been synced.
 */
public class DeviceContactsSyncedEvent {

}
