/*
 * Stand-in for the scripting bridge's MyInterpreter (outside code that no registry serves):
 * a type only, as the app builds it.
 */
package com.googlecode.android_scripting.interpreter;

public class MyInterpreter {

	public MyInterpreter(InterpreterConfiguration config) {
	}
}
