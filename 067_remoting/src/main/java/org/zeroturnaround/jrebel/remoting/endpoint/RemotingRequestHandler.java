/*
 * Serves one remoting HTTP call. The constructor reads the headers, finds the target module and,
 * for encrypted calls, decrypts the real headers with the AES key stored for that module. execute
 * then picks a RemotingRequest subclass from the headers, runs it and writes its headers and gzip
 * body back, encrypting both when the call was encrypted. Request subclasses read the request body
 * through getInputStream, which decrypts it when needed and then unzips it. Keys are looked up in
 * a static map shared by all handlers, which is filled through registerSymmetricKey.
 */
package org.zeroturnaround.jrebel.remoting.endpoint;

import com.talnolio.jrebel.bouncycastle.util.encoders.Hex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import java.io.OutputStream;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.remoting.RemotingApp;
import org.zeroturnaround.javarebel.remoting.RemotingManager;
import org.zeroturnaround.javarebel.remoting.RemotingManagerFactory;
import org.zeroturnaround.javarebel.remoting.RemotingRequestFacade;
import org.zeroturnaround.javarebel.remoting.RemotingResponseFacade;
import org.zeroturnaround.jrebel.remoting.AESCipher;
import org.zeroturnaround.jrebel.remoting.IoUtil;
import org.zeroturnaround.jrebel.remoting.endpoint.requests.BeginTransactionRequest;
import org.zeroturnaround.jrebel.remoting.endpoint.requests.CommitTransactionRequest;
import org.zeroturnaround.jrebel.remoting.endpoint.requests.HandshakeRequest;
import org.zeroturnaround.jrebel.remoting.endpoint.requests.RollbackTransactionRequest;
import org.zeroturnaround.jrebel.remoting.endpoint.requests.UploadFileRequest;

/**
 * Generic HttpServletRequest handler.
 */
public class RemotingRequestHandler {

  private static final Logger logger = LoggerFactory.getInstance().productPrefix("Remoting");
  private static final RemotingManager manager = RemotingManagerFactory.getInstance();
  /**
   * Maps remoting id to AES key. It is wrapped as a synchronized map because it is static and
   * shared by every handler instance.
   */
  private static final Map symmetricKeys = Collections.synchronizedMap(new HashMap());

  private final RemotingRequestFacade req;
  private final RemotingResponseFacade resp;
  private final RebelServletContext context;

  private final RemotingApp remotingApp;
  private final CaseInsensitiveMap headers;
  /**
   * Set once in the constructor; it decides whether the request body, the response headers and the
   * response body go through AES.
   */
  private final boolean isEncrypted;

  /**
   * Registering again for the same id replaces the earlier key.
   */
  public static void registerSymmetricKey(String remotingId, byte[] key) {
    symmetricKeys.put(remotingId, key);
  }

  /**
   * An unknown module id or hash throws RemotingException straight to whoever constructs the
   * handler, since execute has not run yet.
   */
  public RemotingRequestHandler(RemotingRequestFacade req, RemotingResponseFacade resp, RebelServletContext ctx) {
    this.req = req;
    this.resp = resp;
    this.context = ctx;

    CaseInsensitiveMap headers = new CaseInsensitiveMap(req);

    logger.log("Raw headers: " + headers);

    String signature = headers.get("x-rebel-signature");
    String encryptedHeaders = headers.get("x-rebel-headers");

    // Plain call: x-rebel-id holds the module id itself.
    if (signature == null && encryptedHeaders == null) {
      this.isEncrypted = false;
      String remotingId = headers.get("x-rebel-id");
      this.remotingApp = manager.find(remotingId);
      if (remotingApp == null) {
        throw new RemotingException(ErrorCodes.UNKNOWN_REBEL_ID, "Remoting module'" + remotingId + "' was not found");
      }
      this.headers = headers;
    } else {
      // signed or encrypted requests identify the module by its hash
      String remotingHash = headers.get("x-rebel-id");
      this.remotingApp = manager.findByHash(remotingHash);
      if (remotingApp == null) {
        throw new RemotingException(ErrorCodes.UNKNOWN_REBEL_HASH, "Remoting module'" + remotingHash + "' was not found");
      }

      // Only x-rebel-headers makes the call encrypted. A signature alone leaves the headers as
      // received, and createRemotingRequest then turns the call into a handshake.
      if (encryptedHeaders != null) {
        this.isEncrypted = true;
        // The key is looked up by the module's remoting id, so it must already be registered for
        // this module. Any failure to decrypt becomes a RemotingException with code UNKNOWN.
        this.headers = decryptHeaders(encryptedHeaders, getSharedKey());
        logger.log("Decrypted headers: " + this.headers);
      } else {
        this.isEncrypted = false;
        this.headers = headers;
      }
    }

  }

