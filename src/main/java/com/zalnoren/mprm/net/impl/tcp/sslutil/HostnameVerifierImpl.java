package com.zalnoren.mprm.net.impl.tcp.sslutil;

import com.zalnoren.mprm.net.impl.Log;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Checks that the peer's certificate names the host: a DNS or IP subject alternative name,
 * or the CN when the certificate has none.
 */
public class HostnameVerifierImpl implements HostnameVerifier {

  private final Log log;

  /** @param log hears why a host was not verified */
  public HostnameVerifierImpl(Log log) {
    this.log = log;
  }

  /** @see HostnameVerifier#verify(String, SSLSession) */
  public boolean verify(String host, SSLSession session) {
    try {
      X509Certificate cert = (X509Certificate) session.getPeerCertificates()[0];
      Collection<List<?>> altNames = cert.getSubjectAlternativeNames();
      if (altNames != null) {
        for (List<?> name : altNames) {
          int type = (Integer) name.get(0);
          if ((type == 2 || type == 7) && host.equalsIgnoreCase((String) name.get(1))) {
            return true;
          }
        }
        return false;
      }
      for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns()) {
        if (rdn.getType().equalsIgnoreCase("CN") && host.equalsIgnoreCase(rdn.getValue().toString())) {
          return true;
        }
      }
    } catch (Exception e) {
      log.debug("Host not verified: " + host, e);
    }
    return false;
  }
}
