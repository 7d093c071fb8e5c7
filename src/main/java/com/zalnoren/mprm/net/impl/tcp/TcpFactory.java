package com.zalnoren.mprm.net.impl.tcp;

import com.zalnoren.mprm.net.impl.Log;
import com.zalnoren.util.pool.ObjectPool;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * TCP protocol factory: accepts and opens connections of its scheme and keeps them alive.
 */
public abstract class TcpFactory {

  public final Log log;
  public final int defaultMtu;
  protected final int port;
  protected final boolean tcpNoDelay;
  protected final ObjectPool buffersPool;
  protected volatile TcpListener listener;
  final Set<TcpConnection> connections = ConcurrentHashMap.newKeySet();

  private final int pingTimeout;
  private final int closeTimeout;
  private TcpBinding binding;
  private Timer timer;

  /**
   * @param pingTimeout ms after the connection sends ping if it sent nothing, 0 never
   * @param closeTimeout ms after the connection is closed if it received nothing, 0 never
   * @param buffersPool byte arrays of the default MTU
   */
  protected TcpFactory(int port, int defaultMtu, int pingTimeout, int closeTimeout,
                       boolean tcpNoDelay, ObjectPool buffersPool, Log log) {
    this.port = port;
    this.defaultMtu = defaultMtu;
    this.pingTimeout = pingTimeout;
    this.closeTimeout = closeTimeout;
    this.tcpNoDelay = tcpNoDelay;
    this.buffersPool = buffersPool;
    this.log = log;
  }

  /** @return a buffer of the default MTU from the pool */
  public byte[] getBuffer() {
    return (byte[]) buffersPool.get();
  }

  /** Sets who hears of connections and packets. */
  public void setListener(TcpListener listener) {
    this.listener = listener;
  }

  /**
   * Starts accepting connections on the port and the keep-alive timer.
   *
   * @throws IOException if the port can't be bound
   */
  public void start() throws IOException {
    binding = createTcpBinding(port);
    binding.setup();
    int period = Math.min(pingTimeout > 0 ? pingTimeout : closeTimeout,
                          closeTimeout > 0 ? closeTimeout : pingTimeout) / 2;
    if (period > 0) {
      timer = new Timer("TCP keep-alive: " + port, true);
      timer.schedule(new TimerTask() {
        public void run() {
          keepAlive();
        }
      }, period, period);
    }
  }

  /**
   * Opens a connection.
   *
   * @param url <code>scheme://host:port</code>
   * @param localPort local port to bind, 0 any
   * @return the open connection
   * @throws IOException if it can't be opened or was closed during setup
   */
  public TcpConnection connect(String url, int localPort) throws IOException {
    checkURL(url);
    String address = url.substring(getProtocolScheme().length() + 3);
    int colon = address.lastIndexOf(':');
    Socket socket = getSocket(address.substring(0, colon),
                              Integer.parseInt(address.substring(colon + 1)), localPort);
    TcpConnection connection = createTcpConnection(url, socket);
    connection.setup();
    return connection;
  }

  /** Stops accepting and closes every open connection. */
  public void close() {
    if (timer != null) {
      timer.cancel();
    }
    if (binding != null) {
      binding.close();
    }
    for (TcpConnection connection : connections) {
      connection.close(1, null);
    }
  }

  /** Pings the connections that sent nothing and closes those that received nothing. */
  private void keepAlive() {
    long now = System.currentTimeMillis();
    for (TcpConnection connection : connections) {
      if (closeTimeout > 0 && now - connection.lastReceived >= closeTimeout) {
        connection.close(2, "Nothing received for " + closeTimeout + " ms.");
      } else if (pingTimeout > 0 && now - connection.lastSent >= pingTimeout) {
        connection.ping();
      }
    }
  }

  protected abstract TcpBinding createTcpBinding(int port);

  protected abstract TcpConnection createTcpConnection(String url, Socket socket) throws IOException;

  protected abstract String getProtocolScheme();

  protected abstract void checkURL(String url) throws IOException;

  protected abstract Socket getSocket(String host, int port, int localPort)
                                          throws UnknownHostException, IOException;
}
