/*
 * Stand-in for the eID applet library's View (the library is served by no package registry):
 * what the applet hands to PcscEid to show its progress and to parent its dialogs.
 */
package be.fedict.eid.applet;

import java.awt.Component;

public interface View {

    void addDetailMessage(String detailMessage);

    void setStatusMessage(Status status, Messages.MESSAGE_ID messageId);

    boolean privacyQuestion(boolean includeAddress, boolean includePhoto, String identityDataUsage);

    void addTestResult(DiagnosticTests diagnosticTest, boolean success, String description);

    Component getParentComponent();

    void setProgressIndeterminate();

    void resetProgress(int max);

    void increaseProgress();
}
