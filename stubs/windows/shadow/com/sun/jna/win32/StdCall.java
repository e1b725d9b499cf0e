package com.sun.jna.win32;

/**
 * Linux stand-in runs only, never shipped: JNA's StdCall extends AltCallingConvention, which JNA
 * refuses off Windows ("Unrecognized calling convention: 63"). Put before the JNA jar on the class
 * path, this plain interface makes the Win32 bindings use the C convention of the stubs/windows
 * libraries.
 */
public interface StdCall {
}
