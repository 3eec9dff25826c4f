/*
 * Orders version strings by splitting them on dots and hyphens into typed tokens and comparing the
 * two token lists pair by pair. Each part becomes a Number, Text, Suffix or the shared SNAPSHOT
 * token, and the shorter list is padded with the shared EMPTY token. Tokens of one kind compare by
 * value; tokens of different kinds compare by a fixed rank: Text < SNAPSHOT < EMPTY < Suffix <
 * Number.
 */
package org.zeroturnaround.common;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Compares versions.
 */
class VersionComparator implements Comparator<String> {

  /* Logger. */
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(VersionComparator.class);

  /* Singleton instance. */
  private static final VersionComparator INSTANCE = new VersionComparator();

  public static VersionComparator getInstance() {
    return INSTANCE;
  }

  private VersionComparator() {}

  /**
   * @param version1
   * @param version2
   * @return negative value if given first version is lower than second one, positive value if given first version
   *         is bigger. Zero if given versions are considered equal.
   * @throws java.lang.NullPointerException if any argument is <i>null</i>.
   */
  public int compare(String version1, String version2) {
    List<Token> v1 = parse(version1);
    List<Token> v2 = parse(version2);
    return compare(v1, v2);

  }

  private static int compare(List<Token> l1, List<Token> l2) {
    Iterator<Token> it1 = l1.iterator();
    Iterator<Token> it2 = l2.iterator();

    while (true) {
      // Padding lets lengths differ: "1.0" against "1.0.1" pairs EMPTY (rank 3) with Number (rank
      // 5) and returns negative, so "1.0" and "1.0.0" are not equal either.
      Token t1 = (it1.hasNext()) ? it1.next() : EMPTY;
      Token t2 = (it2.hasNext()) ? it2.next() : EMPTY;

      // Identity checks work because EMPTY is one shared instance; the loop returns here only when
      // both lists are used up, otherwise at the first unequal pair.
      if (t1 == EMPTY && t2 == EMPTY) {
        return 0;
      }
      else {
        int result = t1.compareTo(t2);
        if (result != 0) {
          return result;
        }
      }

    }
  }


  private static List<Token> parse(String version) {
    List<Token> result = new ArrayList<Token>();
    // Delimiters are dropped, so "1.2-SNAPSHOT" yields the parts "1", "2" and "SNAPSHOT".
    Scanner s = new Scanner(version).useDelimiter("[\\.-]");
    try {
      while (s.hasNext()) {
        parse(s.next(), result);
      }
    }
    finally {
      // Errors on close are ignored so they cannot replace the result or an exception thrown by
      // the loop.
      try {
        s.close();
      }
      catch (Exception e) {
      }
    }
    return result;
  }

  private static void parse(String str, List<Token> result) {
    parse(str, result, false);
  }

  // Suffix marks text that directly follows digits within one part.
  private static void parse(String str, List<Token> result, boolean suffix) {

    // Only the exact upper-case word matches; "snapshot" becomes Text.
    if ("SNAPSHOT".equals(str)) {
      result.add(SNAPSHOT);
      return;
    }

    // Parsing fails for parts with letters or digits too large for an int; that failure is only
    // logged.
    try {
      int i = Integer.parseInt(str);
      result.add(new Number(i));
      return;
    }
    catch (NumberFormatException e) {
      log.debug("Invalid number: {}, message: {}", str, e.getMessage());
    }

    int i = getDigitIndex(str);
    if (i == -1) {
      // All the string is a text.
      if (suffix) {
        result.add(new Suffix(str));
      }
      else {
        result.add(new Text(str));
      }
      return;
    }

    // Leading letters split off: "beta1" gives Text[beta] then Number[1].
    if (i != 0) {
      // Splitting to words and numbers.
      parse(str.substring(0, i), result);
      parse(str.substring(i), result);
      return;
    }

    i = getNonDigitIndex(str);
    // Reached when all-digit text such as "99999999999" overflows an int; it is kept as Text and
    // compared as a string.
    if (i == -1) {
      // All the string is a number
      result.add(new Text(str));
      return;
    }

    parse(str.substring(0, i), result);
    // Trailing letters become a Suffix: "0rc" gives Number[0] and Suffix[rc], and since Suffix
    // outranks EMPTY, "1.0rc" sorts after "1.0". A tail holding digits, as "rc1", loses the flag
    // and yields Text[rc], Number[1].
    parse(str.substring(i), result, true);
    return;

  }

  //
  // Private Classes
  //

  private abstract static class Token implements Comparable<Token> {

    /**
     * Used for tokens of different kinds, and for SNAPSHOT against SNAPSHOT, which gives zero.
     */
    public int compareTo(@NotNull Token o) {
      return this.compare(this.getTypeIndex(), o.getTypeIndex());
    }

    protected int compare(int a, int b) {
      return Integer.valueOf(a).compareTo(Integer.valueOf(b));
    }

    protected abstract int getTypeIndex();

  }

  // TEXT token

  private static class Text extends Token {

    private final String value;

    private Text(String value) {
      this.value = value;
    }

    /**
     * Lexicographic by character code, so "beta" sorts after "alpha" and upper case before lower
     * case.
     */
    public int compareTo(@NotNull Token o) {
      if (o instanceof Text) {
        return this.value.compareTo(((Text) o).value);
      }
      else {
        return super.compareTo(o);
      }

    }

    @Override
    protected int getTypeIndex() {
      // Lowest rank: "1.0-beta" sorts before "1.0" because Text meets EMPTY.
      return 1;
    }

    @Override
    public String toString() {
      return "Text[" + this.value + "]";
    }

  }

  // SNAPSHOT token
  private static final Token SNAPSHOT = new Token() {

    @Override
    protected int getTypeIndex() {
      // Below EMPTY, so "1.0-SNAPSHOT" sorts before "1.0".
      return 2;
    }

    @Override
    public String toString() {
      return "SNAPSHOT";
    }

  };

  // EMPTY token
  private static final Token EMPTY = new Token() {

    @Override
    protected int getTypeIndex() {
      return 3;
    }

    @Override
    public String toString() {
      return "Empty";
    }

  };

  // SUFFIX string

  private static class Suffix extends Token {

    private final String value;

    Suffix(String value) {
      this.value = value;
    }

    public int compareTo(Token o) {
      if (o instanceof Suffix) {
        return this.value.compareTo(((Suffix) o).value);
      }
      else {
        return super.compareTo(o);
      }
    }

    @Override
    protected int getTypeIndex() {
      return 4;
    }

    @Override
    public String toString() {
      return "Suffix[" + this.value + "]";
    }

  }

  // Number token

  private static class Number extends Token {

    private final int value;

    Number(int value) {
      this.value = value;
    }

    public int compareTo(Token o) {
      if (o instanceof Number) {
        // Numeric, so "1.10" sorts after "1.9".
        return super.compare(this.value, ((Number) o).value);
      }
      else {
        return super.compareTo(o);
      }
    }

    @Override
    protected int getTypeIndex() {
      return 5;
    }

    @Override
    public String toString() {
      return "Number[" + this.value + "]";
    }

  }

  //
  // Utility Methods
  //

  private static int getDigitIndex(String str) {
    for (int i = 0; i < str.length(); i++) {
      if (Character.isDigit(str.charAt(i))) {
        return i;
      }
    }
    return -1;
  }

  private static int getNonDigitIndex(String str) {
    for (int i = 0; i < str.length(); i++) {
      if (!Character.isDigit(str.charAt(i))) {
        return i;
      }
    }
    return -1;
  }

}
