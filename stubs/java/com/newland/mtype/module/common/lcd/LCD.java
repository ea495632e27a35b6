/*
 * Stand-in for the terminal SDK's LCD module interface.
 */
package com.newland.mtype.module.common.lcd;

import com.newland.mtype.Module;
import com.newland.mtype.module.common.lcd.menu.Menu;
import com.newland.mtype.module.common.lcd.menu.MenuRoot;

import java.util.concurrent.TimeUnit;

/**
 * Declares the LCD calls the app can make. As an interface it gives no behaviour of its own.
 */
public interface LCD extends Module {
    void clearScreen();

    void draw(String text);

    void drawWithinTime(String text, int msec);

    void draw(Picture picture);

    Point getCursorPosition();

    void setCursorPosition(Point point);

    FontSize getFontSize();

    LCDClass getLCDClass();

    void flush();

    void enableBackgroundLight();

    void disableBackgroundLight();

    void setReversalBackgroundColor(Color color);

    void setReversalWordsColor(Color color);

    void setNormalWordsColor(Color color);

    void setDisplayType(DispType dispType);

    void setFlushType(FlushType flushType);

    LoadMenuResult loadMenu(MenuRoot menuRoot, long timeout, TimeUnit unit);

    LoadMenuResult loadMenu(MenuRoot menuRoot, int menuNum, byte[] menuId, byte[] ksn, long timeout, TimeUnit unit);

    String launchMenu(long timeout, TimeUnit unit);

    Menu showMenu(MenuRoot menuRoot, long timeout, TimeUnit unit);
}
