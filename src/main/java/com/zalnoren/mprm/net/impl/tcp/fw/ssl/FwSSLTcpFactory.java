package com.zalnoren.mprm.net.impl.tcp.fw.ssl;

import com.zalnoren.mprm.net.impl.Log;
import com.zalnoren.mprm.net.impl.tcp.TcpBinding;
import com.zalnoren.mprm.net.impl.tcp.fw.FwTcpFactory;
import com.zalnoren.util.pool.ObjectPool;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.osgi.framework.BundleContext;

/**
 * SSL TCP protocol factory for framework end.
 */
class FwSSLTcpFactory extends FwTcpFactory {

  static final String SSL_TCP_PROTOCOL_SCHEME = "ssltcp";
  static final String SSL_TCP_URL_START = SSL_TCP_PROTOCOL_SCHEME + ':';

  /** TCP socket timeout constant */
  private static final int SO_TIMEOUT = Integer.getInteger("mprm.tcp.so_timeout", 0);

  /** Connection timeout wait in ms.*/
  private static final int CONNECT_TIMEOUT = Integer.getInteger("mprm.tcp.connect_timeout", 0);

  private static final boolean MAKE_HOSTNAME_VERIFICATION
    =  Boolean.getBoolean("mbs.ssltcp.hostnameVerification")
    || Boolean.getBoolean("mprm.ssltcp.hostnameVerification");

  private static final Constructor HNV_CONSTR;
  static {
    Constructor hnvConstr = null;
    if (MAKE_HOSTNAME_VERIFICATION) {
      try {
        Class hnvClass = Class.forName("com.zalnoren.mprm.net.impl.tcp.sslutil.HostnameVerifierImpl");
        hnvConstr = hnvClass.getConstructor(new Class[]{Log.class});
      } catch (Exception e) {
        throw e instanceof RuntimeException ? (RuntimeException)e
                                            : new RuntimeException(e.toString());
      }
    }
    HNV_CONSTR = hnvConstr;
  }//static {}

  private FwSSLTcpActivator activator;
  private SSLContext clientSSLCtx;
  private SSLContext serverSSLCtx;
  private final HostnameVerifier hnv;

  /**
   * Constructor.
   * Creates SSL contexts to be used by the binding and the connection instances.
   *
   * @param port default port number
   * @param defaultMtu default packet's size
   * @param pingTimeout time after the connection should send ping if no traffic
   * @param closeTimeout time after the connection should be closed if no traffic
   * @param tcpNoDelay whether tcp no delay optimization should be used
   * @param buffersPool the pool of byte arrays to be used as buffers
   * @param log to be used by the factory and the connections
   * @param bc bundle context used to obtain the SSL contexts
   * @param activator
   */
  public FwSSLTcpFactory(int port, int defaultMtu, int pingTimeout, int closeTimeout,
                           boolean tcpNoDelay, ObjectPool buffersPool,
                           Log log, BundleContext bc, FwSSLTcpActivator activator)
                                                          throws NoSuchAlgorithmException,
                                                                 KeyManagementException,
                                                                 IllegalArgumentException,
                                                                 InstantiationException,
                                                                 IllegalAccessException,
                                                                 InvocationTargetException {

    super(port, defaultMtu, pingTimeout, closeTimeout, tcpNoDelay, buffersPool, log);

    this.activator = activator;
    clientSSLCtx = activator.getSSLUtil().getSSLCtx(SSL_TCP_PROTOCOL_SCHEME, true, bc);
    serverSSLCtx = activator.getSSLUtil().getSSLCtx(SSL_TCP_PROTOCOL_SCHEME, false, bc);

    this.hnv = HNV_CONSTR == null ? null
                                  : (HostnameVerifier)HNV_CONSTR.newInstance(
                                                  new Object[] {activator.getLog()});
  }

  /**
   * Creates SSLTCP binding.
   * 
   * @param port
   * @return new <code>FwSSLTcpBinding</code> instance
   */
  protected TcpBinding createTcpBinding(int port) {
    return new FwSSLTcpBinding(this, port, serverSSLCtx.getServerSocketFactory(), activator);
  }

  protected String getProtocolScheme() {
    return SSL_TCP_PROTOCOL_SCHEME;
  }

  protected void checkURL(String url) throws IOException {
    if (!url.startsWith(SSL_TCP_URL_START)) {
      throw new IOException("SSLTCP can't be stacked on top of other protocols.");
    }
  }

  /**
   * Creates SSLSocket for use.
   */
  protected Socket getSocket(String host, int port, int localPort) throws UnknownHostException, IOException {

    if (log.isDebugOn()) {
      log.debug("getSocket: "+ host + ":" + port + "/" + localPort + " ...");
    }

    Socket socket;

    if (CONNECT_TIMEOUT > 0) {
      socket = clientSSLCtx.getSocketFactory().createSocket();

      if (SO_TIMEOUT > 0) {
        socket.setSoTimeout(SO_TIMEOUT);
      }
      activator.getSSLUtil().prepareSocket((SSLSocket)socket);

      bindAndConnectWithTimeout(socket, host, port, localPort);

    } else {
      socket = (localPort > 0)
                  ? clientSSLCtx.getSocketFactory().createSocket(host, port, null, localPort)
                  : clientSSLCtx.getSocketFactory().createSocket(host, port);
      if (SO_TIMEOUT > 0) {
        socket.setSoTimeout(SO_TIMEOUT);
      }
      activator.getSSLUtil().prepareSocket((SSLSocket)socket);
    }

    if (hnv != null) {
        activator.getLog().debug("Verify hostname.");
        SSLSession session = ((SSLSocket)socket).getSession();
        if (!hnv.verify(host, session)) {
          activator.getLog().error("  -> Bad hostname!", null);
          socket.close();
          throw new IOException("Bad hostname!");
        }
        activator.getLog().debug("  -> Hostname verified.");
    }//if

    log.debug("  -> socket got");
    return socket;
  }// getSocket(String, int, int)

  /**
   * Binds (if a local port is given) and connects the socket with timeout using reflection
   * 
   * @param socket
   * @param host
   * @param port
   * @param localPort
   * @return the connected socket
   */
  private Socket bindAndConnectWithTimeout(Socket socket, String host, int port, int localPort) throws IOException {

    try {
      Class sockAddressCls = Class.forName("java.net.SocketAddress");
      Class inetSockAddressCls = Class.forName("java.net.InetSocketAddress");

      if (localPort > 0) {
        Method bind = Socket.class.getMethod("bind", new Class[] { sockAddressCls });
        Object localAddress = inetSockAddressCls.getConstructor(new Class[] {int.class})
                                                .newInstance(new Object[] {localPort});
        bind.invoke(socket, new Object[] { localAddress });
      }

      Method connect = Socket.class.getMethod("connect", new Class[] { sockAddressCls, int.class });

      Object remoteAddress = inetSockAddressCls.getConstructor(new Class[] {String.class, int.class})
                                               .newInstance(new Object[] {host, port});

      connect.invoke(socket, new Object[] { remoteAddress, CONNECT_TIMEOUT });

      return socket;
    }catch (InvocationTargetException e) {
      Throwable t = e.getTargetException();
      t.printStackTrace();
      if (t instanceof IOException) {
        throw (IOException) t;
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
    }catch (Throwable t) {
        t.printStackTrace();
    }
    throw new IOException("Setting of connection timeout is not supported on "
                        + "JVMS not compatible with JSE 1.4+");
  }//bindAndConnectWithTimeout(Socket, String, int, int)

}//class FwSSLTcpFactory
