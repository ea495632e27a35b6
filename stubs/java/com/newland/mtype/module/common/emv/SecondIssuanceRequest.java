/*
 * Stand-in for the terminal SDK's second issuance request: the host's answer to an online EMV
 * transaction (its authorisation response code).
 */
package com.newland.mtype.module.common.emv;

public class SecondIssuanceRequest {
    private String authorisationResponseCode;

    public String getAuthorisationResponseCode() {
        return authorisationResponseCode;
    }
}
