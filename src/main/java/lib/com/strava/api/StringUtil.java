package lib.com.strava.api;

public class StringUtil {
  /**
   * Check if the given array contains the given value (with case-insensitive comparison).
   *
   * @param array The array
   * @param value The value to search
   * @return true if the array contains the value
   */
  public static boolean containsIgnoreCase(String[] array, String value) {
      // A null value matches a null entry. A null array throws NullPointerException.
      for (String str : array) {
          if (value == null && str == null) return true;
          if (value != null && value.equalsIgnoreCase(str)) return true;
      }
      return false;
  }

  /**
   * Join an array of strings with the given separator.
   *
   * @param pieces The array
   * @param separator The separator
   * @return String
   */
  public static String join(String[] pieces, String separator) {
      // A null array throws NullPointerException.
      int count = pieces.length;
      if (count == 0) return "";

      StringBuilder buffer = new StringBuilder();
      buffer.append(pieces[0]);

      // The separator goes only between pieces, so {"a","b","c"} with "," gives "a,b,c". Null
      // pieces appear as "null".
      for (int i = 1; i < count; i++) {
          buffer.append(separator).append(pieces[i]);
      }

      return buffer.toString();
  }
}