  private byte[] getSharedKey() {
    return (byte[]) symmetricKeys.get(remotingApp.getRemotingId());
  }

  /**
   * Reverses encryptHeaders: hex decode, AES decrypt, then Java deserialization of a Map. Class
   * resolution is limited to the names in isHeaderClass, and any other class stops reading with
   * InvalidClassException.
   */
  private CaseInsensitiveMap decryptHeaders(String data, byte[] symmetricKey) {
    try {
      AESCipher cipher = new AESCipher(symmetricKey);
      byte[] bytes = Hex.decode(data);

      bytes = cipher.decrypt(bytes);
      ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
        protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
          if (!isHeaderClass(desc.getName())) {
            throw new InvalidClassException(desc.getName(), "Unexpected class in headers");
          }
          return super.resolveClass(desc);
        }
      };
      // Keys must be Strings, since CaseInsensitiveMap casts them when it copies the map.
      Map headers = (Map) in.readObject();
      return new CaseInsensitiveMap(headers);
    } catch (Exception e) {
      throw new RemotingException(ErrorCodes.UNKNOWN, "Failed to decrypt headers", e);
    }
  }

  private static boolean isHeaderClass(String name) {
    return "java.lang.String".equals(name)
        || "java.util.HashMap".equals(name)
        || "java.util.LinkedHashMap".equals(name)
        || "java.util.Hashtable".equals(name)
        || "java.util.TreeMap".equals(name);
  }

  /**
   * The map is serialized, AES-encrypted and hex-encoded so that it fits into the single
   * x-rebel-headers value; on failure the cause is not attached.
   */
  private String encryptHeaders(Map headers, byte[] symmetricKey) {
    try {
      byte[] bytes = serialize(headers);
      AESCipher cipher = new AESCipher(symmetricKey);

      bytes = cipher.encrypt(bytes);
      return new String(Hex.encode(bytes));
    } catch (Exception e) {
      throw new RemotingException(ErrorCodes.UNKNOWN, "Failed to encrypt response headers");
    }
  }

  private byte[] serialize(Map obj) throws IOException {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(buf);
    out.writeObject(obj);
    // Closing flushes the object stream's buffered data into buf before the bytes are taken.
    out.close();
    return buf.toByteArray();
  }

  /**
   * On success the headers are written before the body. On failure only x-rebel-response and
   * x-rebel-responseMessage are sent, with the exception's own code for RemotingException and
   * UNKNOWN for anything else. In encrypted mode these error headers are encrypted too.
   */
  public void execute() {

    try {
      RemotingResponse response = createRemotingRequest().execute();
      writeHeaders(response.getHeaders());
      writeResponseBody(response);
    } catch (RemotingException re) {
      logger.errorEcho(re);
      Map headers = new HashMap();
      headers.put("x-rebel-response", re.getErrCode());
      headers.put("x-rebel-responseMessage", re.getMessage());
      writeHeaders(headers);
    } catch (Throwable e) {
      logger.errorEcho(e);
      Map headers = new HashMap();
      headers.put("x-rebel-response", ErrorCodes.UNKNOWN);
      headers.put("x-rebel-responseMessage", e.getMessage());
      writeHeaders(headers);
    }

  }

  /**
   * In encrypted mode the whole map is sent as one hex value under x-rebel-headers. Otherwise each
   * entry becomes its own header, with its key and value cast to String.
   */
  private void writeHeaders(Map headers) {
    logger.log("Writing response headers: " + headers);
    if (isEncrypted) {
      logger.log("Setting header x-rebel-headers");
      resp.setHeader("x-rebel-headers", encryptHeaders(headers, getSharedKey()));
    } else {
      for (Iterator entries = headers.entrySet().iterator(); entries.hasNext();) {
        Map.Entry entry = (Map.Entry) entries.next();
        String key = (String) entry.getKey();
        String value = (String) entry.getValue();
        logger.log("Setting header " + key + " = " + value);
        resp.setHeader(key, value);
      }
    }
  }

  /**
   * Null content means the command wrote no body, so nothing is sent. The content is the gzip data
   * from RemotingResponse; in encrypted mode it is AES-encrypted as one array.
   */
  private void writeResponseBody(RemotingResponse response) {
    logger.trace("Writing response body");
    try {
      byte[] bytes = response.getContent();
      if (bytes == null) {
        logger.trace("No content");
        return;
      }
      logger.log("Writing response body. Length: " + bytes.length);
      logger.log(new String(bytes, "UTF-8"));

      OutputStream out = resp.getOutputStream();
      if (isEncrypted) {
        logger.log("Encrypting response body");
        AESCipher cipher = new AESCipher(getSharedKey());
        out.write(cipher.encrypt(bytes));
      } else {
        out.write(bytes);
      }

      out.flush();
    } catch (IOException e) {
      throw new RemotingException(ErrorCodes.UNKNOWN, "Failed to write response body");
    }
  }

  /**
   * The first matching header wins: x-rebel-path, then x-rebel-signature, then
   * x-rebel-transaction. For example, x-rebel-transaction set to commit gives a
   * CommitTransactionRequest, but adding x-rebel-path turns the same call into an upload. A
   * transaction value other than begin, commit or rollback falls through to UNKNOWN_COMMAND.
   */
  private RemotingRequest createRemotingRequest() {
    if (headers.containsKey("x-rebel-path")) {
      return new UploadFileRequest(this);
    } else if (headers.containsKey("x-rebel-signature")) {
      return new HandshakeRequest(this);
    } else if (headers.containsKey("x-rebel-transaction")) {
      String cmd = headers.get("x-rebel-transaction");
      if (cmd.equals("begin")) {
        return new BeginTransactionRequest(this);
      } else if (cmd.equals("commit")) {
        return new CommitTransactionRequest(this);
      } else if (cmd.equals("rollback")) {
        return new RollbackTransactionRequest(this);
      }
    }
    throw new RemotingException(ErrorCodes.UNKNOWN_COMMAND, "Unknown command, please make sure both JRebel is up to date");

  }

  public CaseInsensitiveMap getHeaders() {
    return headers;
  }

  public RemotingApp getRemotingApp() {
    return remotingApp;
  }

  /**
   * The body is gzip data in both modes; an encrypted body is decrypted first and then unzipped.
   * GZIPInputStream reads the gzip header as soon as it is created, so a body that is not gzip
   * fails here with a RemotingException.
   */
  public InputStream getInputStream() {
    try {
      InputStream in = req.getInputStream();
      if (isEncrypted) {
        in = decryptPayload(in, (byte[]) symmetricKeys.get(remotingApp.getRemotingId()));
      }
      return new GZIPInputStream(in);
    } catch (IOException e) {
      throw new RemotingException(ErrorCodes.UNKNOWN, "Error opening InputStream", e);
    }
  }

  private InputStream decryptPayload(InputStream encrypted, byte[] key) {
    AESCipher cipher = new AESCipher(key);
    // The body becomes one byte array for the cipher, so it is held in memory in full.
    byte[] buf = IoUtil.getBytesAndClose(encrypted);
    return new ByteArrayInputStream(cipher.decrypt(buf));
  }

  public RebelServletContext getServletContext() {
    return this.context;
  }

}
