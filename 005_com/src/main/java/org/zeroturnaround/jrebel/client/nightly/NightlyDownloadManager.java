/*
 * Checks for a newer nightly JRebel agent and downloads it on a single background thread,
 * reporting progress to a listener. downloadLatest claims the shared downloadRunning flag and
 * hands downloadLatestImpl to the worker. The worker refreshes the lookup and waits for it, then
 * either reuses an agent already extracted under the per-timestamp cache directory or downloads
 * the zip to a temp file, unpacks it and looks for the agent jar. The listener is asked about
 * cancellation between phases and during the download, and stopSuccess, stopError and the cancel
 * branch clear the flag. The UI-facing methods only read the last lookup response and the flag, so
 * they never block.
 */
package org.zeroturnaround.jrebel.client.nightly;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.bundled.org.apache.commons.io.FileUtils;
import org.zeroturnaround.bundled.org.apache.commons.io.IOUtils;
import org.zeroturnaround.bundled.org.apache.commons.io.input.ProxyInputStream;
import org.zeroturnaround.bundled.org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.zeroturnaround.bundled.org.apache.commons.lang3.tuple.Pair;
import org.zeroturnaround.bundled.org.apache.http.HttpResponse;
import org.zeroturnaround.bundled.org.apache.http.client.methods.HttpGet;
import org.zeroturnaround.bundled.org.apache.http.impl.client.CloseableHttpClient;
import org.zeroturnaround.common.Version;
import org.zeroturnaround.common.util.HttpClientBuilder;
import org.zeroturnaround.http.ProxySettings;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.util.AgentValidationUtil;
import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;
import org.zeroturnaround.zip.ZipUtil;

/**
 * Singleton orchestrating nightly lookup and download
 *
 */
public class NightlyDownloadManager {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(NightlyDownloadManager.class);

  /**
   * The zip is always fetched from this fixed address. The lookup response only supplies the
   * timestamp used for the temp file name and the cache directory.
   */
  private static final String NIGHTLY_URL = "https://update.example/jrebel/jrebel-nightly.zip";

  /**
   * Created eagerly when the class initialises. The constructor is package-private, so other code
   * is expected to use getInstance.
   */
  private static final NightlyDownloadManager instance = new NightlyDownloadManager();

  /**
   * Each pair is an enabled flag plus a tooltip. Only BUTTON_STATE_CAN_DOWNLOAD is enabled, and
   * its tooltip is null.
   */
  public static final Pair<Boolean, String> BUTTON_STATE_DOWNLOAD_IN_PROGRESS = Pair.of(false, "Downloading nightly build ..");
  public static final Pair<Boolean, String> BUTTON_STATE_CANNOT_GET_BUILD_INFO = Pair.of(false, "Cannot download nightly build info from the server.");
  public static final Pair<Boolean, String> BUTTON_STATE_ALREADY_LATEST = Pair.of(false, "You are already running on latest nightly build.");
  public static final Pair<Boolean, String> BUTTON_STATE_CAN_DOWNLOAD = Pair.of(true, null);

  /**
   * Single-threaded, so the worker thread runs one download job at a time.
   */
  private final ExecutorService executor;

  private final NightlyLookup nightlyLookup = new NightlyLookup();

  /**
   * Set to true only by the compareAndSet in downloadLatest. It is cleared by stopSuccess,
   * stopError and the cancellation branch, and it also suppresses refresh while a download runs.
   */
  private final AtomicBoolean downloadRunning = new AtomicBoolean(false);

  /**
   * Visibility and enablement for the button that updates a snapshot agent to the release version;
   * NOT_VISIBLE implies disabled.
   */
  public enum StableButtonState {

    NOT_VISIBLE(false, false),
    VISIBLE_DISABLED(true, false),
    VISIBLE_ENABLED(true, true);

    private final boolean visible;
    private final boolean enabled;

    private StableButtonState(boolean visible, boolean enabled) {
      this.visible = visible;
      this.enabled = enabled;
    }

