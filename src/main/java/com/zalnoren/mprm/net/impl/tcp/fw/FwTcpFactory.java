package com.zalnoren.mprm.net.impl.tcp.fw;

import com.zalnoren.mprm.net.impl.Log;
import com.zalnoren.mprm.net.impl.tcp.TcpConnection;
import com.zalnoren.mprm.net.impl.tcp.TcpFactory;
import com.zalnoren.util.pool.ObjectPool;

import java.io.IOException;
import java.net.Socket;

/**
 * TCP protocol factory for framework end.
 * Its outgoing connections are <code>FwTcpConnection</code>s.
 */
public abstract class FwTcpFactory extends TcpFactory {

  /**
   * Constructor.
   * @see TcpFactory#TcpFactory(int, int, int, int, boolean, ObjectPool, Log)
   */
  public FwTcpFactory(int port, int defaultMtu, int pingTimeout, int closeTimeout,
                      boolean tcpNoDelay, ObjectPool buffersPool, Log log) {
    super(port, defaultMtu, pingTimeout, closeTimeout, tcpNoDelay, buffersPool, log);
  }

  /** @see TcpFactory#createTcpConnection(String, Socket) */
  protected TcpConnection createTcpConnection(String url, Socket socket) throws IOException {
    return new FwTcpConnection(this, url, socket);
  }
}
