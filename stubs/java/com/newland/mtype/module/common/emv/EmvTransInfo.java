/*
 * Stand-in for the terminal SDK's EMV transaction information: the card's and the transaction's
 * data elements, by tag.
 */
package com.newland.mtype.module.common.emv;

public class EmvTransInfo extends EmvCardInfo {
}
