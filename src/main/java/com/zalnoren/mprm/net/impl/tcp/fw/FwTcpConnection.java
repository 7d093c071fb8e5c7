package com.zalnoren.mprm.net.impl.tcp.fw;

import com.zalnoren.mprm.net.impl.tcp.TcpBinding;
import com.zalnoren.mprm.net.impl.tcp.TcpConnection;
import com.zalnoren.mprm.net.impl.tcp.TcpFactory;
import com.zalnoren.mprm.net.impl.tcp.TcpPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * TCP connection for framework end.
 * Handles incoming and outgoing messages over the socket.
 */
public class FwTcpConnection extends TcpConnection implements Runnable {

  /** TCP socket timeout constant */
  private static final int SO_TIMEOUT = Integer.getInteger("mprm.tcp.so_timeout", 0);

  private DataInputStream input;

  private DataOutputStream output;

  /**
   * Creates connection from client endpoint.
   *
   * @param factory
   * @param url used to establish the connection
   * @param socket
   * @throws IOException if connection can not be established
   */
  public FwTcpConnection(TcpFactory factory, String url, Socket socket) throws IOException {
    super(factory, url, socket, null, (byte) 1);
  }

  /**
   * Provides TCP protocol version.
   *
   * @return current TCP protocol version
   */
  public int getVersion() {
    return 3;
  }

  /**
  * Creates connection from server endpoint.
  *
  * @param factory
  * @param socket
  * @param bind
  */
  public FwTcpConnection(TcpFactory factory, Socket socket, TcpBinding bind) {
    super(factory, null, socket, bind, (byte) 2);
  }

  /**
   * Prepares the connection for use.
   * @see TcpConnection#doSetup()
   */
  protected void doSetup() throws IOException {
    super.doSetup();

    socket.setSoTimeout(SO_TIMEOUT);
    input = new DataInputStream(socket.getInputStream());
    output = new DataOutputStream(socket.getOutputStream());
      
    // exchange handshake (client sends first, server receives first)
    switch (state) {
      case 1:
        sendHandshake(output);
        receiveHandshake(input);
        break;
      case 2:
        receiveHandshake(input);
        sendHandshake(output);
        break;
      default:
        throw new IOException("Unknown initial state: " + state);
    }

    // start the receiving task
    new Thread(this, "TCP socket reader: " + url).start();
  }

  /**
   * Reads packets from input stream.
   * The method is executed in the separate receiving thread.
   *
   * @see Runnable#run()
   */
  public void run() {
    int type;
    while (state != 5) {
      try {
        type = input.read();
        if (type == -1) {
          close(1, null);
          return;
        }
        switch (type) {

          case 1:
            processData();
            break;

          case 2:
            processPing();
            break;

          case 3:
            processPong();
            break;

          default:
            throw new IOException("Unexpected packet type: " + type);
        }
      } catch (Throwable t) {
        factory.log.debug(this + ": error reading socket.", t);
        String msg = t.getMessage();
        close(2, "IOException while reading socket" +
                                (msg != null ? (": " + msg) : "."));
      }
    }
    if (factory.log.isDebugOn()) {
      factory.log.debug(this + " stopped reading socket.", null);
    }
  }

  /**
   * Sends ping packet.
   * @see TcpConnection#sendPing()
   */
  protected void sendPing() {
    sendControlMessage(2);
  }

  /**
   * Sends pong packet.
   * @see TcpConnection#sendPong()
   */
  protected void sendPong() throws IOException {
    sendControlMessage(3);
  }

  /**
   * Sends TCP packet over the socket.
   * @see TcpConnection#sendData(TcpPacket)
   */
  protected void sendData(TcpPacket packet) throws IOException {
    int len = packet.consumed();
    byte[] block = packet.packet();
    block[0] = 1;
    putUnsignedShort(block, 1, len);
    output.write(block, 0, len + 3);
    output.flush();
    packet.dispose();
  }

