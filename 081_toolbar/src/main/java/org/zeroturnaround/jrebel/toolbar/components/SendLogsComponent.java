/*
 * Serves a toolbar endpoint for filing a problem report. Each request may read form fields into
 * one shared report object, check its email, zip a text summary with the optional active log file
 * and post it as a multipart upload. Every request ends by returning the report's current state as
 * JSON. The report object lives on the component across requests, so a reset swaps in a freshly
 * pre-filled one while other requests read or change the existing one. Send outcomes reach the
 * client only through the message and error fields of that JSON.
 */
package org.zeroturnaround.jrebel.toolbar.components;

import com.talnolio.jrebel.apache.http.HttpResponse;
import com.talnolio.jrebel.apache.http.client.methods.HttpPost;
import com.talnolio.jrebel.apache.http.entity.mime.MultipartEntity;
import com.talnolio.jrebel.apache.http.entity.mime.content.FileBody;
import com.talnolio.jrebel.apache.http.impl.client.DefaultHttpClient;
import com.talnolio.jrebel.apache.http.util.EntityUtils;
import com.talnolio.jrebel.json.JSONException;
import com.talnolio.jrebel.json.JSONObject;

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
import org.zeroturnaround.jrebel.toolbar.FileUtil;

public class SendLogsComponent extends ToolbarComponent {

  private static final String REPORT_URL = "http://update.acme.example/jrebel/tickets/";

  private static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
      + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

  /**
   * One report per component instance, shared by every request it handles; read and send change it
   * in place.
   */
  private Data reportData = new Data();

  @Override
  protected void doHandle(HttpServletRequest req, HttpServletResponse resp, String[] URIs) throws Exception {
    // A submit runs read, validate and send in that order, so send runs only when validate accepts
    // the newly read email; a request with neither submit nor reset just returns the current
    // state.
    if (req.getParameter("submit") != null) {
      reportData.read(req);
      if (reportData.validate()) {
        reportData.send();
      }
    } else if (req.getParameter("reset") != null) {
      reportData = new Data();
    }

    // Written after any send has finished, so the JSON carries the message or error that send just
    // set.
    resp.setContentType("application/json");
    ServletOutputStream stream = resp.getOutputStream();
    stream.write(reportData.toJson());
    stream.flush();

  }

  /**
   * Holds the editable report fields plus the outcome of the last send attempt in message and
   * error.
   */
  private static class Data {
    File logFile = null;
    String summary = null;
    String email = null;

    String name = null;
    String organization = null;
    boolean includeLogs = true;

    String message = null; //something to tell the user if the send succeeds
    String error = null; //if anything fails ...

    {
      // template you can edit before sending
      summary = "Is this reproducible? What are the steps to reproduce?\n\n"
          + "What is the expected behavior?\n\n"
          + "What is the actual behavior?\n\n"
          + "Any additional information that you find relevant.\n";

      // Licensee details pre-fill the form; if the license call throws, email becomes null and
      // name and organization keep whatever was set before the failing call.
      try {
        name = LicensingFactory.getInstance().getCurrentLicense().getLicenseeName();
        organization = LicensingFactory.getInstance().getCurrentLicense().getLicenseeOrganization();

        //here we set it and it can be overwritten by user later...
        email = LicensingFactory.getInstance().getCurrentLicense().getEMail();
      } catch (Licensing.ExpiredLicenseException e) {
        logger.info("Could not pre-fill email : {}", e.getMessage());
        email = null;
      }
      // Without an active log file there is nothing to attach, so includeLogs starts false.
      logFile = LoggerFactory.getInstance().getActiveLogFile();
      if (logFile == null) {
        includeLogs = false;
      }
    }

    /**
     * Request values replace summary and email, becoming null when a parameter is absent;
     * includeLogs is true only for the exact string "true". Name and organization are never taken
     * from the request.
     */
    private void read(HttpServletRequest req) {
      summary = req.getParameter("summary");
      email = req.getParameter("email");
      includeLogs = "true".equals(req.getParameter("includeLogs"));

      // Clearing both drops the previous outcome so the response shows only this submit's result.
      message = null;
      error = null;
    }

