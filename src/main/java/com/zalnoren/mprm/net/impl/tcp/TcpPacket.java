package com.zalnoren.mprm.net.impl.tcp;

import java.io.IOException;

/**
 * TCP packet over a pooled buffer.
 * An outgoing packet is written after the header, an incoming one is read from its start.
 */
public class TcpPacket {

  private final byte[] data;
  private final int off;
  private final int len;
  private final TcpConnection connection;
  private int pos;
  private boolean disposed;

  /** Creates a packet over data from offset 0. */
  public TcpPacket(byte[] data, int len, TcpConnection connection, boolean outgoing) {
    this(data, 0, len, connection, outgoing);
  }

  /**
   * Creates a packet over a part of the buffer.
   *
   * @param len bytes of data, or of space for an outgoing packet
   */
  public TcpPacket(byte[] data, int off, int len, TcpConnection connection, boolean outgoing) {
    this.data = data;
    this.off = off;
    this.len = len;
    this.connection = connection;
  }

  /** Appends bytes to the packet; IOException if they don't fit. */
  public void write(byte[] b, int boff, int blen) throws IOException {
    if (pos + blen > len) {
      throw new IOException("Packet capacity exceeded: " + (pos + blen) + " > " + len);
    }
    System.arraycopy(b, boff, data, off + pos, blen);
    pos += blen;
  }

  /** Reads the next bytes: the count read, -1 at the end. */
  public int read(byte[] b, int boff, int blen) {
    if (pos == len) {
      return -1;
    }
    int n = Math.min(blen, len - pos);
    System.arraycopy(data, off + pos, b, boff, n);
    pos += n;
    return n;
  }

  /** @return bytes written, or read */
  public int consumed() {
    return pos;
  }

  /** @return the whole buffer */
  public byte[] packet() {
    return data;
  }

  /** @return the connection of the packet */
  public TcpConnection getConnection() {
    return connection;
  }

  /** Gives the buffer back to the pool, once. */
  public synchronized void dispose() {
    if (!disposed) {
      disposed = true;
      connection.factory.buffersPool.release(data);
    }
  }

  /** @return the name of a packet type */
  public static String typeToString(int type) {
    switch (type) {
      case 1: return "DATA";
      case 2: return "PING";
      case 3: return "PONG";
      default: return "UNKNOWN(" + type + ")";
    }
  }
}
