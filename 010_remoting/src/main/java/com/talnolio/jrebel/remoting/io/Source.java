package com.talnolio.jrebel.remoting.io;

import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.util.IoUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * The local content of a file to upload.
 */
public abstract class Source {

  /**
   * @return the content, or null where there is none (e.g. the file was deleted)
   */
  public abstract InputStream getInputStream() throws IOException;

  public abstract String getPath();

  /**
   * @return the MD5 of the content in hex (32 characters), as the server keeps it; null where
   *         there is no content
   * @throws RemotingException IO_EXCEPTION where the content can't be read
   */
  public String getHash() {
    try {
      InputStream in = getInputStream();
      return in == null ? null : IoUtil.getMd5(in);
    }
    catch (IOException e) {
      throw new RemotingException(RemotingException.ErrorCode.IO_EXCEPTION, e);
    }
  }
}
