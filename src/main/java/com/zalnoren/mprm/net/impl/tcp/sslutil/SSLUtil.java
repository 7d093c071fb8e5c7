package com.zalnoren.mprm.net.impl.tcp.sslutil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.osgi.framework.BundleContext;

/**
 * Builds SSL contexts from the configured key and trust stores and prepares SSL sockets.
 */
public class SSLUtil {

  /**
   * Builds a TLS context from <code>mprm.&lt;scheme&gt;.keyStore</code> and
   * <code>mprm.&lt;scheme&gt;.trustStore</code>, both ends alike; an absent store falls back to the JDK default.
   *
   * @throws KeyManagementException if a store can't be loaded
   */
  public SSLContext getSSLCtx(String scheme, boolean client, BundleContext bc)
                                throws NoSuchAlgorithmException, KeyManagementException {
    String prefix = "mprm." + scheme + '.';
    try {
      KeyStore keyStore = load(bc, prefix + "keyStore");
      KeyManagerFactory kmf = null;
      if (keyStore != null) {
        kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password(bc, prefix + "keyStore"));
      }
      KeyStore trustStore = load(bc, prefix + "trustStore");
      TrustManagerFactory tmf = null;
      if (trustStore != null) {
        tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore);
      }
      SSLContext ctx = SSLContext.getInstance("TLS");
      ctx.init(kmf != null ? kmf.getKeyManagers() : null,
               tmf != null ? tmf.getTrustManagers() : null, null);
      return ctx;
    } catch (GeneralSecurityException | IOException e) {
      throw new KeyManagementException(e.getMessage());
    }
  }

  /** Asks clients for a certificate when <code>mprm.ssltcp.needClientAuth</code> is true. */
  public void prepareServerSocket(SSLServerSocket ss) {
    ss.setNeedClientAuth(Boolean.getBoolean("mprm.ssltcp.needClientAuth"));
  }

  /** Puts the socket in client mode; the handshake starts on first use. */
  public void prepareSocket(SSLSocket socket) {
    socket.setUseClientMode(true);
  }

  private static KeyStore load(BundleContext bc, String property)
                                 throws GeneralSecurityException, IOException {
    String file = bc.getProperty(property);
    if (file == null) {
      return null;
    }
    String type = bc.getProperty(property + "Type");
    KeyStore store = KeyStore.getInstance(type != null ? type : KeyStore.getDefaultType());
    try (InputStream in = new FileInputStream(file)) {
      store.load(in, password(bc, property));
    }
    return store;
  }

  private static char[] password(BundleContext bc, String property) {
    String password = bc.getProperty(property + "Password");
    return password != null ? password.toCharArray() : null;
  }
}
