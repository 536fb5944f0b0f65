/*
 * Two global static switches: settings file auto-update, off by default, and bytecode
 * manipulation, on.
 */
package com.sydalio.gradle.android;

public class SydalioExtension {

    public static boolean settingsFileAutoUpdate = false;

    public static boolean bytecodeManipulation = true;
}
