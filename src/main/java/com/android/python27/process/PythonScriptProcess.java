/*
 * Wraps a script file as an interpreter process run through the given proxy and labelled with the
 * supplied display name; the file is kept so getPath can report where the script lives.
 */
package com.android.python27.process;

import com.googlecode.android_scripting.AndroidProxy;
import com.googlecode.android_scripting.interpreter.InterpreterConfiguration;
import com.googlecode.android_scripting.interpreter.MyInterpreter;

import java.io.File;

public class PythonScriptProcess extends InterpreterProcess {
  private final File mScript;

  public PythonScriptProcess(File script, String nicename, InterpreterConfiguration config, AndroidProxy proxy) {
	
    super(new MyInterpreter(null), proxy);
    mScript = script;
    setName(nicename);
    setCommand(String.format("", script.getAbsolutePath()));
  }

  public String getPath() {
    return mScript.getPath();
  }
}
