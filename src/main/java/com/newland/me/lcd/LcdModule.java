/*
 * Implements the standard LCD interface by wrapping each call in a device command object and
 * passing it to the inherited execute method, which returns the device's response. Query methods
 * cast that response to the sent command's nested Response type and pull out one value, while
 * setters and drawing calls ignore it. The two menu calls that wait on the user give execute a
 * longer deadline. They also map the response's status flags to null returns or DeviceRTException.
 * showMenu resolves the user's choice through the same command instance it sent, so that object is
 * kept until the lookup.
 */
package com.newland.me.lcd;

import com.newland.me.command.lcd.BackgroundLightCommand;
import com.newland.me.command.lcd.ClearScreenCommand;
import com.newland.me.command.lcd.DrawBitmapCommand;
import com.newland.me.command.lcd.DrawLineCommand;
import com.newland.me.command.lcd.DrawRectangleCommand;
import com.newland.me.command.lcd.DrawTextCommand;
import com.newland.me.command.lcd.DrawTextWithinTimeCommand;
import com.newland.me.command.lcd.FlushCommand;
import com.newland.me.command.lcd.GetCursorPositionCommand;
import com.newland.me.command.lcd.GetFontSizeCommand;
import com.newland.me.command.lcd.GetLcdClassCommand;
import com.newland.me.command.lcd.LaunchMenuCommand;
import com.newland.me.command.lcd.LoadMenuCommand;
import com.newland.me.command.lcd.LoadMenuWithKsnCommand;
import com.newland.me.command.lcd.SetColorCommand;
import com.newland.me.command.lcd.SetCursorPositionCommand;
import com.newland.me.command.lcd.SetDisplayTypeCommand;
import com.newland.me.command.lcd.SetFlushTypeCommand;
import com.newland.me.command.lcd.ShowMenuCommand;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.lcd.Color;
import com.newland.mtype.module.common.lcd.DispType;
import com.newland.mtype.module.common.lcd.FlushType;
import com.newland.mtype.module.common.lcd.FontSize;
import com.newland.mtype.module.common.lcd.LCD;
import com.newland.mtype.module.common.lcd.LCDClass;
import com.newland.mtype.module.common.lcd.LoadMenuResult;
import com.newland.mtype.module.common.lcd.PicBitmap;
import com.newland.mtype.module.common.lcd.PicLine;
import com.newland.mtype.module.common.lcd.PicRectangle;
import com.newland.mtype.module.common.lcd.Picture;
import com.newland.mtype.module.common.lcd.Point;
import com.newland.mtype.module.common.lcd.menu.Menu;
import com.newland.mtype.module.common.lcd.menu.MenuRoot;
import com.newland.mtypex.AbstractModule;
import com.newland.mtypex.DeviceManager;

import java.util.concurrent.TimeUnit;

/**
 * 标准LCD模块
 */
public class LcdModule extends AbstractModule implements LCD {

	/**
	 * The device manager goes to AbstractModule, which supplies the execute method every operation
	 * below relies on.
	 */
	public LcdModule(DeviceManager deviceManager) {
		super(deviceManager);
	}

	@Override
	public String getExModuleType() {
		// No extended type name; this module identifies itself through getStandardModuleType as
		// COMMON_LCD instead.
		return null;
	}

	@Override
	public ModuleType getStandardModuleType() {
		return ModuleType.COMMON_LCD;
	}

	@Override
	public boolean isStandardModule() {
		return true;
	}

	@Override
	public void clearScreen() {
		execute(new ClearScreenCommand());
	}

	@Override
	public void drawWithinTime(String out, int msec) {
		execute(new DrawTextWithinTimeCommand(out, msec));
	}

	@Override
	public Point getCursorPosition() {
		// The cast assumes execute returns the Response class nested in the command just sent;
		// getFontSize, getLCDClass and both loadMenu methods rely on the same pairing.
		return ((GetCursorPositionCommand.Response)execute(new GetCursorPositionCommand())).getPoint();
	}

	@Override
	public FontSize getFontSize() {
		return ((GetFontSizeCommand.Response)execute(new GetFontSizeCommand())).getFontSize();
	}

	@Override
	public LCDClass getLCDClass() {
		return ((GetLcdClassCommand.Response)execute(new GetLcdClassCommand())).getLcdClass();
	}

	@Override
	public LoadMenuResult loadMenu(MenuRoot menuRoot, long timeout, TimeUnit timeUnit) {
		return ((LoadMenuCommand.Response)execute(new LoadMenuCommand(menuRoot,timeout,timeUnit))).getResult();
	}

