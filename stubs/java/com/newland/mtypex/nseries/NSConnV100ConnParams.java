/*
 * Stand-in for the terminal SDK's connection parameters of the built-in device (nothing to set).
 */
package com.newland.mtypex.nseries;

public class NSConnV100ConnParams {
}
