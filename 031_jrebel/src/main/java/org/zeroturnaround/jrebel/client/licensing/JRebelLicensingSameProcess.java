/*
 * Runs licensing inside the IDE's own process: it loads the agent jar's licensing implementation
 * through a dedicated class loader and calls it directly. The constructor builds the loader over
 * the jar with the given parent and instantiates the implementation reflectively. A failure there
 * is logged and rethrown as RuntimeException, so construction fails rather than leaving a null
 * delegate. Token and file operations pass their calls to the delegate through the base class's
 * activation helper, and status reads map expired licenses and exceptions to LicensingStatus
 * values.
 */
package org.zeroturnaround.jrebel.client.licensing;

import java.io.File;
import java.net.MalformedURLException;

import org.zeroturnaround.common.Either;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.Licensing.ActivationException;
import org.zeroturnaround.javarebel.Licensing.ExpiredLicenseException;
import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class JRebelLicensingSameProcess extends JRebelLicensing {

    /**
     * Loaded once per instance in the constructor and used by every operation.
     */
    private final Licensing licensing;
    private final File jrebelJar;

    public JRebelLicensingSameProcess(JRebelConfiguration config, File jrebelJar, ClassLoader parent, String ideId) {
        super(config, ideId);
        this.jrebelJar = jrebelJar;
        licensing = loadLicensingImpl(createLicensingCL(parent));
    }

    private ClassLoader createLicensingCL(ClassLoader parent) {
        try {
            // The jar's URL is built through toURI, so paths containing spaces are escaped
            // properly.
            return new JRebelLicensingClassLoader(jrebelJar.toURI().toURL(), parent);
        }
        catch (MalformedURLException e) {
            JRebelClientAdapter.getInstance().error(e);
            throw new RuntimeException(e);
        }
    }

    private Licensing loadLicensingImpl(ClassLoader classLoader) {
        try {
            Class<?> clazz = classLoader.loadClass("com.talnolio.javarebel.SDKLicensingImpl");
            // Class.newInstance needs an accessible no-argument constructor. Anything it throws,
            // checked exceptions included, is caught below.
            return (Licensing) clazz.newInstance();
        }
        catch (Exception e) {
            JRebelClientAdapter.getInstance().error(e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void goOffline() throws ActivationException {
        // Goes offline for a fixed 1 day, whereas the command-line backend passes an empty
        // argument.
        goOffline(1);
    }

    @Override
    public void goOffline(int days) throws ActivationException {
        licensing.goOffline(days);
    }

    @Override
    public void goOnline() throws ActivationException {
        licensing.goOnline();
    }


    @Override
    public Either<String, SDKLicenseInfo> activateLicenseToken(String licenseToken) {
        // The same CR/LF stripping as the command-line backend; the second activateFromKey
        // argument is always null here.
        licenseToken = licenseToken.replaceAll("(\\r|\\n)", "");
        return doActivationAction(
            new ActivationAction<String>() {
                @Override
                public SDKLicenseInfo activate(String licenseInput) throws ActivationException {
                    return licensing.activateFromKey(licenseInput, null);
                }
            }, licenseToken);
    }

    @Override
    public Either<String, SDKLicenseInfo> activateLicenseToken(String licenseToken, String email) {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public Either<String, SDKLicenseInfo> activateLicenseTokenWithException(String licenseToken, String email) throws ActivationException {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public Either<String, SDKLicenseInfo> validateLicenseToken(String licenseToken) {
        licenseToken = licenseToken.replaceAll("(\\r|\\n)", "");
        return doActivationAction(
            new ActivationAction<String>() {
                @Override
                public SDKLicenseInfo activate(String licenseInput) throws ActivationException {
                    return licensing.validateFromKey(licenseInput);
                }
            }, licenseToken);
    }

    @Override
    public Either<String, SDKLicenseInfo> activateLicenseFile(File licenseFile) {
        return doActivationAction(
            new ActivationAction<File>() {
                @Override
                public SDKLicenseInfo activate(File licenseInput) throws ActivationException {
                    // The delegate runs in this process, so it receives the File itself rather
                    // than a path string.
                    return licensing.activateFromFile(licenseInput);
                }
            }, licenseFile);
    }

    @Override
    public Either<String, SDKLicenseInfo> validateLicenseFile(File licenseFile) {
        return doActivationAction(
            new ActivationAction<File>() {
                @Override
                public SDKLicenseInfo activate(File licenseInput) throws ActivationException {
                    return licensing.validateFromFile(licenseInput);
                }
            }, licenseFile);
    }

    @Override
    public LicensingStatus getLicensingStatus() {
        try {
            return getLicensingStatusWithActivationException();
        } catch (ActivationException e) {
            // Any ActivationException becomes a status with the exception's license info and the
            // generic message, so this method never throws it.
            return new LicensingStatus(e.getLicenseInfo(), MSG_NO_VALID_LICENSE);
        }
    }

    @Override
    public LicensingStatus getLicensingStatusWithActivationException() throws ActivationException {
        try {
            // Only an expired license is caught here, logged and mapped to a status. Other
            // ActivationExceptions go to the caller.
            SDKLicenseInfo license = licensing.getCurrentLicense();
            if (license.isValid()) {
                return new LicensingStatus(license, null);
            } else {
                return new LicensingStatus(license, MSG_NO_VALID_LICENSE);
            }
        } catch (ExpiredLicenseException e) {
            JRebelClientAdapter.getInstance().error(e);
            return new LicensingStatus(e.getLicenseInfo(), MSG_LICENSE_EXPIRED);
        }
    }

    @Override
    public void reserveSeat() throws ActivationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public PendingStatus getPendingStatus() throws ActivationException {
        throw new UnsupportedOperationException();
    }
}