    public boolean isVisible() {
      return visible;
    }

    public boolean isEnabled() {
      return enabled;
    }

  }

  ;

  NightlyDownloadManager() {
    // Daemon threads keep a pending download from holding the JVM open, and the naming pattern
    // yields names such as rebel-nightly-download-1.
    BasicThreadFactory factory = new BasicThreadFactory.Builder().namingPattern("rebel-nightly-download-%d").daemon(true).build();
    executor = Executors.newSingleThreadExecutor(factory);
  }

  public static NightlyDownloadManager getInstance() {
    return instance;
  }

  public void refresh(NightlyLookupListener listener) {
    // While a download runs, its worker performs its own refresh through getFreshNightlyDto, so
    // outside refreshes are skipped.
    if (!downloadRunning.get()) {
      nightlyLookup.refresh(listener);
    }
  }

  /**
   * Returns a pair of "enabled" flag and tooltip text; the tooltip is null when the button is enabled.
   */
  @NotNull public Pair<Boolean, String> canStartDownloadOrGetDisabledTooltip(@Nullable File currentExternalAgent) {
    // The checks run in priority order: a running download wins over a missing lookup response,
    // which wins over the version check.
    if (downloadRunning.get()) {
      return BUTTON_STATE_DOWNLOAD_IN_PROGRESS;
    }
    if (getLastResponse() == null) {
      return BUTTON_STATE_CANNOT_GET_BUILD_INFO;
    }
    if (isSameVersion(getLastResponse(), currentExternalAgent)) {
      return BUTTON_STATE_ALREADY_LATEST;
    }

    return BUTTON_STATE_CAN_DOWNLOAD;
  }

  /**
   * Compares file locations, not version numbers. It is true only when the current agent is one of
   * the jars inside the cache directory for the latest timestamp. Example: with timestamp T, a
   * current agent at nightly_cache/T/jrebel/jrebel.jar gives true, but only if
   * nightly_cache/T/jrebel/legacy/jrebel.jar also exists, because both jars must be present.
   */
  private boolean isSameVersion(@NotNull NightlyDto lastResponse, @Nullable File currentExternalAgent) {
    if (currentExternalAgent == null || !currentExternalAgent.isFile()) {
      return false;
    }
    File expectedPath = getTargetDir(lastResponse);
    File griffinAgent = getGriffinAgent(expectedPath);
    File legacyAgent = getLegacyAgent(expectedPath);
    if (griffinAgent == null || legacyAgent == null) {
      return false;
    }

    return griffinAgent.equals(currentExternalAgent) || legacyAgent.equals(currentExternalAgent);
  }

  @Nullable public NightlyDto getLastResponse() {
    return nightlyLookup.getLastResponse();
  }

  /**
   * Accepts a listener for feedback
   * Reports an error state immediately when another download is running
   */
  public void downloadLatest(final NightlySetupListener listener) {
    // NEW is reported before the flag is tested, so a rejected call delivers NEW followed by
    // ERROR.
    updateState(listener, NightlyDownloadState.NEW);
    // The atomic compare-and-set guarantees that, of two concurrent callers, only one submits a
    // job.
    if (downloadRunning.compareAndSet(false, true)) {
      executor.submit(new Runnable() {
        @Override public void run() {
          downloadLatestImpl(listener);
        }
      });
    } else {
      // The flag is left untouched because it belongs to the download already running, and unlike
      // stopError no user notification is sent.
      updateState(listener, NightlyDownloadState.ERROR);
      log.warn("Download already in progress");
    }
  }

