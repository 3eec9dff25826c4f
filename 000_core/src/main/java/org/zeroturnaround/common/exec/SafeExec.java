package org.zeroturnaround.common.exec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.zeroturnaround.javarebel.integration.util.IoUtil;

/**
 * Runs a command as a child process and collects its exit code and both output streams. Both
 * streams are read at once on their own threads, so a child that fills one pipe never blocks.
 */
public class SafeExec {

  private final String encoding;

  /**
   * @param encoding the charset the child's text output is decoded with.
   */
  public SafeExec(String encoding) {
    this.encoding = encoding;
  }

  /** Runs the command and decodes its output with the platform charset. */
  public static ExecResult execute(String... command) throws IOException {
    return new SafeExec(System.getProperty("file.encoding", "UTF-8")).exec(command);
  }

  /** Runs the command; stdout and stderr come back as text. */
  public ExecResult exec(String... command) throws IOException {
    BinExecResult result = execBinary(command);
    return new ExecResult(result.exitCode, new String(result.output, encoding), result.errorOutput);
  }

  /** Runs the command; stdout comes back as bytes (e.g. a serialized object), stderr as text. */
  public BinExecResult execBinary(String... command) throws IOException {
    Process process = new ProcessBuilder(command).start();
    process.getOutputStream().close();
    StreamReader out = new StreamReader(process.getInputStream());
    StreamReader err = new StreamReader(process.getErrorStream());
    out.start();
    err.start();
    try {
      int exitCode = process.waitFor();
      out.join();
      err.join();
      if (out.failure != null)
        throw out.failure;
      return new BinExecResult(exitCode, out.bytes.toByteArray(), new String(err.bytes.toByteArray(), encoding));
    }
    catch (InterruptedException e) {
      process.destroy();
      Thread.currentThread().interrupt();
      throw new IOException("Interrupted while running " + Arrays.asList(command), e);
    }
  }

  private static class StreamReader extends Thread {
    private final InputStream in;
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    IOException failure;

    StreamReader(InputStream in) {
      this.in = in;
      setDaemon(true);
    }

    @Override
    public void run() {
      try {
        IoUtil.copy(in, bytes);
      }
      catch (IOException e) {
        failure = e;
      }
      finally {
        try {
          in.close();
        }
        catch (IOException ignore) {
        }
      }
    }
  }

  public static class ExecResult {
    public final int exitCode;
    public final String output;
    public final String errorOutput;

    public ExecResult(int exitCode, String output, String errorOutput) {
      this.exitCode = exitCode;
      this.output = output;
      this.errorOutput = errorOutput;
    }
  }

  public static class BinExecResult {
    public final int exitCode;
    public final byte[] output;
    public final String errorOutput;

    public BinExecResult(int exitCode, byte[] output, String errorOutput) {
      this.exitCode = exitCode;
      this.output = output;
      this.errorOutput = errorOutput;
    }
  }
}
