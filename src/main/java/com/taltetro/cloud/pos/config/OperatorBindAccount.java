/*
 * Mutable holder pairing an account-kind code with the bound account value.
 */
package com.taltetro.cloud.pos.config;

public class OperatorBindAccount {
    public String BindType;
    public String BindAccount;
}
