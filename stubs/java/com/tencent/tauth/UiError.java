/*
 * Stand-in for the QQ SDK's error value; the app only prints it. The Tencent stand-in never
 * reports one.
 */
package com.tencent.tauth;

public class UiError {
}
