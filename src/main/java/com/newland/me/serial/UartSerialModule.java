/*
 * Exposes a serial port as a non-standard device module, forwarding port calls to one of two
 * system services chosen once at construction from the device model. Open, setconfig, read, write,
 * ioctl and close map one-to-one onto the chosen manager and return its codes unchanged. The two
 * buffer checks wrap ioctl calls and turn a zero return into true.
 */
package com.newland.me.serial;

import android.content.Context;
import android.newland.AnalogSerialManager;
import android.newland.NLUART3Manager;
import android.os.Build;

import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.serialport.SerialModule;
import com.newland.mtypex.AbstractDeviceModule;
import com.newland.mtypex.DeviceContext;

public class UartSerialModule extends
		AbstractDeviceModule implements SerialModule {
	private NLUART3Manager uart3Manager;  
	private AnalogSerialManager analogSerialManager;
	private boolean useUart3 = false;
	/**
	 * This constructor leaves both managers unset and useUart3 false, so the port methods need the
	 * two-argument constructor.
	 */
	public UartSerialModule(DeviceContext context) {
		super(context);
	}
	public UartSerialModule(DeviceContext context,Context app){
		super(context);
		// IM81 devices use UART3, all others the analog serial port
		useUart3 = isIm81Device();
		if(!useUart3){
			analogSerialManager=(AnalogSerialManager) app.getSystemService("AnalogSerial_service");
		}else{
			uart3Manager = (NLUART3Manager) app.getSystemService("uart3_service");  
		}
	}
	private boolean isIm81Device(){
		// Build.MODEL is trimmed and compared ignoring case, so a model string with padding or
		// different letter case still selects UART3.
		return Build.MODEL.trim().toString().equalsIgnoreCase("IM81");
	}

	@Override
	public ModuleType getStandardModuleType() {
		return null;
	}

	@Override
	public String getExModuleType() {
		// The module is identified by this extension type string, since its standard type is null
		// and isStandardModule returns false.
		return "USB_SERIAL";
	}


	@Override
	public boolean isStandardModule() {
		return false;
	}



	@Override
	public int close() {
		return useUart3 ? uart3Manager.close() : analogSerialManager.close();
	}

	@Override
	public String getVersion() {
		String version = "";
		if(!useUart3){
			version=analogSerialManager.getVersion();
		}else{
			version = uart3Manager.getVersion();
		}
		return version;
	}

	@Override
	public int ioctl(int cmd, byte[] data) {
		return useUart3 ? uart3Manager.ioctl(cmd, data) : analogSerialManager.ioctl(cmd, data);
	}

	@Override
	public boolean isBufferEmpty(boolean isEmpty) {
		// The isEmpty flag only chooses the argument byte, 0 when true and 1 when false. The
		// result is true exactly when that ioctl returns 0, on either manager.
		boolean flag = true;
		boolean ioctl = true;
		if(!useUart3){
			if(isEmpty){
				ioctl = analogSerialManager.ioctl(0x541B, new byte[]{0}) == 0x00 ? true : false;
			}else{
				ioctl = analogSerialManager.ioctl(0x541B, new byte[]{1}) == 0X00 ? true : false;
			}
		}else{
			if(isEmpty){
				ioctl = uart3Manager.ioctl(0x541B, new byte[]{0}) == 0x00 ? true : false;
			}else{
				ioctl = uart3Manager.ioctl(0x541B, new byte[]{1}) == 0X00 ? true : false;
			}
		}
		
		if(!ioctl){
			flag = false;
		}else{
			flag = true;
		}
		return flag;
	}
	@Override
	public int open() {
		return useUart3 ? uart3Manager.open() : analogSerialManager.open();
	}

	@Override
	public int read(byte[] buff, int offset, int len) {
		return useUart3 ? uart3Manager.read(buff, offset, len) : analogSerialManager.read(buff, offset, len);
	}

	@Override
	public int setconfig(int baudrate, int parity, byte[] mode) {
		return useUart3 ? uart3Manager.setconfig(baudrate, parity, mode) : analogSerialManager.setconfig(baudrate, parity, mode);
	}

	@Override
	public int write(byte[] buff, int offset, int len) {
		return useUart3 ? uart3Manager.write(buff, offset, len) : analogSerialManager.write(buff, offset, len);
	}
	@Override
	public boolean clearInputBuffer(byte[] buff){
		boolean flag=true;
		if(!useUart3){
			// The caller's buffer is passed to ioctl as its argument, and the method returns true
			// only when the call returns 0.
			if(analogSerialManager.ioctl(0x540B,buff)!=0){
				flag=false;
			}
		}else{
			if(uart3Manager.ioctl(0x540B,buff)!=0){
				flag=false;
			}
		}
		
		return flag;
	}

}
