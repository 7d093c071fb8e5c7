package com.zalnoren.mprm.net.impl.tcp.fw;

import com.zalnoren.mprm.net.impl.tcp.TcpBinding;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * TCP protocol binding for framework end.
 * Accepts on the server socket that a subclass opens.
 */
public class FwTcpBinding extends TcpBinding implements Runnable {

  protected ServerSocket serverSocket;

  public FwTcpBinding(FwTcpFactory factory, int port) {
    super(factory, port);
  }

  /** Opens no socket: the subclass does. */
  protected void doSetup() throws IOException {
    factory.log.debug("Binding port " + port);
  }

  /** Accepts connections until the server socket is closed. */
  public void run() {
    while (!serverSocket.isClosed()) {
      Socket socket;
      try {
        socket = serverSocket.accept();
      } catch (IOException e) {
        if (!serverSocket.isClosed()) {
          factory.log.error("Error accepting on port " + port, e);
        }
        continue;
      }
      try {
        new FwTcpConnection(factory, socket, this).setup();
      } catch (IOException e) {
        factory.log.error("Failed to set up connection from " + socket.getRemoteSocketAddress(), e);
      }
    }
  }

  /** Closes the server socket, which ends accepting. */
  public void close() {
    try {
      serverSocket.close();
    } catch (IOException e) {
      factory.log.debug("Error closing port " + port, e);
    }
  }
}
