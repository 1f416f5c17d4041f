/*
 * Stand-in for the eID applet library's DiagnosticTests (the library is served by no package
 * registry): the tests whose results a View is told; the applet runs none of them.
 */
package be.fedict.eid.applet;

public enum DiagnosticTests {
}
