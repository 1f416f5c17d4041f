/*
 * Stand-in for the eID applet library's Status (the library is served by no package registry).
 */
package be.fedict.eid.applet;

public enum Status {
    NORMAL, ERROR
}
