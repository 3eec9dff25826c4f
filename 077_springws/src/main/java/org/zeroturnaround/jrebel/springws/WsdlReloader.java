/*
 * Watches the XSD files behind a WSDL definition and rebuilds the schemas and the definition when
 * they change. The constructor walks the definition's schema collection once without reloading,
 * which only registers a directory watcher per file-backed resource. Each later reload() walks the
 * same resources again and asks their watchers for changes. The walk takes one of two paths: a
 * patched commons collection is rebuilt as a whole, while patched simple schemas are reinitialized
 * one by one. If anything changed, the definition's afterPropertiesSet runs last, after its
 * schemas were rebuilt.
 */
package org.zeroturnaround.jrebel.springws;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.springframework.core.io.Resource;
import org.springframework.ws.wsdl.wsdl11.provider.InliningXsdSchemaTypesProvider;
import org.springframework.xml.xsd.XsdSchema;
import org.springframework.xml.xsd.XsdSchemaCollection;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.watcher.DirWatcher;
import org.zeroturnaround.javarebel.watcher.PathFilter;

public class WsdlReloader {
  
  private static final Logger log = LoggerFactory.getLogger("SpringWS");

  /**
   * Keyed by Resource, so a watcher is reused only for a resource equal to one seen before; the
   * map is weak, so it does not keep resources alive.
   */
  private final Map<Resource, DirWatcher> resourceWatchers = Collections.synchronizedMap(new WeakHashMap<Resource, DirWatcher>());

  private final JrDefaultWsdl11Definition definition;

  public WsdlReloader(JrDefaultWsdl11Definition definition) {
    this.definition = definition;
    // Registers watchers now, so the first reload() call can already report changes made after
    // construction.
    findResources();
  }

  /**
   * Any exception from the check is logged and not passed to the caller.
   */
  public void reload() {
    try {
      checkResources(true);
    } catch (Exception e) {
      log.error(e);
    }
  }

  private void findResources() {
    checkResources(false);
  }

  

  /**
   * With reload false, resources are only discovered and nothing is rebuilt, even if a watcher
   * reports a change.
   */
  private void checkResources(boolean reload) {
    boolean changeDetected;
    InliningXsdSchemaTypesProvider provider = definition.jrGetTypesProvider();
    XsdSchemaCollection coll = provider.getSchemaCollection();
    if(coll instanceof JrCommonsXsdSchemaCollection) {
      changeDetected = examineCommonsXsdSchemaCollectionResources(reload, (JrCommonsXsdSchemaCollection)coll);
    } else {
      changeDetected = examineSimpleXsdSchemaResources(reload, coll);
    }
    
    // Runs after the schemas were reinitialized, so the definition is rebuilt from the new schema
    // state.
    if (reload && changeDetected) {
      try {
        definition.afterPropertiesSet();
      } catch (Exception e) {
        log.error("Unable to reload definition " + definition, e);
      }
    }
  }

  private boolean examineSimpleXsdSchemaResources(boolean reload, XsdSchemaCollection coll) {
    boolean changeDetected = false;
    // A schema that is not a patched JrSimpleXsdSchema is logged and skipped, and it never counts
    // as a change.
    for(XsdSchema schema : coll.getXsdSchemas()) {
      if(schema instanceof JrSimpleXsdSchema) {
        Resource resource = ((JrSimpleXsdSchema)schema).jrGetXsdResource();
        try {
          if (discoverResourceOrExamineItsDirtyState(resource)) {
            // Reinitializes only this schema; the other schemas in the collection are left as they
            // are.
            if(reload) ((JrSimpleXsdSchema)schema).afterPropertiesSet();
            changeDetected = true;
          }
        } catch (IOException e) {
          log.warn("Resource " + resource + " can't be resolved to file, skipping. " + e.getMessage());
        } catch (Exception e) {
          // Also catches a failure thrown by afterPropertiesSet; the loop then goes on with the
          // next schema.
          log.error("Resource " + resource + " can't be resolved to file, skipping. ", e);
        }
      } else {
        log.info("Unable to reload XSD definitions - no supported implementation found for " + schema.getClass());
      }
    }
    return changeDetected;
  }

  private boolean examineCommonsXsdSchemaCollectionResources(boolean reload, JrCommonsXsdSchemaCollection schemaCollection) {
    boolean changeDetected = false;
    for (Resource resource : schemaCollection.jrGetXsdResources()) {
      try {
        // The compound |= still calls the check for every resource after a change is found, so
        // each resource gets its watcher registered.
        changeDetected |= discoverResourceOrExamineItsDirtyState(resource);
      } catch (IOException e) {
        log.warn("Resource " + resource + " can't be resolved to file, skipping. " + e.getMessage());
      }
    }
    if(changeDetected && reload) {
      // Gives afterPropertiesSet a fresh XmlSchemaCollection and an empty schema list to fill, in
      // place of the ones built earlier.
      schemaCollection.jrSetSchemaCollection(new XmlSchemaCollection());
      schemaCollection.jrGetXmlSchemas().clear();
      try {
        schemaCollection.afterPropertiesSet();
      } catch (Exception e) {
        log.error("SchemaCollection " + schemaCollection + " can't be reloaded. ", e);
      } 
    }
    return changeDetected;
  }

  // returns true if state of resource has changed since last check
  private boolean discoverResourceOrExamineItsDirtyState(Resource resource)
      throws IOException {
    // Throws IOException for a resource that is not backed by a file, and the callers skip it with
    // a warning.
    File file = resource.getFile();
    // A missing file gets no watcher and reports no change, so it is tried again on the next
    // check.
    if (file.exists()) {
      File dir = file.getParentFile();
      if (dir == null) {
        log.warn("dir unexpectedly null for resource " + resource);
      } else {
        DirWatcher watcher = resourceWatchers.get(resource);
        // The first time a resource is seen, it only starts a watcher and reports no change.
        if (watcher == null) {
          log.info("Started watching " + dir);
          resourceWatchers.put(resource, DirWatcher.make(dir, createXsdWsdlFilter()));
        } else {
          // The watcher covers the whole parent directory, so a change to any .xsd or .wsdl file
          // there counts as a change for this resource.
          return watcher.hasChanged();
        }
      }
    }
    return false;
  }

  private PathFilter createXsdWsdlFilter() {
    return new PathFilter() {
      public boolean accept(String s) {
        return s.endsWith(".xsd") || s.endsWith(".wsdl");
      }
    };
  }
}
