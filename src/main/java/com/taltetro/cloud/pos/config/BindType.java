/*
 * One-letter string codes naming the kinds of account an operator can bind.
 */
package com.taltetro.cloud.pos.config;

public interface BindType {


	public static final String qq = "Q";

	public static final String phone = "M";
	public static final String email = "E";


}
