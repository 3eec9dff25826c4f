package org.zeroturnaround.http.apache;

import org.zeroturnaround.bundled.org.apache.http.conn.ClientConnectionManager;
import org.zeroturnaround.bundled.org.apache.http.impl.client.DefaultHttpClient;

/**
 * The bundled HttpClient 4 client that the licensing and the IDE side use.
 */
public class Java14DefaultHttpClient extends DefaultHttpClient {

  public Java14DefaultHttpClient() {
    super();
  }

  public Java14DefaultHttpClient(ClientConnectionManager connectionManager) {
    super(connectionManager);
  }
}