	@Override
	public void draw(String out) {
		execute(new DrawTextCommand(out));
	}

	@Override
	public void disableBackgroundLight() {
		execute(new BackgroundLightCommand(false));
	}

	@Override
	public void flush() {
		execute(new FlushCommand());
	}

	@Override
	public void setCursorPosition(Point point) {
		execute(new SetCursorPositionCommand(point));
	}

	@Override
	public void draw(Picture picture) {
		// Only lines, rectangles and bitmaps are sent; any other Picture subtype, or null, fails
		// every instanceof test and the call does nothing.
		if (picture instanceof PicLine) {
			execute(new DrawLineCommand((PicLine) picture));
		} else if (picture instanceof PicRectangle) {
			execute(new DrawRectangleCommand((PicRectangle) picture));
		} else if (picture instanceof PicBitmap) {
			execute(new DrawBitmapCommand((PicBitmap) picture));
		}
	}

	@Override
	public void setReversalBackgroundColor(Color color) {
		// The trailing byte selects the colour slot SetColorCommand sets, as the three setters map
		// it: 0 normal text, 1 reversed text, 2 reversed background.
		execute(new SetColorCommand(color, (byte) 2));
	}

	@Override
	public void setReversalWordsColor(Color color) {
		execute(new SetColorCommand(color, (byte) 1));
	}

	@Override
	public void setNormalWordsColor(Color color) {
		execute(new SetColorCommand(color, (byte) 0));
	}

	@Override
	public void setDisplayType(DispType dispType) {
		execute(new SetDisplayTypeCommand(dispType));
	}

	@Override
	public void enableBackgroundLight() {
		execute(new BackgroundLightCommand(true));
	}

	@Override
	public void setFlushType(FlushType flushType) {
		execute(new SetFlushTypeCommand(flushType));
	}

	@Override
	public String launchMenu(long timeout, TimeUnit timeUnit) {

		LaunchMenuCommand m = new LaunchMenuCommand(timeout,timeUnit);
		// The host waits for the menu timeout in whole seconds plus 3, a margin beyond the
		// device-side timeout; e.g. 30000 ms gives 30 + 3 = 33 s, and since toSeconds truncates,
		// 1500 ms gives 1 + 3 = 4 s.
		LaunchMenuCommand.Response result = (LaunchMenuCommand.Response) execute(m, (int) timeUnit.toSeconds(timeout)+3, TimeUnit.SECONDS);
		// A user cancel yields null rather than an error. No menu, a MAC error and a timeout each
		// raise DeviceRTException with code -103 and the device's result code.
		if(result.isCancelled()){
			return null;
		}
		if(result.isNoMenu()){
			throw new DeviceRTException(-103, "launchMenu failed "+" due to no menu, resultCode = " + result.getResultCode());
		}
		if(result.isMacError()){
			throw new DeviceRTException(-103, "launchMenu failed "+" due to mac error, resultCode = " + result.getResultCode());
		}
		if(result.isTimeout()){
			throw new DeviceRTException(-103, "launchMenu failed "+" due to time out, resultCode = " + result.getResultCode());
		}
		return result.getResult();
	}

	@Override
	public LoadMenuResult loadMenu(MenuRoot menuRoot, int menuNum, byte[] menuId,
			byte[] ksn, long timeout, TimeUnit timeUnit) {
		// Same unwrapping as the plain loadMenu, with a menu count, menu id and KSN added to the
		// request.
		return ((LoadMenuWithKsnCommand.Response)execute(new LoadMenuWithKsnCommand(menuRoot,menuNum,menuId,ksn,timeout,timeUnit))).getResult();
	}

	@Override
	public Menu showMenu(MenuRoot menuRoot, long timeout, TimeUnit timeUnit) {
		ShowMenuCommand m = new ShowMenuCommand(menuRoot, timeout, timeUnit);
		ShowMenuCommand.Response result = (ShowMenuCommand.Response) execute(m, (int) timeUnit.toSeconds(timeout)+3, TimeUnit.SECONDS);
		if(result.isCancelled()){
			return null;
		}
		// Unlike launchMenu, a timeout here is treated like a cancel and returns null instead of
		// throwing.
		if(result.isTimeout()){
			return null;
		}
		// The selected key is matched against the menu map of m, the command instance that was
		// actually sent.
		return m.getMenuMap().get(result.getSelectedKey());//结果是用户选择的菜单树的具体位置
	}
}