  /**
   * Uses the socket stream to create new incoming <code>TcpPacket</code>.
   * @see TcpConnection#createIncommingPacket()
   */
  protected TcpPacket createIncommingPacket() throws IOException {
    int len = readUnsignedShort(input);
    if (len > mtu) {
      throw new IOException("Received a packet bigger than the connectin MTU: " +
            len + " > " + mtu);
    }
    byte[] data = factory.getBuffer();
    input.readFully(data, 0, len);
    return new TcpPacket(data, len, this, false);
  }

  protected TcpPacket createOutgoingPacket() {
    return new TcpPacket(
          factory.getBuffer(), 3, mtu - 3, this, true
        );
  }

  /**
   * Overridden to do nothing on close.
   */
  protected void doClose(int reason) {}

  /**
   * @return object to be used for lock on state changes
   */
  protected Object getStateLock() {
    return this;
  }

  /**
   * Sends a control packet of the given type.
   *
   * @param packetType
   */
  private void sendControlMessage(int packetType) {
    if (factory.log.isDebugOn()) {
      factory.log.debug(this + ": Sending " + TcpPacket.typeToString(packetType));
    }
    try {
      output.write(packetType);
      output.flush();
    } catch (IOException ioe) {
      String msg = ioe.getMessage();
      close(2, "IOException while sending " + TcpPacket.typeToString(packetType)
                              + ": " + (msg != null ? (": " + msg) : "."));
    }
  }

  /**
   * Sends handshake metadata
   *
   * @param output
   * @throws IOException if error occurs
   */
  private void sendHandshake(DataOutputStream output) throws IOException {
    byte[] handshake = new byte[4];
    handshake[0] = -85;
    handshake[1] = 3;
    putUnsignedShort(handshake, 2, factory.defaultMtu);
    output.write(handshake);
    output.flush();
    if (factory.log.isDebugOn()) {
      factory.log.debug("Sent id: " + handshake[0] +
                               ", version: " + handshake[1] +
                               ",  mtu: " + factory.defaultMtu, null);
    }
  }

  /**
   * Extracts handshake metadata
   *
   * @param input
   * @throws IOException if error occurs
   */
  private void receiveHandshake(DataInputStream input) throws IOException {
    byte id = input.readByte();
    if (factory.log.isDebugOn()) {
      factory.log.debug("Received id: " + id, null);
    }
    if (id != -85) {
      String msg = "Invalid protocol id. Expected -85" +
                           " but received " + id;
      factory.log.error(msg, null);
      close(2, msg);
      return;
    }

    byte version = input.readByte();
    if (factory.log.isDebugOn()) {
      factory.log.debug("Recevied version: " + version, null);
    }
    if (version != 3) {
      factory.log.error("Incompatible verison. Expected 3" +
                           " but received " + version, null);
      close(3, null);
      return;
    }

    int mtu = readUnsignedShort(input);
    if (factory.log.isDebugOn()) {
      factory.log.debug("Recevied mtu: " + mtu, null);
    }
    if (mtu < 256 || mtu > 16384) {
      factory.log.error("Illegal MTU size " + mtu + ". MTU must be >= " +
                          256 + " and <= " + 16384, null);
      close(2, null);
    } else {
      this.mtu = factory.defaultMtu < mtu ? factory.defaultMtu : mtu;
      if (factory.log.isDebugOn()) {
        factory.log.debug("Using mtu: " + this.mtu, null);
      }
    }
  }

  /**
   * Sets unsigned short into bytes array
   *
   * @param block
   * @param off
   * @param data
   */
  private static void putUnsignedShort(byte[] block, int off, int data) {
    block[off++] = (byte)(data >>> 8);
    block[off++] = (byte) data;
  }

  /**
   * Reads unsigned short
   *
   * @param input
   * @return short
   */
  private static int readUnsignedShort(DataInputStream input) throws IOException {
    return input.readShort() & 0xffff;
  }
}
