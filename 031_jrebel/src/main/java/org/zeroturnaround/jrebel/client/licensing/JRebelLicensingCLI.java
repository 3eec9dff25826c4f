/*
 * Performs each licensing operation by running it as a command in a separate JVM through the
 * agent's core interface, then reading a serialized license or exception back from the command's
 * output. makeLicensingCall builds the JVM arguments (IDE id, configuration file, legacy flag,
 * optional proxy arguments), runs the command and maps its exit code: 0 yields a license, 2 a
 * rethrown exception, and anything else a JRebelLicensingCLIException. The public operations wrap
 * it in the base class's activation or validation helpers, and changes of online or offline mode
 * wake the Watcher afterwards. Trial registration pings and then queries an HTTP JSON service and
 * activates the trial token it returns. An instance built at class load registers as an activation
 * listener and, after each valid activation, asks the agent to send an activation message.
 */
package org.zeroturnaround.jrebel.client.licensing;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.zeroturnaround.bundled.org.apache.http.HttpResponse;
import org.zeroturnaround.bundled.org.apache.http.client.methods.HttpGet;
import org.zeroturnaround.bundled.org.apache.http.impl.client.CloseableHttpClient;
import org.zeroturnaround.bundled.org.apache.http.util.EntityUtils;
import org.zeroturnaround.common.Either;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.ArgFormatter;
import org.zeroturnaround.common.args.store.StringListArgStore;
import org.zeroturnaround.common.exec.SafeExec;
import org.zeroturnaround.common.jvm.JavaExeJVM;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.common.util.HttpClientBuilder;
import org.zeroturnaround.javarebel.agent.Main;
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
import org.zeroturnaround.jrebel.client.metrics.IdeMetricsInstance;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.client.util.AgentValidationUtil;
import org.zeroturnaround.jrebel.client.util.CachedValueKeeper;

/**
 * Performs licensing functions by running licensing commands through the JRebel core command line
 */
public class JRebelLicensingCLI extends JRebelLicensing implements JRebelLicensing.ActivationFinishedListener {

    /**
     * Pings the trial registration service. It returns true only when the reply's status equals
     * Long 0, which is how json-simple represents a parsed integer 0 and also how
     * getApiJsonResponse stores HTTP codes. A non-200 reply such as 503, any other status, or an
     * exception is logged at debug and yields false.
     */
    private static final CachedValueKeeper<Boolean> TRIAL_API_ACCESSIBILITY_FLAG = new CachedValueKeeper<Boolean>(2 * 60 * 1000L, false, new Callable<Boolean>() {
        @Override
        public Boolean call() {
            try {
                JSONObject jsonObject = getApiJsonResponse(HeadlessTrialAPI.getOnlineRegistrationUrl() + "?ping");
                if (Long.valueOf(0).equals(jsonObject.get("status"))) {
                    return true;
                }
                JRebelClientAdapter.getInstance().debug("Trial ping failed: " + jsonObject.toJSONString());
            }
            catch (Exception e) {
                JRebelClientAdapter.getInstance().debug("trial API accessibility check failed: " + e);
            }
            return false;
        }
    });

    static {
        // adds itself as listener about the results of activation actions
        JRebelLicensing.addActivationFinishedListener(new JRebelLicensingCLI());
    }

    /**
     * Each licensing command runs in a separate JVM, started through this core interface with
     * jvm's java executable. Null: the agent jar that the IDE's settings select at each call.
     */
    private final JRebel jrebel;
    /**
     * Supplies, through pathToJavaExe, the java executable used for every licensing command.
     */
    private final JavaVM jvm;

    public JRebelLicensingCLI(JRebelConfiguration config, JRebel jrebel, JavaVM jvm, String ideId) {
        super(config, ideId);
        this.jrebel = jrebel;
        this.jvm = jvm;
    }

    /**
     * The licensing that the IDE watches ({@link Watcher}): the agent jar that the IDE's settings
     * select, run with the java of this JVM.
     */
    public JRebelLicensingCLI() {
        // Because jrebel is null here, every call resolves the agent jar again from the current
        // settings.
        this(JRebelConfiguration.getDefault(), null,
            new JavaExeJVM(new File(System.getProperty("java.home"), "bin/java").getPath(), new File(System.getProperty("java.io.tmpdir"))),
            JRebelClientAdapter.getInstance().getClientSettings().getProperty(JRebelClientSettings.PROPERTY_REBEL_ENV_IDE));
    }

