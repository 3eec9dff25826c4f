package com.talnolio.jrebel.remoting.net;

import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.RemotingException.ErrorCode;
import com.talnolio.jrebel.remoting.Transaction;
import com.talnolio.jrebel.remoting.crypto.AESCipher;
import com.talnolio.jrebel.remoting.util.IoUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.zeroturnaround.bundled.org.apache.http.Header;
import org.zeroturnaround.bundled.org.apache.http.HttpResponse;
import org.zeroturnaround.bundled.org.apache.http.util.EntityUtils;
import org.zeroturnaround.bundled.org.bouncycastle.util.encoders.Hex;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.remoting.RSAHelper;

/**
 * Speaks the remoting protocol of one transaction with the server's remoting endpoint: each
 * request is a POST whose x-rebel-* headers say what to do, with a file's content gzipped in the
 * body. Where the server has a remoting password, a handshake first proves that the IDE knows it
 * (x-rebel-salt, x-rebel-signature); from then on the module is named by the SHA-1 of its id and
 * the headers and bodies travel AES-encrypted (x-rebel-headers) under the key both sides derive.
 */
public class RemotingClient {

  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(RemotingClient.class);

  /**
   * The server's answer: its x-rebel-* headers, decrypted where the request was encrypted, and its
   * body.
   */
  public static class RemotingHttpResponse {

    private final Map<String, String> headers;
    private final byte[] body;

    RemotingHttpResponse(Map<String, String> headers, byte[] body) {
      this.headers = headers;
      this.body = body;
    }

    /**
     * @return "OK", "SYNC_NEEDED" or an error code, or null where the server sent none (no remoting
     *         endpoint at that URL)
     */
    public String getRebelResponse() {
      return headers.get("x-rebel-response");
    }

    public String getResponseMessage() {
      return headers.get("x-rebel-responseMessage");
    }

    public String getTransactionId() {
      return headers.get("x-rebel-transactionId");
    }

    public String getDeploymentId() {
      return headers.get("x-rebel-deploymentId");
    }

    public String getServerVersion() {
      return headers.get("x-rebel-version");
    }

    /**
     * @return the unzipped body (the hashes of the server's files after SYNC_NEEDED)
     */
    public InputStream getResponseBody() {
      if (body == null || body.length == 0) {
        return new ByteArrayInputStream(new byte[0]);
      }
      try {
        return new GZIPInputStream(new ByteArrayInputStream(body));
      }
      catch (IOException e) {
        throw new RemotingException(ErrorCode.ERR_IO_EXCEPTION, e);
      }
    }
  }

  private final Transaction transaction;
  private HttpClientHelper http;
  private volatile AESCipher cipher;

  public RemotingClient(Transaction transaction) {
    this.transaction = transaction;
  }

  /**
   * Opens a transaction, after the handshake where a remoting password is set.
   */
  public RemotingHttpResponse beginTransaction() {
    String password = transaction.getRemoteServer().getPassword();
    if (password != null && cipher == null) {
      handshake(password);
    }
    Map<String, String> headers = new HashMap<String, String>();
    headers.put("x-rebel-transaction", "begin");
    headers.put("x-rebel-sessionId", transaction.getProject().getSessionId());
    if (transaction.getDeploymentId() != null) {
      headers.put("x-rebel-deploymentId", transaction.getDeploymentId());
    }
    return send(headers, null);
  }

  public RemotingHttpResponse uploadFile(RebelAction action) throws IOException {
    Map<String, String> headers = new HashMap<String, String>();
    headers.put("x-rebel-transactionId", transaction.getId());
    headers.put("x-rebel-path", action.rebelFile.getRemotePath());
    headers.put("x-rebel-restype", action.rebelFile.getResType().name());
    byte[] body = null;
    if (action.opType == OpType.fileDeleted) {
      headers.put("x-rebel-optype", "delete");
    }
    else {
      headers.put("x-rebel-optype", "add/change");
      InputStream in = action.rebelFile.getSource().getInputStream();
      if (in == null) {
        throw new IOException("Cannot read " + action.rebelFile.getSource().getPath());
      }
      body = IoUtil.getBytesAndClose(in);
      headers.put("x-rebel-hash", IoUtil.getMd5(new ByteArrayInputStream(body)));
    }
    return send(headers, body);
  }

  public RemotingHttpResponse commitTransaction() {
    return send(transactionCommand("commit"), null);
  }

