/*
 * Each end runs in its own Felix framework whose properties point at key stores made once with
 * keytool, and tests reach the transport only through the TcpFactory service the activator
 * registers. Each End keeps the opened connections, received packets and close reasons it hears in
 * one queue, in arrival order, and tests check that order with next. Every started End goes into
 * ends before its activator starts, so stop closes its factory and framework after each test, even
 * one that failed partway.
 */
package com.zalnoren.mprm.net.impl.tcp;

import static org.junit.jupiter.api.Assertions.*;

import com.zalnoren.mprm.net.impl.tcp.fw.ssl.FwSSLTcpActivator;
import com.zalnoren.mprm.net.impl.tcp.sslutil.SSLUtil;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.security.KeyManagementException;
import java.util.*;
import java.util.concurrent.*;

import org.apache.felix.framework.Felix;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

/**
 * Starts the activator in Felix and uses its TcpFactory service as another bundle would.
 */
class SSLTcpTest {

  static {
    // Set in a static block so the properties exist before any framework or activator in this
    // class starts.
    System.setProperty("mprm.ssltcp.hostnameVerification", "true");
    System.setProperty("mprm.tcp.connect_timeout", "5000");
  }

  @TempDir
  static Path dir;
  final List<End> ends = new ArrayList<>();

  /** One started bundle: its service and what its listener heard. */
  static class End implements TcpListener {
    /**
     * One queue holds three event types; next casts the head, so a wrong expected type throws
     * ClassCastException, and a five-second wait with no event gives null.
     */
    final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    final FwSSLTcpActivator activator = new FwSSLTcpActivator();
    Framework framework;
    BundleContext bc;
    TcpFactory factory;
    int port;

    public void connectionOpened(TcpConnection connection) {
      events.add(connection);
    }

    public void packetReceived(TcpPacket packet) {
      events.add(packet);
    }

    public void connectionClosed(TcpConnection connection, int reason, String message) {
      // Only the reason is queued, so tests read it with next(Integer.class) and never see which
      // connection closed.
      events.add(reason);
    }

    <T> T next(Class<T> type) throws InterruptedException {
      return type.cast(events.poll(5, TimeUnit.SECONDS));
    }
  }

