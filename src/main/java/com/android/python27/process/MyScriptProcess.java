/*
 * Starts the interpreter binary as a child process and wraps it together with the moment it
 * started. launchScript builds the command line, working directory and environment, then hands the
 * running Process to the private constructor. A background thread logs the process output until
 * the stream ends and then calls the shutdown hook. After that, isAlive, kill and getUptime all
 * work on the same Process and start time.
 */
package com.android.python27.process;

import android.util.Log;

import com.googlecode.android_scripting.AndroidProxy;
import com.googlecode.android_scripting.interpreter.InterpreterConfiguration;
import com.googlecode.android_scripting.interpreter.MyInterpreter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A gear's script running in the interpreter binary as a process of its own.
 */
public class MyScriptProcess extends InterpreterProcess {
  private final Process mProcess;
  private final long mStartTime;

  /**
   * The start time is taken here, just after builder.start() has returned, so the uptime counts
   * from when the object was built rather than from the launch request.
   */
  private MyScriptProcess(String name, AndroidProxy proxy, Process process) {
    super(new MyInterpreter(null), proxy);
    setName(name);
    mProcess = process;
    mStartTime = System.currentTimeMillis();
  }

  public static MyScriptProcess launchScript(File script, String name, InterpreterConfiguration config,
      AndroidProxy proxy, final Runnable shutdownHook, String workingDirectory, String sdcardPackagePath,
      List<String> args, Map<String, String> environment, File binary) {
    // The command is the binary's absolute path followed by args in their given order; the
    // environment entries are added on top of the inherited ones and replace any with the same
    // key.
    List<String> command = new ArrayList<String>();
    command.add(binary.getAbsolutePath());
    command.addAll(args);
    ProcessBuilder builder = new ProcessBuilder(command);
    builder.directory(new File(workingDirectory));
    builder.environment().putAll(environment);
    // Merging stderr into stdout lets the one reader thread drain both streams, so neither pipe
    // can fill up and stall the child.
    builder.redirectErrorStream(true);
    final Process process;
    try {
      process = builder.start();
    } catch (IOException e) {
      Log.e("MyScriptProcess", "Failed to start " + script, e);
      // A failed start is logged and gives null, so callers must check the result before using it.
      return null;
    }
    MyScriptProcess scriptProcess = new MyScriptProcess(name, proxy, process);
    // String.valueOf turns a null name into the text "null", which keeps Log.i from getting a null
    // tag.
    final String tag = String.valueOf(name);
    // Reads the script's output so that it never blocks, then runs the hook once the process has ended.
    new Thread() {
      public void run() {
        try {
          BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
          String line;
          while ((line = out.readLine()) != null) {
            Log.i(tag, line);
          }
        } catch (IOException e) {
          // the process was killed
        }
        try {
          // readLine returns null once the child closes its output; waitFor then blocks until it
          // has really exited, so the hook never runs while the process is still alive.
          process.waitFor();
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
        if (shutdownHook != null) {
          shutdownHook.run();
        }
      }
    }.start();
    return scriptProcess;
  }

  public boolean isAlive() {
    try {
      // exitValue throws IllegalThreadStateException while the process is still running, so an
      // exception here means alive and a normal return means it has ended.
      mProcess.exitValue();
      return false;
    } catch (IllegalThreadStateException e) {
      return true;
    }
  }

  public void kill() {
    mProcess.destroy();
  }

  public String getUptime() {
    long seconds = (System.currentTimeMillis() - mStartTime) / 1000;
    // Hours are not wrapped at 24; for example 3725 s gives 3725/3600 = 1, (3725/60)%60 = 2 and
    // 3725%60 = 5, which is "1:02:05".
    return String.format("%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
  }
}
