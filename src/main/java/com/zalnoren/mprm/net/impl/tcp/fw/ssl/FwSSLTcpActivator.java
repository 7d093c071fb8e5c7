package com.zalnoren.mprm.net.impl.tcp.fw.ssl;

import com.zalnoren.mprm.net.impl.Log;
import com.zalnoren.mprm.net.impl.tcp.TcpFactory;
import com.zalnoren.mprm.net.impl.tcp.sslutil.SSLUtil;
import com.zalnoren.util.pool.ObjectPool;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Starts the SSL TCP factory and registers it as a <code>TcpFactory</code> service.
 */
public class FwSSLTcpActivator implements BundleActivator {

  private Log log;
  private SSLUtil sslUtil;
  private FwSSLTcpFactory factory;
  private ServiceRegistration<?> registration;

  /**
   * Reads the settings, starts the factory listening and registers it.
   *
   * @see BundleActivator#start(BundleContext)
   */
  public void start(BundleContext bc) throws Exception {
    log = new Log(Boolean.parseBoolean(getProperty(bc, "mprm.tcp.debug", "false")));
    sslUtil = new SSLUtil();
    int mtu = Integer.parseInt(getProperty(bc, "mprm.tcp.mtu", "4096"));
    factory = new FwSSLTcpFactory(Integer.parseInt(getProperty(bc, "mprm.ssltcp.port", "1450")), mtu,
                                  Integer.parseInt(getProperty(bc, "mprm.tcp.ping_timeout", "10000")),
                                  Integer.parseInt(getProperty(bc, "mprm.tcp.close_timeout", "30000")),
                                  Boolean.parseBoolean(getProperty(bc, "mprm.tcp.no_delay", "true")),
                                  new ObjectPool(() -> new byte[mtu]), log, bc, this);
    factory.start();
    registration = bc.registerService(TcpFactory.class.getName(), factory, null);
  }

  /**
   * Unregisters the factory and closes it.
   *
   * @see BundleActivator#stop(BundleContext)
   */
  public void stop(BundleContext bc) {
    registration.unregister();
    factory.close();
  }

  /** @return SSL helper of the bundle */
  SSLUtil getSSLUtil() {
    return sslUtil;
  }

  /** @return log of the bundle */
  Log getLog() {
    return log;
  }

  private static String getProperty(BundleContext bc, String key, String def) {
    String value = bc.getProperty(key);
    return value != null ? value : def;
  }
}
