/*
 * Answers a toolbar poll with JSON describing recorded requests and their SQL queries.
 * executeProviders fetches the request list from the "requestData" provider, waiting up to 30
 * seconds when the list is empty. It then asks the "SqlQueries" provider for the queries of each
 * request, using that request's "ref" value. crawl turns the resulting DiagnosticsInfo trees into
 * nested JSON, which is written as UTF-8 bytes. An IllegalArgumentException becomes a 400 carrying
 * its message, and any other exception a 500 carrying the stack trace.
 */
package org.zeroturnaround.jrebel.toolbar.components;

import com.talnolio.jrebel.gson.Gson;
import com.talnolio.jrebel.gson.JsonArray;
import com.talnolio.jrebel.gson.JsonElement;
import com.talnolio.jrebel.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.zeroturnaround.javarebel.DiagnosticsInfo;
import org.zeroturnaround.javarebel.DiagnosticsInfoManager;
import org.zeroturnaround.javarebel.DiagnosticsInfoManagerFactory;
import org.zeroturnaround.javarebel.DiagnosticsInfoProvider;
import org.zeroturnaround.jrebel.toolbar.providers.RequestDiagnosticsProvider;

public class UpdatesComponent extends ToolbarComponent {

  @Override
  protected void doHandle(HttpServletRequest req, HttpServletResponse resp, String[] params) throws Exception {
    logger.info("Handling UpdatesComponent for request: {}", req);
    try {
      List<DiagnosticsInfo> diagnosticsInfo = executeProviders(req, params);
      // The content type is set before the body is written, because the headers may be committed
      // once the bytes are flushed.
      resp.setContentType("application/json");
      writeResponseBody(diagnosticsInfo, resp);
    } catch (IllegalArgumentException e) {
      resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      resp.getWriter().println(e.getMessage());
    } catch (Exception e) {
      logger.error(e);
      // If the JSON bytes were already flushed, the response is committed and this status no
      // longer reaches the client.
      resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      try {
        resp.getWriter().println(e);
        e.printStackTrace(resp.getWriter());
      } catch (IllegalStateException ise) {
        // The body was already started through the output stream.
      }
    }
    logger.info("Finished UpdatesComponent for request: {}", req);
  }

  private List<DiagnosticsInfo> executeProviders(HttpServletRequest req, String[] params) {
    List<DiagnosticsInfo> answer = new ArrayList<DiagnosticsInfo>();
    // The requests come first because their children drive the SQL lookup below.
    DiagnosticsInfo requestsNode = getRequests(req, params);
    answer.add(requestsNode);
    logger.debug("List of requests: {}", requestsNode);

    // This node is added even when no request has any queries.
    DiagnosticsInfo sqlNode = new DiagnosticsInfo("sqlQueries");
    answer.add(sqlNode);
    DiagnosticsInfoProvider sqlProvider = getProvider("SqlQueries");
    for (DiagnosticsInfo info : requestsNode.getChildren()) {
      logger.debug("Finding sql queries for request: {}", info);
      // The SQL provider takes the request reference in the second slot and leaves the first slot
      // null.
      String[] rqParams = new String[] {null, info.getChild("ref").getValue()};
      logger.debug("Params: {}", Arrays.toString(rqParams));
      List<DiagnosticsInfo> sqlData = sqlProvider.getDiagnosticsInfo(rqParams).getChildren();
      // Empty results are skipped, so sqlNode collects only actual query nodes.
      if (sqlData.size() > 0) {
        sqlNode.addChildren(sqlData);
      }
    }

    logger.debug("Found data: " + answer);
    return answer;
  }

  /**
   * Works as a long poll. If the provider already has requests, they are returned at once.
   * Otherwise the thread waits on the provider's monitor for up to 30 seconds, or until notified
   * or interrupted. It then queries again and returns whatever is there, which may still be empty.
   */
  private DiagnosticsInfo getRequests(HttpServletRequest req, String[] params) {
    RequestDiagnosticsProvider provider = getProvider("requestData");
    synchronized (provider) {
      // The current request is set and read inside the same synchronized block, so a concurrent
      // poll cannot swap it between the two steps.
      provider.setCurrentRequest(req);
      DiagnosticsInfo answer = provider.getDiagnosticsInfo(params);
      if (answer.getChildren().size() > 0) {
        return answer;
      }
      try {
        provider.wait(30000);
      } catch (InterruptedException e) {
        // ignore
      }
      // Set again because wait releases the monitor, and another poll may have set its own request
      // in the meantime.
      provider.setCurrentRequest(req);
      return provider.getDiagnosticsInfo(params);
    }
  }

  /**
   * The cast is unchecked, so T is chosen by the caller's target type; pairing an id with the
   * wrong type fails with a ClassCastException at the assignment.
   */
  private <T extends DiagnosticsInfoProvider> T getProvider(String id) {
    DiagnosticsInfoManager factory = DiagnosticsInfoManagerFactory.getInstance();
    return (T) factory.getProvider(id, UpdatesComponent.class.getClassLoader());
  }

  private void writeResponseBody(List<DiagnosticsInfo> diagnosticsInfo, HttpServletResponse resp) {
    try {
      JsonElement data = crawl(diagnosticsInfo);
      // Encoded as UTF-8. The content type names no charset.
      byte[] bytes = data.toString().getBytes("UTF-8");
      logger.debug("Writing response body. Length: " + bytes.length);
      logger.trace("{}", data);
      ServletOutputStream out = resp.getOutputStream();
      out.write(bytes);
      out.flush();
    } catch (IOException e) {
      throw new RuntimeException("Failed to write response body", e);
    }
  }

  /**
   * Maps each node to a key equal to its id in one JSON object, and skips null entries. A node
   * with children becomes a nested object, and several values become a JSON array. Otherwise the
   * single value becomes a property, and a later leaf with the same id replaces the earlier one.
   * Repeated ids with children are collected into an array, e.g. two "request" nodes give
   * "request": [{...},{...}].
   */
  private JsonElement crawl(List<DiagnosticsInfo> infos) {
    JsonObject result = new JsonObject();
    for (DiagnosticsInfo info : infos) {
      if (info == null) continue;
      if (info.getChildren().size() > 0) {
        JsonElement old = result.get(info.getId());
        if (old != null) {
          JsonArray array;
          // The third and later occurrences find the array already in place and append to it.
          if (old instanceof JsonArray) {
            array = (JsonArray) old;
          } else {
            array = new JsonArray();
            array.add(old);
            result.add(info.getId(), array);
          }
          array.add(crawl(info.getChildren()));
        } else {
          result.add(info.getId(), crawl(info.getChildren()));
        }
      } else if (info.getValues().size() > 1) {
        result.add(info.getId(), new Gson().toJsonTree(info.getValues()));
      } else {
        result.addProperty(info.getId(), info.getValue());
      }
    }
    return result;
  }
}
