/*
 * Handles the toolbar's feedback form. Each request builds a Data object prefilled from the
 * current license and the active log file. When a submit parameter is present, summary, email and
 * the log flag are taken from the request, the email is checked, and if it passes a zip is posted
 * to the report endpoint. The zip holds a report.txt with licensee, summary, timestamp, JRebel
 * version and JVM properties, plus a copy of the log file when asked. The form state with its
 * message or error is always returned as JSON, so the client learns the outcome from the body
 * rather than from the status.
 */
package org.zeroturnaround.jrebel.toolbar.components;

import com.talnolio.jrebel.apache.http.HttpResponse;
import com.talnolio.jrebel.apache.http.client.methods.HttpPost;
import com.talnolio.jrebel.apache.http.entity.mime.MultipartEntity;
import com.talnolio.jrebel.apache.http.entity.mime.content.FileBody;
import com.talnolio.jrebel.apache.http.impl.client.DefaultHttpClient;
import com.talnolio.jrebel.apache.http.util.EntityUtils;
import com.talnolio.jrebel.gson.JsonObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingFactory;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.jrebel.toolbar.JVMDetailedVersion;
import org.zeroturnaround.jrebel.toolbar.XRFileUtil;

public class SendFeedbackComponent extends ToolbarComponent {

    private static final String REPORT_URL = "http://reports.example/tickets/";
    private static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    protected void doHandle(HttpServletRequest req, HttpServletResponse resp, String[] params) throws Exception {
        Data reportData = new Data();
        // Without submit, nothing is sent and the prefilled defaults are returned, which lets the
        // client fill in the form.
        if (req.getParameter("submit") != null) {
            reportData.read(req);
            if (reportData.validate()) {
                reportData.send();
            }
        }

        resp.setContentType("application/json");
        ServletOutputStream out = resp.getOutputStream();
        out.write(reportData.toJson());
        out.flush();
    }

    private static final class Data {

        File logFile = null;
        String summary = null;
        String email = null;
        String name = null;
        String organization = null;
        boolean includeLogs = true;
        String message = null;
        String error = null;

        /**
         * The license lookup can throw ActivationException; it passes through doHandle and becomes
         * a 500 in ToolbarComponent.handle.
         */
        private Data() throws Licensing.ActivationException {
            this.summary = "";
            Licensing.SDKLicenseInfo licenseInfo = LicensingFactory.getInstance().getCurrentLicense();
            this.name = licenseInfo.getLicenseeName();
            this.organization = licenseInfo.getLicenseeOrganization();
            this.email = licenseInfo.getEMail();
            this.logFile = LoggerFactory.getInstance().getActiveLogFile();
            // Logs are included by default only when an active log file exists.
            if (this.logFile == null) {
                includeLogs = false;
            }
        }

        /**
         * The email is replaced by the request parameter even when that is null; name and
         * organization keep the license values. includeLogs is true only for the exact string
         * "true".
         */
        private void read(HttpServletRequest req) {
            this.summary = req.getParameter("summary");
            this.email = req.getParameter("email");
            this.includeLogs = "true".equals(req.getParameter("includeLogs"));

            this.message = null;
            this.error = null;
        }

        private boolean validate() {
            boolean result = true;

            // A missing email counts as valid; only a present but non-matching one sets error and
            // blocks sending.
            if (email != null) {
                Pattern pattern = Pattern.compile(EMAIL_PATTERN);
                Matcher matcher = pattern.matcher(this.email);
                if (!matcher.matches()) {
                    error = "Please enter a valid email!";
                    result = false;
                }
            }
            return result;
        }

        /**
         * Failures are recorded in error rather than thrown, so doHandle still returns JSON. The
         * temp zip is deleted and the client shut down in the finally block on every path after
         * the zip was built.
         */
        private void send() {
            logger.info("Sending report to {}", REPORT_URL);
            FileBody fileBody;
            File zip;
            try {
                zip = getZip();
                fileBody = new FileBody(zip, "jr-report", "application/octet-stream", null);
            } catch (IOException e) {
                error = "Generating the zip for report sending failed";
                logger.info("Some problem with the responce from Acme", e);
                return;
            }
            MultipartEntity multipartEntity = new MultipartEntity();
            multipartEntity.addPart("jr-report", fileBody);
            logger.info("Size: " + multipartEntity.getContentLength() + " bytes.");

            HttpPost method = new HttpPost(REPORT_URL);
            method.setEntity(multipartEntity);

            HttpResponse response = null;
            DefaultHttpClient client = new DefaultHttpClient();
            try {
                response = client.execute(method);
                // The response entity is read to its end before the finally block shuts down the
                // connection manager.
                EntityUtils.consume(response.getEntity());
            } catch (Exception e) {
                error = "Problem sending data to Acme: " + e.getMessage();
                logger.info(error, e);
                return;
            } finally {
                client.getConnectionManager().shutdown();
                zip.delete();
            }

            if (response.getStatusLine() == null) {
                error = "Status code 200 expected instead I got null status line.";
                logger.info(error);
            } else {
                int code = response.getStatusLine().getStatusCode();
                // Only status 200 counts as success; any other code, or a missing status line, is
                // reported through error.
                if (code == 200) {
                    message = "Feedback sent!";
                    logger.info(message);
                } else {
                    error = "Status code 200 expected instead I got " + code;
                    logger.info(error);
                }
            }
        }


        /**
         * Writes report.txt and an optional log copy into a fresh temp directory, zips it, then
         * deletes the directory; the caller must delete the returned zip.
         */
        private File getZip() throws IOException {
            File tmpDir = XRFileUtil.getTempDir();

            PrintWriter out = null;
            try {
                File dest = new File(tmpDir, "report.txt");
                out = new PrintWriter(new FileWriter(dest));
                out.println("name=" + this.name);
                out.println("organization=" + this.organization);
                out.println("email=" + this.email);
                out.println("summary=" + this.summary);
                out.println("date=" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
                out.println("jrebel-version=" + LoggerFactory.class.getPackage().getSpecificationVersion());
                out.println("jrebel-impl-version=" + LoggerFactory.class.getPackage().getImplementationVersion());
                for (String prop : JVMDetailedVersion.ALL_PROPERTIES) {
                    out.println(prop + "=" + System.getProperty(prop));
                }
            } finally {
                // If the FileWriter could not be opened, out is still null; the
                // NullPointerException from close is swallowed here, so the original IOException
                // is the one that propagates.
                try { out.close(); } catch (Exception e) {}
            }

            logger.info("Include log {} from {}", includeLogs, logFile);
            if (includeLogs && logFile != null) {
                XRFileUtil.copyFile(logFile, new File(tmpDir, logFile.getName()));
            }

            File zip = XRFileUtil.pack(tmpDir);
            XRFileUtil.forceDelete(tmpDir);
            return zip;
        }

        /**
         * includeLogs is sent as the string "true" or "false"; logFile is added only when one
         * exists, while message and error are always included.
         */
        private byte[] toJson() {
            JsonObject result = new JsonObject();
            result.addProperty("summary", summary);
            result.addProperty("email", email);
            result.addProperty("includeLogs", Boolean.toString(includeLogs));
            if (logFile != null) {
                result.addProperty("logFile", logFile.getAbsolutePath());
            }
            result.addProperty("message", message);
            result.addProperty("error", error);
            return result.toString().getBytes();
        }
    }
}
