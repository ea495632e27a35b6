/*
 * Gives Java access to functions of the native library JniUtil, which is loaded once when the
 * class is initialised. The native methods declared here are implemented in that library, and the
 * Java side adds no checks around them. The Context passed to the constructor is only stored.
 */
package com.taltetro.cloud.pos.util;

import android.content.Context;

public class CloudUtil {
	private Context mContext;
	public CloudUtil(Context context) {
		mContext = context;
	}
	
	public CloudUtil() {
	}
	
	/**
	 * Returns a fixed string that does not depend on the stored Context.
	 */
	public String AppName()
	{
		return "cloud.pos.cy.Android";
	}
	
	/**
	 * Runs once, when the class is first used. A failed load is printed and swallowed, so the
	 * class still loads and the first native call throws UnsatisfiedLinkError instead.
	 */
	static
	{
		try {
			System.loadLibrary("JniUtil");
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		}
	}

	public native int doInit();
	public native String helloString();
	public native String PKV();
	public native boolean SetTenantCode(String tenantCode);	
    public native String RequestTenantCode();
    public native boolean SetBranchCode(String branchCode);
    public native boolean SetOperatorCode(String operatorCode);
    public native boolean SetCheckCode(String checkCode);
  
    public native boolean SetShakehands(String shakehands);
    public native String RequestShakehands();
    
    public native boolean SetUserKey(String userkey);
    public native boolean SetUserData(String data, String filename);
    public native String GetUserData(String filename);
    public native int GetEdition();
    public native String RequestSessionKey();
    
    public native String Encrypt(String inStr); 
    public native String UsrEncrypt(String inStr); 

    public native String AlipayEncrypt(String strData, String filePath, String tempFile); 
    public native String AlipayVersion();
	public native String GetFileMd5(String filePath);	
}
