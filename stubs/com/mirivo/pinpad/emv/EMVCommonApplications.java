/*
 * Stand-in for the pinpad vendor SDK's com.mirivo.pinpad.emv.EMVCommonApplications: the
 * applications that both the card and the terminal support.
 */
package com.mirivo.pinpad.emv;

public class EMVCommonApplications {
    private final EMVApplication[] applications;
    private final boolean confirmationRequired;

    public EMVCommonApplications(EMVApplication[] applications, boolean confirmationRequired) {
        this.applications = applications;
        this.confirmationRequired = confirmationRequired;
    }

    public EMVApplication[] getApplications() {
        return applications;
    }

    public boolean isConfirmationRequired() {
        return confirmationRequired;
    }
}