  @BeforeAll
  static void makeKeyStores() throws Exception {
    // Both stores name CN=localhost but hold different key pairs; only trusted serves as the trust
    // store in start, so a certificate from untrusted is not in any end's trust store.
    for (String name : new String[] {"trusted", "untrusted"}) {
      assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
          "-keyalg", "EC", "-dname", "CN=localhost", "-alias", name, "-keystore", dir + "/" + name,
          "-storepass", "secret").inheritIO().start().waitFor());
    }
  }

  End start(int mtu, String... properties) throws Exception {
    End end = new End();
    // Binds an ephemeral port and releases it so the end can listen on a known port.
    try (ServerSocket free = new ServerSocket(0)) {
      end.port = free.getLocalPort();
    }
    // A storage directory per port keeps the frameworks apart; ping 100 ms and close 400 ms give a
    // keep-alive period of min(100, 400) / 2 = 50 ms.
    Map<String, String> config = new HashMap<>(Map.of("org.osgi.framework.storage", dir + "/felix" + end.port,
        "mprm.ssltcp.port", "" + end.port, "mprm.tcp.mtu", "" + mtu,
        "mprm.tcp.ping_timeout", "100", "mprm.tcp.close_timeout", "400",
        "mprm.ssltcp.keyStore", dir + "/trusted", "mprm.ssltcp.keyStorePassword", "secret",
        "mprm.ssltcp.trustStore", dir + "/trusted", "mprm.ssltcp.trustStorePassword", "secret"));
    // Extra arguments are key and value pairs that replace defaults, such as the key store or its
    // password.
    for (int i = 0; i < properties.length; i += 2) {
      config.put(properties[i], properties[i + 1]);
    }
    end.framework = new Felix(config);
    end.framework.start();
    ends.add(end);
    end.bc = end.framework.getBundleContext();
    // The activator is started by hand with the system bundle's context, whose getProperty reads
    // this config map.
    end.activator.start(end.bc);
    end.factory = end.bc.getService(end.bc.getServiceReference(TcpFactory.class));
    end.factory.setListener(end);
    return end;
  }

  /** Connects client to server: the outgoing end, then the incoming one. */
  static TcpConnection[] connect(End client, End server) throws Exception {
    TcpConnection out = client.factory.connect("ssltcp://localhost:" + server.port, 0);
    assertSame(out, client.next(TcpConnection.class));
    return new TcpConnection[] {out, server.next(TcpConnection.class)};
  }

  static void send(TcpConnection connection, String text) throws IOException {
    TcpPacket packet = connection.newPacket();
    packet.write(text.getBytes(), 0, text.length());
    connection.send(packet);
  }

  static String read(TcpPacket packet) {
    byte[] b = new byte[100];
    return new String(b, 0, packet.read(b, 0, b.length));
  }

  /** A peer that makes the TLS handshake and then sends id, version and MTU. */
  static Socket rawPeer(End server, int id, int version, int mtu) throws Exception {
    Socket socket = new SSLUtil().getSSLCtx("ssltcp", true, server.bc).getSocketFactory()
        .createSocket("localhost", server.port);
    // Four bytes: id, version, then MTU high byte and low byte; for example, 4096 becomes 0x10,
    // 0x00.
    socket.getOutputStream().write(new byte[] {(byte) id, (byte) version, (byte) (mtu >> 8), (byte) mtu});
    return socket;
  }

  @AfterEach
  void stop() throws Exception {
    for (End end : ends) {
      if (end.factory != null) {
        end.factory.close();
      }
      end.framework.stop();
    }
  }

  @Test
  void startRegistersAndListensStopFreesPort() throws Exception {
    End end = start(4096);
    rawPeer(end, 0xab, 3, 4096);
    assertNotNull(end.next(TcpConnection.class));
    end.activator.stop(end.bc);
    assertNull(end.bc.getServiceReference(TcpFactory.class));
    // After the pause, rebinding the port must succeed, which shows stop released it.
    Thread.sleep(100);
    new ServerSocket(end.port).close();
  }

  @Test
  void connectOpensBothEndsWithSmallerMtu() throws Exception {
    // The client asks for 1024 and the server for 4096; both ends must end up at 1024.
    for (TcpConnection end : connect(start(1024), start(4096))) {
      assertEquals(3, end.state);
      assertEquals(1024, end.mtu);
    }
  }

  @Test
  void carriesDataBothWaysWithinMtu() throws Exception {
    End client = start(1024);
    End server = start(4096);
    TcpConnection[] pair = connect(client, server);
    send(pair[0], "hello");
    assertEquals("hello", read(server.next(TcpPacket.class)));
    send(pair[1], "back");
    assertEquals("back", read(client.next(TcpPacket.class)));
    // On a 1024 MTU, writing 1022 bytes must fail because outgoing data follows a header inside
    // the MTU.
    assertThrows(IOException.class, () -> pair[1].newPacket().write(new byte[1022], 0, 1022));
  }

  @Test
  void keepsIdlePairOpenAndClosesSilentPeer() throws Exception {
    End server = start(4096);
    End client = start(4096);
    connect(client, server);
    // 1000 ms is more than twice the 400 ms close timeout; the 100 ms pings keep both ends
    // receiving, so the client hears no close.
    Thread.sleep(1000);
    assertNull(client.events.poll());
    // The raw peer never answers pings, so after 400 ms with nothing received the server closes it
    // with reason 2.
    rawPeer(server, 0xab, 3, 4096);
    assertNotNull(server.next(TcpConnection.class));
    assertEquals(2, server.next(Integer.class));
  }

  @Test
  void closeTellsPeer() throws Exception {
    End server = start(4096);
    connect(start(4096), server)[0].close(1, null);
    assertEquals(1, server.next(Integer.class));
  }

  @Test
  void refusesWrongIdVersionOrMtu() throws Exception {
    End server = start(4096);
    // Each case is id, version, MTU and the expected close reason; only the wrong version gives 3.
    int[][] cases = {{0, 3, 4096, 2}, {0xab, 4, 4096, 3}, {0xab, 3, 255, 2}, {0xab, 3, 16385, 2}};
    for (int[] c : cases) {
      rawPeer(server, c[0], c[1], c[2]);
      assertEquals(c[3], server.next(Integer.class));
    }
  }

  @Test
  void refusesBadHostSchemeCertificateOrKeyStore() throws Exception {
    End server = start(4096);
    TcpFactory client = start(4096).factory;
    End untrusted = start(4096, "mprm.ssltcp.keyStore", dir + "/untrusted");
    assertEquals("Bad hostname!", assertThrows(IOException.class,
        () -> client.connect("ssltcp://127.0.0.1:" + server.port, 0)).getMessage());
    // A fresh connection must still succeed within nine seconds after the failed attempts.
    assertTimeoutPreemptively(java.time.Duration.ofSeconds(9), () -> connect(start(4096), server));
    assertThrows(IOException.class, () -> client.connect("tcp://localhost:" + server.port, 0));
    assertThrows(IOException.class, () -> client.connect("ssltcp://localhost:" + untrusted.port, 0));
    assertThrows(IllegalArgumentException.class, () -> client.connect("ssltcp://localhost:70000", 0));
    // A wrong password makes the store fail to load, which getSSLCtx rethrows as
    // KeyManagementException.
    assertThrows(KeyManagementException.class, () -> start(4096, "mprm.ssltcp.keyStorePassword", "wrong"));
  }
}
