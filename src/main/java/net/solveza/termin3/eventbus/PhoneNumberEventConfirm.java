/*
 * Posted by Termin3Application after it stores an incoming phone number, carrying that number.
 */
package net.solveza.termin3.eventbus;

public class PhoneNumberEventConfirm {
    public String phoneNumber;

    public PhoneNumberEventConfirm(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
