/*
 * Stand-in for the terminal SDK's EMV transaction request: the amount authorised.
 */
package com.newland.me.module.emv;

import java.math.BigDecimal;

public class EmvTransRequest {
    private BigDecimal amountAuthorised;

    public BigDecimal getAmountAuthorised() {
        return amountAuthorised;
    }

    public void setAmountAuthorised(BigDecimal amountAuthorised) {
        this.amountAuthorised = amountAuthorised;
    }
}
