package org.zeroturnaround.jrebel.client.licensing;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.zeroturnaround.common.Either;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.ArgFormatter;
import org.zeroturnaround.common.args.store.StringListArgStore;
import org.zeroturnaround.common.exec.SafeExec;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.javarebel.Licensing.ActivationException;
import org.zeroturnaround.javarebel.Licensing.ExpiredLicenseException;
import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.JRebelCoreInterface;
import org.zeroturnaround.jrebel.client.args.RebelArgsBuilder;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Performs licensing functions by running licensing commands through the JRebel core command line
 */
public class JRebelLicensingCLI extends JRebelLicensing {

    /**
     * Each licensing command runs in a separate JVM, started through this core interface with
     * jvm's java executable.
     */
    private final JRebel jrebel;
    private final JavaVM jvm;

    public JRebelLicensingCLI(JRebelConfiguration config, JRebel jrebel, JavaVM jvm, String ideId) {
        super(config, ideId);
        this.jrebel = jrebel;
        this.jvm = jvm;
    }

    /**
     * The preferences the agent's licensing keeps in its home folder, shared with the IDE side.
     */
    public static Preferences getPreferences() {
        return PreferencesFactory.getInstance(JRebelCommon.getUserHomeDir());
    }

    @Override
    public void goOffline() throws ActivationException {
        // A null argument reaches the command line as an empty string.
        makeLicensingCall("goOffline", null);
    }

    @Override
    public void goOffline(int days) throws ActivationException {
        // The day count is passed as decimal text, so 7 becomes "7".
        makeLicensingCall("goOffline", String.valueOf(days));
    }

    @Override
    public void goOnline() throws ActivationException {
        makeLicensingCall("goOnline", null);
    }

    @Override
    public void reserveSeat() throws ActivationException {
        makeLicensingCall("reserveSeat", null);
    }

    @Override
    public Either<String, SDKLicenseInfo> activateLicenseToken(final String licenseToken) {
        return activateLicenseToken(licenseToken, null);
    }

    @Override
    public Either<String, SDKLicenseInfo> activateLicenseToken(String licenseToken, final String email) {
        // CR and LF are stripped so that a token pasted across several lines still matches. The
        // token must be non-null, or replaceAll throws.
        licenseToken = licenseToken.replaceAll("(\\r|\\n)", "");
        return doActivationAction(
            new ActivationAction<String>() {
                @Override
                public SDKLicenseInfo activate(String licenseInput) throws ActivationException {
                    // email may be null, in which case an empty string is sent.
                    return makeLicensingCall("activateFromKey", licenseInput, email);
                }
            }, licenseToken);
    }

    @Override
    public Either<String, SDKLicenseInfo> activateLicenseTokenWithException(String licenseToken, final String email) throws ActivationException {
        licenseToken = licenseToken.replaceAll("(\\r|\\n)", "");
        return doActivationActionWithException(
                new ActivationAction<String>() {
                    @Override
                    public SDKLicenseInfo activate(String licenseInput) throws ActivationException {
                        return makeLicensingCall("activateFromKey", licenseInput, email);
                    }
                }, licenseToken);
    }


    @Override
    public Either<String, SDKLicenseInfo> validateLicenseToken(String licenseToken) {
        licenseToken = licenseToken.replaceAll("(\\r|\\n)", "");
        return doValidationAction(
            new ActivationAction<String>() {
                @Override
                public SDKLicenseInfo activate(String licenseInput) throws ActivationException {
                    return makeLicensingCall("validateFromKey", licenseInput);
                }
            }, licenseToken);
    }

    @Override
    public Either<String, SDKLicenseInfo> activateLicenseFile(File licenseFile) {
        return doActivationAction(
            new ActivationAction<File>() {
                @Override
                public SDKLicenseInfo activate(File licenseInput) throws ActivationException {
                    return makeLicensingCall("activateFromFile", licenseInput.getAbsolutePath());
                }
            }, licenseFile);
    }


    @Override
    public Either<String, SDKLicenseInfo> validateLicenseFile(File licenseFile) {
        return doValidationAction(
            new ActivationAction<File>() {
                @Override
                public SDKLicenseInfo activate(File licenseInput) throws ActivationException {
                    return makeLicensingCall("validateFromFile", licenseInput.getAbsolutePath());
                }
            }, licenseFile);
    }

    /**
     * Every ActivationException, including the pending-status codes, is logged and rethrown as an
     * unchecked exception.
     */
    @Override
    public LicensingStatus getLicensingStatus() {
        try{
            return getLicensingStatusWithActivationException();
        }
        catch (ActivationException e) {
            JRebelClientAdapter.getInstance().error(e);
            throw new RuntimeException("Invalid exception from licensing API", e);
        }
    }

    @Override
    public LicensingStatus getLicensingStatusWithActivationException() throws ActivationException {
        JRebelClientAdapter.getInstance().debug("getLicensingStatus");
        try {
            SDKLicenseInfo license = makeLicensingCall("getCurrentLicense", null);
            if (license.isValid()) {
                return new LicensingStatus(license, null);
            }
            else {
                String errorMessage = license.getErrorMessage();
                if(errorMessage == null) {
                    errorMessage = MSG_NO_VALID_LICENSE;
                }
                else if (errorMessage.equals("UNABLE TO INITIALIZE LICENSING - NO LICENSE FOUND")) {
                    errorMessage = MSG_NO_VALID_LICENSE;
                }

                return new LicensingStatus(license, errorMessage);
            }
        }
        catch (ExpiredLicenseException e) {
            return new LicensingStatus(e.getLicenseInfo(), MSG_LICENSE_EXPIRED);
        }
        catch (ActivationException e) {
            JRebelClientAdapter.getInstance().debug("got ActivationException with faultCode " + e.getFaultCode());
            // pending-status fault codes are passed on to the caller
            switch (e.getFaultCode()) {
            case 12:
            case 13:
            case 14:
            case 15:
                throw e;
            // Any other fault code is logged and wrapped in an unchecked exception.
            default:
                JRebelClientAdapter.getInstance().error(e);
                throw new RuntimeException("Invalid exception from licensing API", e);
            }
        }
    }

