/*
 * Listens for SSL connections on a port. Setup runs the parent binding's setup, opens an SSL
 * server socket from the given factory, has the activator's SSL utility prepare it, stores it as
 * the binding's server socket, then starts a thread running this binding.
 */
package com.zalnoren.mprm.net.impl.tcp.fw.ssl;

import com.zalnoren.mprm.net.impl.tcp.fw.FwTcpBinding;
import com.zalnoren.mprm.net.impl.tcp.fw.FwTcpFactory;

import java.io.IOException;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * SSL TCP protocol binding for framework end.
 * Accepts incoming connections.
 */
class FwSSLTcpBinding extends FwTcpBinding {

  private SSLServerSocketFactory sslServerSockFactory;
  private final FwSSLTcpActivator activator;

  /**
   * Constructor
   * 
   * @param factory
   * @param port
   * @param sslServerSockFactory
   * @param activator
   */
  public FwSSLTcpBinding(FwTcpFactory factory, int port,
                                     SSLServerSocketFactory sslServerSockFactory,
                                     FwSSLTcpActivator activator) {
    super(factory, port);
    this.sslServerSockFactory = sslServerSockFactory;
    this.activator = activator;
  }

  /** @see FwTcpBinding#doSetup() */
  protected void doSetup() throws IOException {
    super.doSetup();
    // The cast relies on the factory being an SSL server socket factory; a different socket type
    // would throw ClassCastException here.
    SSLServerSocket ss = (SSLServerSocket) sslServerSockFactory.createServerSocket(port);
    activator.getSSLUtil().prepareServerSocket(ss);
    // Assigned only after preparation, so the stored server socket is already configured.
    serverSocket = ss;
    // Started last, once the server socket field is set.
    new Thread(this, "SSLTCP socket accepter: " + port).start();
  }
}
