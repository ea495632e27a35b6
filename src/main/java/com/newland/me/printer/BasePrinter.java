package com.newland.me.printer;

import com.newland.mtypex.ControlEndpoint;

/**
 * Base of the printer modules that are built on the device's control endpoint. The whole printer
 * (text, scripts, raster bitmaps, status and settings) is BitmapPrinter2's; subclasses change
 * how bitmaps are sent.
 */
public abstract class BasePrinter extends BitmapPrinter2 {

    public BasePrinter(ControlEndpoint controlEndpoint) {
        super(controlEndpoint);
    }
}
