/*
 * A pair of strings, both starting empty, not null.
 */
package com.taltetro.cloud.pos.entity;

public class RetailFormat {
	public String retailName = "";
	public String value = "";
}
