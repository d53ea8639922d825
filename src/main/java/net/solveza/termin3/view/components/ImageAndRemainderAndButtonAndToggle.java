/*
 * Declares an empty public class with no fields, methods or constructors.
 */
package net.solveza.termin3.view.components;

public class ImageAndRemainderAndButtonAndToggle {

}
