package org.zeroturnaround.javarebel.catalina;

/**
 * A Grizzly/Catalina request mapper that can map a request's wrapper again (jaxrs.MapperCBP).
 */
public interface JrMapper {
  void internalRemapWrapper(Object mappingData);
}