    @Override
    public PendingStatus getPendingStatus() throws ActivationException {
        JRebelClientAdapter.getInstance().debug("getPendingStatus");
        try {
            makeLicensingCall("getPendingStatus", null);
        }
        catch (ExpiredLicenseException e) {
            // ignore for pending status
        }
        catch (ActivationException e) {
            JRebelClientAdapter.getInstance().debug("got ActivationException with faultCode " + e.getFaultCode());
            int status = 12;
            switch (e.getFaultCode()) {
            case 12: status = 12; break;
            case 13: status = 13; break;
            case 14: status = 14; break;
            case 15: status = 15; break;
            }
            return new PendingStatus(status, extractMessage(e));
        }
        return new PendingStatus(12, "Failed to communicate with Licenseing API");
    }

    private SDKLicenseInfo makeLicensingCall(String cmd, String arg) throws ActivationException {
        return makeLicensingCall(cmd, arg, null);
    }

    /**
     * The exit code decides how the child's output is read. With 0, stdout holds a serialized
     * SDKLicenseInfo. With 1, stderr text becomes the failure message. With 2, stdout holds a
     * serialized exception, which is rethrown here. Any other code is an error. I/O failures are
     * reported with code -1.
     */
    private SDKLicenseInfo makeLicensingCall(String cmd, String arg1, String arg2) throws ActivationException {
        JRebelCoreInterface core = jrebel.getCoreInterface(jvm.pathToJavaExe());

        try {
            // Logging to stdout is switched off because stdout carries the serialized result read
            // below. The legacy license-server flag is copied from this JVM and defaults to
            // "false".
            String[] vmArgs = new String[]{
                    "-Drebel.log.stdout=false",
                    "-Drebel.env.ide=" + ideId,
                    "-Drebel.properties=" + config.getConfigurationFile().getAbsolutePath(),
                    "-Drebel.license_server.legacy=" + System.getProperty("rebel.license_server.legacy", "false"),
            };

            if (isUsingNetworkProxy()) {
                ArgChanges changes = RebelArgsBuilder.getProxyArgs();
                if (changes.hasAdditions()) {
                    // Arrays.asList is fixed-size, so the arguments are copied into an ArrayList
                    // before proxy arguments can be added.
                    List<String> withProxyArgs = new StringListArgStore(
                        new ArrayList<String>(Arrays.asList(vmArgs)),
                        ArgFormatter.ID
                    ).preview(changes);

                    vmArgs = withProxyArgs.toArray(new String[withProxyArgs.size()]);
                }
            }

            SafeExec.BinExecResult result = core.executeLicensingCommand(
                vmArgs,
                cmd, arg1 != null ? arg1 : "",
                arg2 != null ? arg2 : ""
            );

            switch (result.exitCode) {
            case 0:
                // Empty output is rejected first. Otherwise, ObjectInputStream would fail on the
                // missing stream header with an IOException, which would be reported as a
                // communication error.
                if (result.output.length == 0) {
                    throw new JRebelLicensingCLIException("Empty result from licensing API call: " + cmd, result.exitCode);
                }
                try {
                    Object obj = new ObjectInputStream(new ByteArrayInputStream(result.output)).readObject();
                    // Any other object type throws ClassCastException here.
                    return (SDKLicenseInfo) obj;
                }
                catch (ClassNotFoundException e) {
                    throw new JRebelLicensingCLIException("Invalid result from licensing API call: " + cmd, result.exitCode, e);
                }
            case 1:
                throw new JRebelLicensingCLIException(result.errorOutput, result.exitCode);
            case 2:
                if (result.output.length == 0) {
                    throw new JRebelLicensingCLIException("Empty result from licensing API call: " + cmd, result.exitCode);
                }
                try {
                    Object obj = new ObjectInputStream(new ByteArrayInputStream(result.output)).readObject();
                    // The child's exception is rethrown unchanged, keeping its fault code and
                    // license info.
                    if (obj instanceof ActivationException) {
                        throw (ActivationException) obj;
                    }
                    else if (obj instanceof ExpiredLicenseException) {
                        throw (ExpiredLicenseException) obj;
                    }
                    else if (obj instanceof Throwable) {
                        throw new JRebelLicensingCLIException("Invalid Exception from licensing API call: " + cmd, result.exitCode, (Throwable) obj);
                    }
                    else {
                        throw new JRebelLicensingCLIException("Expected exception from licensing API call: " + cmd + ", but got " + obj.getClass().getName(), result.exitCode);
                    }

                }
                catch (ClassNotFoundException e) {
                    throw new JRebelLicensingCLIException("Invalid result from licensing API call: " + cmd, result.exitCode, e);
                }
            default:
                throw new JRebelLicensingCLIException("Invalid error code (" + result.exitCode+ ") from licensing API call: " + cmd, result.exitCode);
            }
        } catch (IOException e) {
            throw new JRebelLicensingCLIException("Error communicating with licensing API", -1, e);
        }
    }

    /**
     * Each call starts a new daemon thread, so the caller does not wait for the child JVM and JVM
     * shutdown is not held up. Failures are dropped.
     */
    @Override
    protected synchronized void fireActivationEvent() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    makeLicensingCall("sendActivationMessage", null);
                } catch (ActivationException ignore) {
                }
            }
        }, "Activation");
        thread.setDaemon(true);
        thread.start();
    }
}
