/*
 * Copy helpers for growable arrays. newSize tells whether an index fits and, if it does not, gives
 * a doubled capacity. The caller allocates the new array, and resize copies the old contents into
 * it. compact and downsize copy a prefix into a smaller array.
 */
package org.zeroturnaround.jrebel.toolbar.og;

public class ArrayUtil {
  public static final <T> int newSize(T[] xs, int index) {
    // Returns -1 when the index is within bounds, meaning no growth is needed; e.g. with length 8,
    // index 8 gives 16.
    return index < xs.length ? -1 : xs.length * 2;
  }
  public static final <T> T[] resize(T[] olds, T[] news) {
    // news must be at least olds.length long, or arraycopy throws IndexOutOfBoundsException.
    System.arraycopy(olds, 0, news, 0, olds.length);
    return news;
  }
  public static final int[] resize(int[] olds, int[] news) {
    System.arraycopy(olds, 0, news, 0, olds.length);
    return news;
  }
  public static final long[] resize(long[] olds, long[] news) {
    System.arraycopy(olds, 0, news, 0, olds.length);
    return news;
  }
  
  public static final int[] compact(int[] olds, int lastElem) {
    // lastElem is the index of the last element kept, so the result holds lastElem + 1 entries;
    // e.g. lastElem 3 keeps indices 0 to 3.
    assert lastElem < olds.length;
    int[] news = new int[lastElem + 1];
    System.arraycopy(olds, 0, news, 0, lastElem + 1);
    return news;
  }
  
  public static final String[] compact(String[] olds, int lastElem) {
    assert lastElem < olds.length;
    String[] news = new String[lastElem + 1];
    System.arraycopy(olds, 0, news, 0, lastElem + 1);
    return news;
  }

  public static final <T> T[] downsize(T[] olds, T[] news) {
    // Copies news.length elements, so news must not be longer than olds.
    System.arraycopy(olds, 0, news, 0, news.length);
    return news;
  }
  public static final int[] downsize(int[] olds, int[] news) {
    System.arraycopy(olds, 0, news, 0, news.length);
    return news;
  }
  public static final long[] downsize(long[] olds, long[] news) {
    System.arraycopy(olds, 0, news, 0, news.length);
    return news;
  }
  
}
