/*
 * Stand-in for the scripting bridge's InterpreterConfiguration (outside code that no registry serves):
 * a type only, as the app passes it on.
 */
package com.googlecode.android_scripting.interpreter;

public class InterpreterConfiguration {
}
