package org.zeroturnaround.jrebel.client.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/**
 * The IDE's licensing listeners: a change reaches each listener with the new status, loading
 * statuses are skipped by the "real status" listeners the guide and the activation dialog use, and
 * a once-listener hears only the first real status.
 */
public class WatcherTest {

  @Test
  public void realStatusListenersSkipLoadingAndOnceHearsOnce() {
    List<LicensingStatus> all = new CopyOnWriteArrayList<>();
    List<LicensingStatus> real = new CopyOnWriteArrayList<>();
    List<LicensingStatus> once = new CopyOnWriteArrayList<>();
    Watcher.listenForLicenseChange(all::add);
    Watcher.gotSomeLicensingStatus(LicensingStatus.createInitialLoadingStatus());
    Watcher.listenForRealLicenseStatus(real::add);
    Watcher.listenForRealLicenseStatusOnce(once::add);
    assertEquals(0, real.size() + once.size());

    LicensingStatus refused = new LicensingStatus(null, "You do not have a valid license!");
    LicensingStatus expired = new LicensingStatus(null, "Your JRebel license has expired!");
    Watcher.gotSomeLicensingStatus(refused);
    Watcher.gotSomeLicensingStatus(LicensingStatus.createInitialLoadingStatus());
    Watcher.gotSomeLicensingStatus(expired);
    Watcher.gotSomeLicensingStatus(null);

    assertSame(expired, Watcher.getLastLicensingStatus());
    assertEquals(2, real.size());
    assertEquals(1, once.size());
    assertSame(refused, once.get(0));
    assertEquals(3, all.size());
    assertEquals(all.get(2), real.get(1));
  }
}
