/*
 * Stand-in for the terminal SDK's security module interface of this terminal family (adds the
 * key sound, the terminal serial and the confirm step).
 */
package com.newland.mtype.module.common.security;

public interface K21SecurityModule extends SecurityModule {
    String getPosTusn();

    void confirmForIM81();

    void turnOnKeySound();

    void turnoffKeySound();
}
