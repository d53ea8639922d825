/*
 * Carries an incoming phone number; Termin3Application stores it and posts
 * PhoneNumberEventConfirm.
 */
package net.solveza.termin3.eventbus;

public class PhoneNumberEvent {
    public String phoneNumber;

    public PhoneNumberEvent(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

}
