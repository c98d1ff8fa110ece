/*
 * Declares an empty User class with no fields or methods.
 */
package dk.elvotia.classes;

public class User {
}
