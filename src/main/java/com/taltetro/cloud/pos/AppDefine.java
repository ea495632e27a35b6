package com.taltetro.cloud.pos;

/**
 * 编译期开关。
 */
public class AppDefine {
    // 调试版为 true：可调试的安装包不会被 MainActivity.checkEnv 结束进程
    public static final boolean IsDebug = false;
}
