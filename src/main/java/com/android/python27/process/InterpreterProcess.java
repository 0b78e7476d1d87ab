/*
 * Holds the name shown for an interpreter process and the command it runs; MyScriptProcess fills
 * in the name through setName after the superclass constructor returns.
 */
package com.android.python27.process;

import com.googlecode.android_scripting.AndroidProxy;
import com.googlecode.android_scripting.interpreter.MyInterpreter;

/**
 * What every interpreter process has: the name shown for it and the command that it runs.
 */
public class InterpreterProcess {
  private String mName;
  private String mCommand;

  public InterpreterProcess(MyInterpreter interpreter, AndroidProxy proxy) {
  }

  public void setName(String name) {
    mName = name;
  }

  public String getName() {
    return mName;
  }

  public void setCommand(String command) {
    mCommand = command;
  }
}