    /**
     * The agent jar that the IDE's settings select: a user-installed one where it is valid, else
     * the agent jar that holds this library.
     */
    private static File selectedAgentJar() {
        JRebelClientSettings settings = JRebelClientAdapter.getInstance().getClientSettings();
        // The external path is used only when it is selected and passes validation. Otherwise the
        // code falls back to the jar or directory this class was loaded from; going through toURI
        // decodes escapes such as %20 in that location. A malformed location fails as an
        // IllegalStateException.
        if (settings.getAgentSelection() == JRebelClientSettings.AgentSelection.EXTERNAL
            && AgentValidationUtil.isValidJRebelPath(settings.getExternalAgentPath())) {
            return new File(settings.getExternalAgentPath());
        }
        try {
            return new File(JRebelLicensingCLI.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        }
        catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The preferences the agent's licensing keeps in its home folder, shared with the IDE side.
     */
    public static Preferences getPreferences() {
        return PreferencesFactory.getInstance(JRebelCommon.getUserHomeDir());
    }

    @Override
    public void goOffline() throws ActivationException {
        // A null days argument reaches the command as an empty string. The Watcher is woken only
        // if the command returns, because an ActivationException skips the wakeup.
        makeLicensingCall("goOffline", null);
        Watcher.wakeup();
    }

    @Override
    public void goOffline(int days) throws ActivationException {
        makeLicensingCall("goOffline", String.valueOf(days));
        Watcher.wakeup();
    }

    @Override
    public void goOnline() throws ActivationException {
        makeLicensingCall("goOnline", null);
        Watcher.wakeup();
    }

    @Override
    public void reserveSeat() throws ActivationException {
        // Unlike the mode changes above, reserving a seat does not wake the Watcher.
        makeLicensingCall("reserveSeat", null);
    }

    @Override
    public Either<String, SDKLicenseInfo> activateLicenseToken(final String licenseToken) {
        return activateLicenseToken(licenseToken, null);
    }

    @Override
    public Either<String, SDKLicenseInfo> activateLicenseToken(String licenseToken, final String email) {
        // Only carriage returns and line feeds from a pasted token are removed; spaces stay. A
        // null token fails here with a NullPointerException.
        licenseToken = licenseToken.replaceAll("(\\r|\\n)", "");
        // true marks this as the offline path for reportTrial's connectivity message.
        return reportTrial(doActivationAction(
            new ActivationAction<String>() {
                @Override
                public SDKLicenseInfo activate(String licenseInput) throws ActivationException {
                    return makeLicensingCall("activateFromKey", licenseInput, email);
                }
            }, licenseToken), true);
    }

    @Override
    public Either<String, SDKLicenseInfo> activateLicenseTokenWithException(String licenseToken, final String email) throws ActivationException {
        licenseToken = licenseToken.replaceAll("(\\r|\\n)", "");
        // Unlike the method above, there is no trial reporting, and activation failures reach the
        // caller as ActivationException.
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
        // Uses doValidationAction, so checking a token notifies no listeners and triggers no
        // activation message.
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
                    // The file goes to the separate process as an absolute path string, not as a
                    // File object.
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

    @Override
    public LicensingStatus getLicensingStatus() {
        try{
            LicensingStatus status = getLicensingStatusWithActivationException();
            // A valid License Server license that lost its connection is asked for again, up to 3
            // times 5 seconds apart, until a valid status or an interrupt.
            if (Watcher.isChangeToLSConnectionFailure(status)) {
                // Worked case: the first status is invalid after a connection failure, so the loop
                // sleeps 5 s and asks again, up to 3 times, for at most 15 s of waiting. An
                // interrupt ends the loop and returns the last status. A pending-status exception
                // during a retry ends as the RuntimeException below.
                for (int count = 1; count <= 3 && !status.isValid(); count++) {
                    try {
                        Thread.sleep(5000);
                    }
                    catch (InterruptedException ignore) {
                        break;
                    }
                    status = getLicensingStatusWithActivationException();
                }
            }
            return status;
        }
        catch (ActivationException e) {
            JRebelClientAdapter.getInstance().error(e);
            // This also wraps the pending codes 12 to 15 that
            // getLicensingStatusWithActivationException rethrows, so this method reports only
            // unchecked failures.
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
            // An expired license still yields a status carrying its license info, not an
            // exception.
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
            // A normal return, or an expired license, falls through to status 12 with the
            // communication-failure text.
            makeLicensingCall("getPendingStatus", null);
        }
        catch (ExpiredLicenseException e) {
            // ignore for pending status
        }
        catch (ActivationException e) {
            JRebelClientAdapter.getInstance().debug("got ActivationException with faultCode " + e.getFaultCode());
            int status = 12;
            // A code outside 12 to 15 keeps the default 12 but carries that exception's
            // extractMessage text; e.g. fault 14 gives PendingStatus(14, message).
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

    private SDKLicenseInfo makeLicensingCall(String cmd, String arg1, String arg2) throws ActivationException {
        // When no core was given, a new one is built per call for the agent jar that the settings
        // currently select.
        JRebelCoreInterface core = (jrebel != null ? jrebel : new JRebel(selectedAgentJar())).getCoreInterface(jvm.pathToJavaExe());

        try {
            // Standard output logging is turned off; the command's standard output is read below
            // as a serialized object. The legacy flag is copied from this JVM's system property
            // and defaults to "false".
            String[] vmArgs = new String[]{
                    "-Drebel.log.stdout=false",
                    "-Drebel.env.ide=" + ideId,
                    "-Drebel.properties=" + config.getConfigurationFile().getAbsolutePath(),
                    "-Drebel.license_server.legacy=" + System.getProperty("rebel.license_server.legacy", "false"),
            };

            // Proxy arguments are merged only when proxy use is on and the builder has additions;
            // the merged list replaces vmArgs.
            if (isUsingNetworkProxy()) {
                ArgChanges changes = RebelArgsBuilder.getProxyArgs();
                if (changes.hasAdditions()) {
                    List<String> withProxyArgs = new StringListArgStore(
                        new ArrayList<String>(Arrays.asList(vmArgs)),
                        ArgFormatter.ID
                    ).preview(changes);

                    vmArgs = withProxyArgs.toArray(new String[withProxyArgs.size()]);
                }
            }

            // Null arguments are sent as empty strings, so the command always receives the command
            // name and two arguments.
            SafeExec.BinExecResult result = core.executeLicensingCommand(
                vmArgs,
                cmd, arg1 != null ? arg1 : "",
                arg2 != null ? arg2 : ""
            );

            // Exit code 0 carries a serialized license on stdout. Exit code 1 carries an error
            // text on stderr, which becomes the message. Exit code 2 carries a serialized
            // exception. Any other code, and any IOException while running the command or
            // deserializing its output (mapped to code -1), becomes a JRebelLicensingCLIException.
            switch (result.exitCode) {
            case 0:
                if (result.output.length == 0) {
                    throw new JRebelLicensingCLIException("Empty result from licensing API call: " + cmd, result.exitCode);
                }
                try {
                    Object obj = new ObjectInputStream(new ByteArrayInputStream(result.output)).readObject();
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
                    // The two licensing exception types are rethrown as they are. Any other
                    // Throwable is wrapped as the cause, and a non-Throwable is reported by its
                    // class name.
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

    @Override
    public boolean isTrialRegistrationAvailable() {
        try {
            // Any exception from the cached check counts as unavailable.
            return TRIAL_API_ACCESSIBILITY_FLAG.get();
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * Registers a trial with the trial registration service and activates the trial token it
     * answers. Any other answer, or a failure, is refused as an invalid license (fault 3).
     */
    public Either<String, SDKLicenseInfo> registerTrial(final TrialRegistrationFormData data) {
        final String registeredVia = data.getRegisteredVia();
        // data.toString() supplies the query part; registered_via is appended only when set.
        String jsonRequestUrl = HeadlessTrialAPI.getOnlineRegistrationUrl() + data.toString()
            + (registeredVia != null ? ("&registered_via=" + registeredVia) : "");

        // false marks this as the online path for reportTrial's connectivity message.
        return reportTrial(doActivationAction(new ActivationAction<String>() {
            @Override
            public SDKLicenseInfo activate(String licenseInput) throws ActivationException {
                try {
                    JSONObject jsonObject = getApiJsonResponse(licenseInput);
                    Object trialToken = jsonObject.get("content");
                    // Success needs both status Long 0 and a String token in "content". A non-200
                    // reply arrives here as status 404, 503 and so on, with the reason phrase as
                    // content, and so fails.
                    if (Long.valueOf(0).equals(jsonObject.get("status")) && trialToken instanceof String) {
                        // The registration source is saved to preferences only after a successful
                        // reply, and before the token is activated.
                        if (registeredVia != null) {
                            PreferencesWrapper.getInstance().getStringPref("registered-via", null).setValue(registeredVia);
                        }
                        return makeLicensingCall("activateFromKey", (String) trialToken, null);
                    }
                    // This exception is caught just below and rethrown, again as fault 3, with its
                    // toString text. Activation failures from makeLicensingCall also end there as
                    // fault 3.
                    throw new ActivationException(3, null, jsonObject.toJSONString());
                }
                catch (Exception e) {
                    // For fault 18 the message is replaced with an already-used-email text that
                    // ends in status -4.
                    String overriddenMessage = e.toString();
                    // Only fault 18 gets the email text; every other failure keeps e.toString() as
                    // the message that extractMessage later returns.
                    if (e instanceof ActivationException && 18 == ((ActivationException) e).getFaultCode()) {
                        overriddenMessage = "Email address '" + data.getEmail() + "' has already been used. \"status\":-4";
                    }
                    JRebelClientAdapter.getInstance().debug("Failed to register trial: " + e);
                    throw new ActivationException(3, null, overriddenMessage);
                }
            }
        }, jsonRequestUrl), false);
    }

    /**
     * A trial (license type 129) activated from an offline token or registered online is reported
     * as such.
     */
    private static Either<String, SDKLicenseInfo> reportTrial(Either<String, SDKLicenseInfo> result, boolean offline) {
        // Only a successful activation whose license type is 129 sends the connectivity message;
        // failures and other license types pass through untouched.
        if (result.isRight() && 129 == result.getRight().getLicenseType()) {
            IdeMetricsInstance.getInstance().sendConnectivityMessage(offline);
        }
        return result;
    }

    public static void resetStaticCaches() {
        TRIAL_API_ACCESSIBILITY_FLAG.reset();
    }

    /**
     * The JSON object that the address answers; a reply other than 200 gives the same shape, with
     * the HTTP code as status and its reason as content.
     */
    static JSONObject getApiJsonResponse(String url) throws IOException {
        // The proxy is picked from the settings for this URL, and the client is closed in the
        // finally block on every path. The status is stored as a long so that callers'
        // Long.valueOf(0) comparisons match.
        CloseableHttpClient httpclient = new HttpClientBuilder()
            .withProxySettings(JRebelClientAdapter.getInstance().getClientSettings().getProxyFor(new URL(url)))
            .withTimeout(10000).build();
        try {
            HttpResponse response = httpclient.execute(new HttpGet(url));
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != 200) {
                JSONObject result = new JSONObject();
                result.put("status", (long) statusCode);
                result.put("content", response.getStatusLine().getReasonPhrase());
                return result;
            }
            // On 200, the body is decoded as UTF-8 and parsed as JSON.
            return (JSONObject) JSONValue.parse(EntityUtils.toString(response.getEntity(), "UTF-8"));
        }
        finally {
            httpclient.close();
        }
    }

    /**
     * Only a valid license gets the activation message, which the agent jar sends through its
     * reporting. What the reporting couldn't send is attached to the license as extra properties.
     */
    @Override
    public void onActivationFinished(LicensingStatus licensingStatus) {
        // Runs on the notifying thread and starts a further command JVM for each valid activation.
        // Only extras that the agent returned non-null are copied onto the license held by the
        // status. A failure stores its message, or "null", under the activate key.
        SDKLicenseInfo info = licensingStatus.license;
        if (info != null && info.isValid()) {
            try {
                SDKLicenseInfo sent = makeLicensingCall("sendActivationMessage", null);
                for (String key : new String[] { Main.REGISTER_ISSUE, Main.ACTIVATE_ISSUE }) {
                    if (sent.getExtra(key) != null) {
                        info.setExtra(key, sent.getExtra(key));
                    }
                }
            }
            catch (ActivationException e) {
                info.setExtra(Main.ACTIVATE_ISSUE, String.valueOf(e.getMessage()));
            }
        }
    }
}
