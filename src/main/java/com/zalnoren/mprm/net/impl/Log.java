package com.zalnoren.mprm.net.impl;

/**
 * Log of the TCP transport: errors always, debug lines only when debug is on.
 */
public class Log {

  private final boolean debugOn;

  /** @param debugOn whether debug lines are printed */
  public Log(boolean debugOn) {
    this.debugOn = debugOn;
  }

  /** @return whether debug lines are printed */
  public boolean isDebugOn() {
    return debugOn;
  }

  /** Prints a debug line. */
  public void debug(String msg) {
    debug(msg, null);
  }

  /** Prints a debug line and the stack trace of t, if any. */
  public void debug(String msg, Throwable t) {
    if (debugOn) {
      print("DEBUG", msg, t);
    }
  }

  /** Prints an error line and the stack trace of t, if any. */
  public void error(String msg, Throwable t) {
    print("ERROR", msg, t);
  }

  private static void print(String level, String msg, Throwable t) {
    System.err.println("[ssltcp " + level + "] " + msg);
    if (t != null) {
      t.printStackTrace();
    }
  }
}
