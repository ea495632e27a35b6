/*
 * Pairs a name with a numeric id; the name starts empty, not null.
 */
package com.taltetro.cloud.pos.entity;

public class PosContent {
	public String name = "";
	public long id;

}
