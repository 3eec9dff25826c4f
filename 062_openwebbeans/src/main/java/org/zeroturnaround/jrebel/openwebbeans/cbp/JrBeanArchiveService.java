package org.zeroturnaround.jrebel.openwebbeans.cbp;

/**
 * Added to DefaultBeanArchiveService by DefaultBeanArchiveServiceCBP: forgets the bean archive
 * information read so far, so changed beans.xml files are read again.
 */
public interface JrBeanArchiveService {

  void jrReset();
}
