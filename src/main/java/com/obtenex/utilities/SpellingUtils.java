/*
 * Checks user-entered strings with stateless static tests: ASCII letters, digits and underscores
 * only, inner spaces, or at least one uppercase letter, lowercase letter or digit, plus length
 * bounds for usernames and passwords. The precompiled patterns are shared and only read.
 */
package com.obtenex.utilities;

import java.util.regex.Pattern;

public class SpellingUtils {

  public static final int USERNAME_SYMBOLS_MIN = 3;
  public static final int USERNAME_SYMBOLS_MAX = 16;
  public static final int PASSWORD_SYMBOLS_MIN = 6;
  public static final int PASSWORD_SYMBOLS_MAX = 25;
  /**
   * Wrapped in .* because matches() must cover the whole input; \p{Lu} and \p{Ll} accept any
   * Unicode cased letter, not only A–Z or a–z.
   */
  private static final Pattern uppercasePattern = Pattern.compile(".*[\\p{Lu}].*");
  private static final Pattern lowercasePattern = Pattern.compile(".*[\\p{Ll}].*");
  private static final Pattern digitsPattern = Pattern.compile(".*\\d.*");

  public static boolean isAlphanumeric(String value) {
    // The star lets an empty string pass.
    return value.matches("^[a-zA-Z0-9_]*$") && !value.contains("'");
  }

  public static boolean doesContainSpaces(String value) {
    // Trimming first means only inner spaces count: " ab " gives false, "a b" gives true.
    return value.trim().contains(" ");
  }

  public static boolean doesContainUppercase(String value) {
    return uppercasePattern.matcher(value).matches();
  }

  public static boolean doesContainLowercase(String value) {
    return lowercasePattern.matcher(value).matches();
  }

  public static boolean doesContainDigits(String value) {
    return digitsPattern.matcher(value).matches();
  }
}
