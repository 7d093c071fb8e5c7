package com.zalnoren.mprm.net.impl.tcp;

import java.io.IOException;
import java.net.Socket;

/**
 * TCP connection: its state, keep-alive traffic and closing.
 * States: 1 client and 2 server during setup, 3 open, 5 closed.
 */
public abstract class TcpConnection {

  protected final TcpFactory factory;
  protected final String url;
  protected final Socket socket;
  protected volatile byte state;
  protected int mtu;

  volatile long lastSent;
  volatile long lastReceived;
  private final Object sendLock = new Object();

  /**
   * @param url the connection's URL, null on the server end
   * @param binding the binding that accepted the socket, null on the client end
   * @param state initial state, 1 client or 2 server
   */
  protected TcpConnection(TcpFactory factory, String url, Socket socket, TcpBinding binding, byte state) {
    this.factory = factory;
    this.url = url;
    this.socket = socket;
    this.state = state;
    this.mtu = factory.defaultMtu;
  }

  /**
   * Prepares the connection; then it is open and the listener is told.
   *
   * @throws IOException if it fails or the connection was closed meanwhile
   */
  public void setup() throws IOException {
    try {
      doSetup();
    } catch (IOException e) {
      socket.close();
      throw e;
    }
    synchronized (getStateLock()) {
      if (state == 5) {
        throw new IOException("Connection closed during setup.");
      }
      state = 3;
      lastSent = lastReceived = System.currentTimeMillis();
      factory.connections.add(this);
    }
    TcpListener listener = factory.listener;
    if (listener != null) {
      listener.connectionOpened(this);
    }
  }

  /** Sets TCP no-delay as the factory says. */
  protected void doSetup() throws IOException {
    socket.setTcpNoDelay(factory.tcpNoDelay);
  }

  /** @return new empty packet to be sent over this connection */
  public TcpPacket newPacket() {
    return createOutgoingPacket();
  }

  /** Sends the packet and disposes it. */
  public void send(TcpPacket packet) throws IOException {
    synchronized (sendLock) {
      sendData(packet);
      lastSent = System.currentTimeMillis();
    }
  }

  /**
   * Closes the connection once and tells the listener.
   *
   * @param reason 1 closed by the peer or the user, 2 error, 3 incompatible version
   * @param message may be null
   */
  public void close(int reason, String message) {
    synchronized (getStateLock()) {
      if (state == 5) {
        return;
      }
      state = 5;
    }
    doClose(reason);
    try {
      socket.close();
    } catch (IOException e) {
      factory.log.debug(this + ": error closing socket.", e);
    }
    factory.connections.remove(this);
    TcpListener listener = factory.listener;
    if (listener != null) {
      listener.connectionClosed(this, reason, message);
    }
  }

  /** Hands a received packet to the listener, or disposes it when there is none. */
  protected void processData() throws IOException {
    lastReceived = System.currentTimeMillis();
    TcpPacket packet = createIncommingPacket();
    TcpListener listener = factory.listener;
    if (listener != null) {
      listener.packetReceived(packet);
    } else {
      packet.dispose();
    }
  }

  /** Answers a received ping. */
  protected void processPing() throws IOException {
    lastReceived = System.currentTimeMillis();
    synchronized (sendLock) {
      sendPong();
      lastSent = lastReceived;
    }
  }

  /** Notes a received pong. */
  protected void processPong() {
    lastReceived = System.currentTimeMillis();
  }

  /** Sends a ping from the keep-alive timer. */
  void ping() {
    synchronized (sendLock) {
      sendPing();
      lastSent = System.currentTimeMillis();
    }
  }

  protected abstract void sendPing();

  protected abstract void sendPong() throws IOException;

  protected abstract void sendData(TcpPacket packet) throws IOException;

  protected abstract TcpPacket createIncommingPacket() throws IOException;

  protected abstract TcpPacket createOutgoingPacket();

  protected abstract void doClose(int reason);

  protected abstract Object getStateLock();
}