  /**
   * Returns the state of "stable" button which updates to latest.
   */
  public StableButtonState getStableUpdateButtonState(@Nullable File externalJRebelJar, @NotNull File embeddedGriffinJar) {
    NightlyDto lastResponse = getLastResponse();
    if (lastResponse == null) {
      log.debug("Cannot update - no valid response from server");
      return StableButtonState.NOT_VISIBLE;
    }

    // An external jar that fails path validation hides the button before any version is read.
    if (!AgentValidationUtil.isValidJRebelPath(externalJRebelJar)) {
      log.debug("Cannot update - {} is not a file", externalJRebelJar);
      return StableButtonState.NOT_VISIBLE;
    }

    try {
      // isBefore, Before -> can update
      final Version externalVersion = getVersion(externalJRebelJar);
      // Only a snapshot external agent can make the button visible. It is enabled only when both
      // the embedded and the external versions are before the server's release version. Example:
      // with external 1.0-SNAPSHOT, embedded 0.9 and release 1.0 the button is enabled; if the
      // embedded version is already 1.0 it is visible but disabled.
      if (externalVersion.isSnapshot()) {
        final Version embeddedVersion = getVersion(embeddedGriffinJar);
        if (embeddedVersion.isBefore(lastResponse.releaseVersion) && externalVersion.isBefore(lastResponse.releaseVersion)) {
          log.debug("Can update - is snapshot and newer version available");
          return StableButtonState.VISIBLE_ENABLED;
        } else {
          log.debug("Can update - is snapshot and newer version available");
          return StableButtonState.VISIBLE_DISABLED;
        }
      }

    } catch (Exception e) {
      log.error("Failed to compare versions", e);
    }
    return StableButtonState.NOT_VISIBLE;
  }

  @NotNull public String getNightlyButtonText(@Nullable File agentJar) {
    // The wording depends on whether the given agent is already a snapshot build; an unreadable
    // agent counts as not a snapshot.
    return isSnapshot(agentJar) ? "Update nightly build" : "Switch to latest nightly build";
  }

  private boolean isSnapshot(@Nullable File agentJar) {
    try {
      return getVersion(agentJar).isSnapshot();
    } catch (IllegalArgumentException e) {
      log.trace("Invalid agent file: {}, {}", agentJar, e.getMessage());
      return false;
    }

  }

  private Version getVersion(@Nullable File jrebelJar) {
    return new JRebel(jrebelJar).getVersion();
  }

  /**
   * Runs in worker thread. Does the necessary checks and synchronously downloads the new agent, unpacks it.
   */
  private void downloadLatestImpl(NightlySetupListener listener) {
    // Each phase announces its state first and then checks for cancellation, so a cancel request
    // takes effect at the next phase boundary or during the byte copy.
    try {
      updateState(listener, NightlyDownloadState.CHECKING_LATEST_VERSION);
      NightlyDto dto = getFreshNightlyDto();
      // A null result means the lookup callback reported an error or produced no response.
      if (dto == null) {
        // tell process is complete
        log.error("Couldn't download nightly as version endpoint didn't return valid response");
        stopError(listener);
        return;
      }
      throwErrorIfCancelled(listener);

      File targetDir = getTargetDir(dto);
      // The cache directory is keyed by timestamp, so an extracted agent for the same nightly is
      // reused without downloading. A directory without the agent jar is deleted so extraction
      // starts from an empty target.
      if (targetDir.exists()) {
        //check if agent was extracted already
        File griffinAgent = getGriffinAgent(targetDir);
        if (griffinAgent != null) {
          log.info("Using previously downloaded agent at {}", griffinAgent);
          stopSuccess(listener, griffinAgent);
          return;
        } else {
          //starting download from scratch
          log.info("Deleting existing target directory as it didn't contain agent");
          FileUtils.deleteDirectory(targetDir);
        }
      }
      throwErrorIfCancelled(listener);

      updateState(listener, NightlyDownloadState.DOWNLOADING);
      File zippedFile = downloadAgentZip(dto, listener);
      // The temp zip is deleted whether extraction succeeds, fails or is cancelled.
      try {
        throwErrorIfCancelled(listener);

        updateState(listener, NightlyDownloadState.EXTRACTING);
        extract(zippedFile, targetDir);
      } finally {
        FileUtils.deleteQuietly(zippedFile);
      }
      throwErrorIfCancelled(listener);

      // The jar is looked up again after extraction because the archive's layout decides whether
      // the agent ended up where expected.
      File griffinAgent = getGriffinAgent(targetDir);
      if (griffinAgent == null) {
        log.error("Something went wrong, agent not downloaded");
        stopError(listener);
      } else {
        log.info("Completed nightly download, agent ready at {}", griffinAgent);
        stopSuccess(listener, griffinAgent);
      }

    } catch (CancellationException e) {
      log.warn("Downloading was canceled");
      downloadRunning.set(false);
      updateState(listener, NightlyDownloadState.CANCELLED);
    } catch (Exception e) {
      log.error(e);
      stopError(listener);
    }

  }

