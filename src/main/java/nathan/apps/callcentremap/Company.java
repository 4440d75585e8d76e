/*
 * Value holder for one company name parsed from the companies list.
 */
package nathan.apps.callcentremap;

public class Company {
    String name;

    public Company(String theName) {
        name = theName;
    }
}
