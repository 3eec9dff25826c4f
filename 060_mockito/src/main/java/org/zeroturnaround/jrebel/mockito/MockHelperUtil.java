/*
 * Maps a class name back to an already mocked class, checking mocked first and flatMocked second,
 * and yields null when nothing matches.
 */
package org.zeroturnaround.jrebel.mockito;

public class MockHelperUtil {

  public static Class<?> findOriginallyMockedClass(ClassLoader loader, String className, Iterable<Class<?>> mocked, Iterable<Class<?>> flatMocked) {
    int index = className.lastIndexOf("$$");
    if (index == -1) {
      return null;
    }

    // strip the generated "$$..." suffix to get the original class name
    className = className.substring(0, index).replace('/', '.');

    for (Class<?> mockedClazz : mocked) {
      // Name and loader must both match, so a same-named class from another loader is skipped.
      if (className.equals(mockedClazz.getName()) && mockedClazz.getClassLoader() == loader) {
        return mockedClazz;
      }
    }

    for (Class<?> mockedClazz : flatMocked) {
      if (className.equals(mockedClazz.getName()) && mockedClazz.getClassLoader() == loader) {
        return mockedClazz;
      }
    }

    return null;
  }
}