  /**
   * Check if canceled and abort
   */
  private void throwErrorIfCancelled(NightlySetupListener listener) throws CancellationException {
    if (listener.isCancelled()) {
      throw new CancellationException();
    }
  }

  /**
   * Exceptions from the listener are logged and swallowed, so a failing listener cannot abort or
   * corrupt the download sequence.
   */
  private void updateState(NightlySetupListener listener, NightlyDownloadState state) {
    log.debug("New state: {}", state);
    try {
      listener.onStateChange(state);
    } catch (Exception e) {
      log.error("Got error while notifying of new state", e);
    }
  }

  /**
   * Finish the whole process. Does not switch to nightly agent in the same JVM,
   * but sends a notification asking to restart the JVM.
   */
  private void stopSuccess(NightlySetupListener listener, File agent) {
    // The flag is cleared before the listener is called, so a listener querying the button state
    // already sees that no download is in progress.
    downloadRunning.set(false);

    // remember when the switch to nightly happened
    PreferencesWrapper.getInstance().getLongPref("ide.switched-to-nightly", null).setValue(System.currentTimeMillis());

    updateState(listener, NightlyDownloadState.COMPLETE);
    try {
      // Guarded separately so a listener failure still lets the restart notification below be
      // sent.
      listener.onAgentReady(agent);
    } catch (Exception e) {
      log.error("Got error while notifying of agent being ready", e);
    }
    String title = "Nightly build download complete";
    String message = "JRebel nightly build agent downloaded. To start using the nightly build agent, please restart your JVM.";
    UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.IDE, Level.INFO)
        .setMessage(new HtmlMessageProducer(title, message)).immediate().send();
  }

  /**
   * Finishes with error and notifies the user to check the logs for details.
   */
  private void stopError(NightlySetupListener listener) {
    // The flag is cleared before ERROR is reported, so a listener can immediately start a new
    // download.
    downloadRunning.set(false);
    updateState(listener, NightlyDownloadState.ERROR);
    String title = "Nightly build download failed";
    String message = "Downloading JRebel nightly build agent has failed. Check the logs for details.";
    UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.IDE, Level.ERROR)
        .setMessage(new HtmlMessageProducer(title, message)).immediate().send();
  }

  /**
   * Return legacy agent or null if not found
   */
  @Nullable private File getLegacyAgent(File targetDir) {
    // Path is targetDir/jrebel/legacy/jrebel.jar; isFile is false both for a missing path and for
    // a directory.
    File agent = new File(new File(new File(targetDir, "jrebel"), "legacy"), "jrebel.jar");
    if (agent.isFile()) {
      return agent;
    }
    return null;
  }

  /**
   * Return griffin agent or null if not found
   */
  @Nullable private File getGriffinAgent(File targetDir) {
    // Path is targetDir/jrebel/jrebel.jar. This is the jar handed to onAgentReady and the presence
    // check for a complete extraction.
    File agent = new File(new File(targetDir, "jrebel"), "jrebel.jar");
    if (agent.isFile()) {
      return agent;
    }
    return null;
  }

  File getTargetDir(NightlyDto dto) {
    // The directory is nightly_cache/<nightlyTimestamp> under the JRebel user home, one directory
    // per nightly.
    return new File(new File(JRebelCommon.getUserHomeDir(), "nightly_cache"), dto.nightlyTimestamp);
  }

  private File downloadAgentZip(NightlyDto dto, NightlySetupListener listener) throws IOException {
    // The downloaded flag deletes the temp file on any failure, including cancellation. On success
    // the caller owns the file and deletes it.
    File tempFile = File.createTempFile("jrebel-nightly-" + dto.nightlyTimestamp, ".zip");
    log.debug("Starting download, will save to {}", tempFile);
    boolean downloaded = false;
    try {
      downloadToFile(NIGHTLY_URL, tempFile, listener);
      downloaded = true;
    } finally {
      if (!downloaded) {
        FileUtils.deleteQuietly(tempFile);
      }
    }
    log.debug("Received zip file, size {}", tempFile.length());
    return tempFile;
  }

  private void downloadToFile(String url, File file, NightlySetupListener listener) throws IOException {
    // The proxy is resolved for this specific URL from the client settings.
    ProxySettings proxySettings = JRebelClientAdapter.getInstance().getClientSettings().getProxyFor(new URL(url));
    CloseableHttpClient client = new HttpClientBuilder().withProxySettings(proxySettings).build();
    try {
      HttpGet request = new HttpGet(url);
      HttpResponse response = client.execute(request);
      int statusCode = response.getStatusLine().getStatusCode();
      log.trace("Got status code {}", statusCode);
      // Only status 200 is accepted. The IllegalStateException is not an IOException, so it skips
      // the warning below and reaches the generic catch in downloadLatestImpl.
      if (statusCode != 200) {
        throw new IllegalStateException(String.format("Download failed for '%s', with status: %s", url, response.getStatusLine()));
      }
      InputStream in = cancelableInputStream(response, listener);
      OutputStream out = new FileOutputStream(file);
      try {
        // copyLarge reads in chunks through the cancel-checking wrapper and handles files over 2
        // GB, and the output is closed even when the copy throws.
        IOUtils.copyLarge(in, out);
      } finally {
        IOUtils.closeQuietly(out);
      }
    } catch (IOException e) {
      log.warn("Couldn't query update site for new version", e);
      throw e;
    } finally {
      // Closing the client is attempted on every exit, and a failure to close is ignored so it
      // cannot hide the original outcome.
      try { client.close(); } catch (IOException e) {}
    }
  }

  private InputStream cancelableInputStream(HttpResponse response, final NightlySetupListener listener) throws IOException {
    // Only read(byte[]) is overridden, so cancellation is checked before each buffered read made
    // through that method.
    return new ProxyInputStream(response.getEntity().getContent()) {
      @Override public int read(byte[] b) throws IOException {
        throwErrorIfCancelled(listener);
        return super.read(b);
      }
    };
  }

  private void extract(File zippedFile, File targetDir) {
    log.debug("Started extracting agent zip to {}", targetDir);
    // Unpacks every zip entry under targetDir, which keeps the archive's jrebel/ layout that the
    // agent lookups expect.
    ZipUtil.unpack(zippedFile, targetDir);
    log.debug("Completed extracting");
  }

  /**
   * Makes a lookup/refresh request and waits for this to complete
   * Returns the response if found or null if otherwise
   */
  private NightlyDto getFreshNightlyDto() throws InterruptedException {
    // A latch of one is released by either callback. The await has no timeout and blocks the
    // worker thread, and an interrupt propagates as InterruptedException to the generic catch.
    final CountDownLatch latch = new CountDownLatch(1);
    nightlyLookup.refresh(new NightlyLookupListener() {
      @Override public void gotResponse(NightlyDto dto) {
        latch.countDown();
      }

      @Override public void gotError() {
        latch.countDown();
      }
    });
    latch.await();
    // Returns whatever the lookup holds after the callback, and the caller treats null as failure.
    return nightlyLookup.getLastResponse();
  }

  /**
   * Unchecked, so it can pass out of the overridden read(byte[]) that may only declare
   * IOException, and out of downloadToFile, which catches only IOException.
   */
  private static class CancellationException extends RuntimeException {
    private static final long serialVersionUID = 1L;
  }
}