    private boolean validate() {
      boolean result = true;

      if (email != null) {
        Pattern pattern = Pattern.compile(EMAIL_PATTERN);
        Matcher matcher = pattern.matcher(email);
        if (!matcher.matches()) {
          error = "The eMail address cannot exist";
          result = false;
        }
      }

      return result;
    }

    /**
     * Each failure sets error and returns early; message is set only when the server answers with
     * status 200.
     */
    private void send() {
      logger.info("Sending report to {}", REPORT_URL);

      //prepare data to post
      FileBody fileBody;
      File zip;
      try {
        // If building the zip fails, nothing is posted.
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
      DefaultHttpClient client = new DefaultHttpClient();


      //send it
      HttpResponse response;
      try {
        response = client.execute(method);
        // The response body is read out fully before the connections are shut down in the finally
        // block.
        EntityUtils.consume(response.getEntity());
      } catch (Exception e) {
        error = "Problem with send data to Acme: " + e.getMessage();
        logger.info(error, e);
        return;
      } finally {
        // Runs whether or not the post succeeded, closing the client and deleting the temporary
        // zip.
        client.getConnectionManager().shutdown();
        zip.delete();
      }

      //Handle response
      if (response.getStatusLine() == null) {
        error = "Status code " + HttpServletResponse.SC_OK + " expected instead I got null status line.";
        logger.info(error);
      } else {
        int code = response.getStatusLine().getStatusCode();
        if (code == HttpServletResponse.SC_OK) {
          message = "Feedback successfully sent.";
          logger.info(message);
        } else {
          error = "Status code " + HttpServletResponse.SC_OK + " expected instead I got " + code;
          logger.info(error);
        }
      }
    }

    /**
     * Creates temporal zip
     *
     * @return zip file for the report
     */
    private File getZip() throws IOException {

      // The temp directory collects report.txt and a copy of the log, is packed into the zip and
      // then deleted, leaving only the zip for send to post and delete.
      File tmpDir = FileUtil.getTempDir();

      PrintWriter out = null;
      try {
        // One key=value line per field; a null field prints as "null", and the date uses local
        // time with milliseconds.
        File dest = new File(tmpDir, "report.txt");
        out = new PrintWriter(new FileWriter(dest));
        out.println("name=" + name);
        out.println("organization=" + organization);
        out.println("email=" + email);
        out.println("summary=" + summary);
        out.println("date=" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
        out.println("jrebel-version=" + LoggerFactory.class.getPackage().getSpecificationVersion());
        out.println("java-version=" + System.getProperty("java.runtime.version"));
      } finally {
        try {
          out.close();
        } catch (Exception e) {
          // NOP
        }
      }

      // includeLogs can arrive as true from the request even when no log file exists, so logFile
      // is checked too.
      if (includeLogs && logFile != null) {
        FileUtil.copyFile(logFile, new File(tmpDir, logFile.getName()));
      }

      File zip = FileUtil.pack(tmpDir);
      FileUtil.forceDelete(tmpDir);
      return zip;
    }

    /**
     * Each field is appended in its own try so a failure on one is logged and the rest still go
     * in; logFile is added only when present, and the bytes use the platform default charset.
     */
    private byte[] toJson() {
      JSONObject result = new JSONObject();
      try {
        result.append("summary", summary);
      } catch (JSONException e) {
        logger.error("Problem with: " + summary, e);
      }
      try {
        result.append("email", email);
      } catch (JSONException e) {
        logger.error("Problem with: " + email, e);
      }
      try {
        result.append("includeLogs", Boolean.toString(includeLogs));
      } catch (JSONException e) {
        logger.error("Problem with: " + includeLogs, e);
      }
      try {
        if (logFile != null) {
          result.append("logFile", logFile.getAbsolutePath());
        }
      } catch (JSONException e) {
        logger.error("Problem with: " + logFile, e);
      }
      try {
        result.append("message", message);
      } catch (JSONException e) {
        logger.error("Problem with: " + message, e);
      }
      try {
        result.append("error", error);
      } catch (JSONException e) {
        logger.error("Problem with: " + error, e);
      }
      return result.toString().getBytes();
    }

  }
}