  public RemotingHttpResponse rollbackTransaction() {
    return send(transactionCommand("rollback"), null);
  }

  public synchronized void close() {
    if (http != null) {
      http.close();
    }
  }

  private Map<String, String> transactionCommand(String command) {
    Map<String, String> headers = new HashMap<String, String>();
    headers.put("x-rebel-transaction", command);
    headers.put("x-rebel-transactionId", transaction.getId());
    return headers;
  }

  /**
   * Proves to the server that the IDE knows the password, and keeps the AES key that the server
   * derives the same way from the password and the salt.
   */
  private void handshake(String password) {
    PasswordBasedSecurityHelper security = new PasswordBasedSecurityHelper(password);
    AESCipher aes = security.generateAESCipher();
    String id = getRemotingHash();
    Map<String, String> headers = new HashMap<String, String>();
    headers.put("x-rebel-id", id);
    headers.put("x-rebel-salt", security.getSalt());
    try {
      headers.put("x-rebel-signature",
          security.generateHmac(id.getBytes("UTF-8"), security.getSalt().getBytes("UTF-8"), security.getMacKey()));
      RemotingHttpResponse response = read(getHttp().makePostRequest(headers, null), false);
      if (!"OK".equals(response.getRebelResponse())) {
        throw RemotingException.fromServerResponse(response.getRebelResponse(), response.getResponseMessage(),
            response.getServerVersion());
      }
    }
    catch (IOException e) {
      throw new RemotingException(ErrorCode.ERR_IO_EXCEPTION, e);
    }
    consoleLog.debug("Handshake done with {}", transaction.getUrl());
    cipher = aes;
  }

  private RemotingHttpResponse send(Map<String, String> rebelHeaders, byte[] content) {
    try {
      byte[] body = null;
      if (content != null) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(buf);
        gzip.write(content);
        gzip.close();
        body = buf.toByteArray();
      }
      Map<String, String> headers = new HashMap<String, String>();
      AESCipher aes = cipher;
      if (aes == null) {
        headers.put("x-rebel-id", transaction.getProject().getConf().getId());
        headers.putAll(rebelHeaders);
      }
      else {
        headers.put("x-rebel-id", getRemotingHash());
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(buf);
        out.writeObject(new HashMap<String, String>(rebelHeaders));
        out.close();
        headers.put("x-rebel-headers", Hex.toHexString(aes.encrypt(buf.toByteArray())));
        if (body != null) {
          body = aes.encrypt(body);
        }
      }
      return read(getHttp().makePostRequest(headers, body), aes != null);
    }
    catch (IOException e) {
      throw new RemotingException(ErrorCode.ERR_IO_EXCEPTION, e);
    }
  }

  private RemotingHttpResponse read(HttpResponse response, boolean encrypted) throws IOException {
    Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    for (Header header : response.getAllHeaders()) {
      headers.put(header.getName(), header.getValue());
    }
    byte[] body = response.getEntity() == null ? null : EntityUtils.toByteArray(response.getEntity());
    String encryptedHeaders = headers.get("x-rebel-headers");
    if (encrypted && encryptedHeaders != null) {
      try {
        Map<?, ?> decrypted = (Map<?, ?>) new ObjectInputStream(
            new ByteArrayInputStream(cipher.decrypt(Hex.decode(encryptedHeaders)))).readObject();
        for (Map.Entry<?, ?> header : decrypted.entrySet()) {
          headers.put(String.valueOf(header.getKey()), String.valueOf(header.getValue()));
        }
      }
      catch (ClassNotFoundException e) {
        throw new IOException(e);
      }
      if (body != null && body.length > 0) {
        body = cipher.decrypt(body);
      }
    }
    return new RemotingHttpResponse(headers, body);
  }

  private String getRemotingHash() {
    return RSAHelper.getSha1(transaction.getProject().getConf().getId());
  }

  private synchronized HttpClientHelper getHttp() {
    if (http == null) {
      URL url = transaction.getUrl();
      if (url == null) {
        throw new RemotingException(ErrorCode.INVALID_URL);
      }
      String user = null;
      String password = null;
      if (url.getUserInfo() != null) {
        String[] userInfo = url.getUserInfo().split(":", 2);
        user = userInfo[0];
        password = userInfo.length > 1 ? userInfo[1] : "";
      }
      http = new HttpClientHelper(url, user, password);
    }
    return http;
  }
}
