package com.zalnoren.mprm.net.impl.tcp;

import java.io.IOException;

/**
 * Accepts incoming connections on a port.
 */
public abstract class TcpBinding {

  protected final TcpFactory factory;
  protected final int port;

  protected TcpBinding(TcpFactory factory, int port) {
    this.factory = factory;
    this.port = port;
  }

  /**
   * Starts accepting connections.
   *
   * @throws IOException if the port can't be bound
   */
  public void setup() throws IOException {
    doSetup();
  }

  /** Binds the port. */
  protected abstract void doSetup() throws IOException;

  /** Stops accepting connections. */
  public abstract void close();
}
