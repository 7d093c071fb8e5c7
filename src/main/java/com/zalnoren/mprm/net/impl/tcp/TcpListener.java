package com.zalnoren.mprm.net.impl.tcp;

/**
 * Hears of the connections of a <code>TcpFactory</code>.
 */
public interface TcpListener {

  /** A connection was opened, incoming or outgoing. */
  void connectionOpened(TcpConnection connection);

  /** A packet was received. The listener disposes it when done. */
  void packetReceived(TcpPacket packet);

  /**
   * A connection was closed.
   *
   * @param reason 1 closed by the peer or the user, 2 error, 3 incompatible version
   * @param message may be null
   */
  void connectionClosed(TcpConnection connection, int reason, String message);
}
