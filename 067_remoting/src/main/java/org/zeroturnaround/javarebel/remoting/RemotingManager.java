package org.zeroturnaround.javarebel.remoting;

import java.util.Iterator;
import java.util.Map;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Remoting;
import org.zeroturnaround.javarebel.RemotingConf;
import org.zeroturnaround.jrebel.remoting.RSAHelper;
import org.zeroturnaround.jrebel.remoting.endpoint.ErrorCodes;
import org.zeroturnaround.jrebel.remoting.endpoint.RemotingException;

/**
 * Finds the remote modules. With a password set (rebel.remoting_password) a module answers only
 * requests that the handshake has keyed, which name it by the SHA-1 of its id.
 */
public class RemotingManager {

  public static final String PASSWORD_KEY = "rebel.remoting_password";

  private final Map apps = new java.util.Hashtable();

  public static String getPassword() {
    return ConfigurationFactory.getInstance().getProperty(PASSWORD_KEY);
  }

  public RemotingApp find(String remotingId) {
    RemotingConf conf = Remoting.findConfig(remotingId);
    if (conf != null && getPassword() != null) {
      throw new RemotingException(ErrorCodes.AUTHORISATION_REQUIRED, "Module '" + remotingId + "' requires a password");
    }
    return conf == null ? null : getApp(conf);
  }

  public RemotingApp findByHash(String remotingHash) {
    if (remotingHash == null) {
      return null;
    }
    RemotingConf conf = findConfByHash(remotingHash);
    if (conf == null && Remoting.findConfig(remotingHash) == null) {
      conf = findConfByHash(remotingHash);
    }
    return conf == null ? null : getApp(conf);
  }

  private RemotingConf findConfByHash(String remotingHash) {
    for (Iterator it = java.util.Arrays.asList(Remoting.getConfigs().values().toArray()).iterator(); it.hasNext();) {
      RemotingConf conf = (RemotingConf) it.next();
      if (remotingHash.equals(RSAHelper.getSha1(conf.id))) {
        return conf;
      }
    }
    return null;
  }

  private synchronized RemotingApp getApp(RemotingConf conf) {
    RemotingApp app = (RemotingApp) apps.get(conf.id);
    if (app == null) {
      app = new RemotingApp(conf);
      apps.put(conf.id, app);
    }
    return app;
  }
}
