/*
 * Builds and reads simple XML text with plain string operations. Escaping and unescaping are
 * inverse chains of replacements. Tag writers append an open tag, an optional body and a close tag
 * to a caller's StringBuilder; the String-returning variants wrap the same appenders. Extraction
 * works by searching for those same tag strings.
 */
package app.collect;

import java.util.regex.Matcher;

/**
 * Minimal XML helpers for escaping, tags and comments.
 */
public class XmlUtils {

   /**
    * Unescape XML entities: &lt; &gt; &apos; &quot; &amp;
    */
   public static String unescape(String s) {
      // A null input returns null instead of throwing.
      if (s == null) return null;
      // &amp; is replaced last so that "&amp;lt;" becomes "&lt;" and not "<".
      return s.replace("&lt;", "<")
              .replace("&gt;", ">")
              .replace("&apos;", "'")
              .replace("&quot;", "\"")
              .replace("&amp;", "&");
   }

   /**
    * Escape XML characters: < > & ' "
    */
   public static String escape(String s) {
      if (s == null) return null;
      // "&" is replaced first; otherwise the "&" in each entity added later would be escaped
      // again, so "<" would become "&amp;lt;" instead of "&lt;".
      return s.replace("&", "&amp;")
              .replace("<", "&lt;")
              .replace(">", "&gt;")
              .replace("'", "&apos;")
              .replace("\"", "&quot;");
   }

   public static void appendRawComment(StringBuilder builder, String comment) {
      appendComment(builder, comment, false);
   }

   public static void appendComment(StringBuilder builder, String comment, boolean escape) {
      // A null builder makes this a no-op. A null comment still writes the markers, giving "<!--
      // -->".
      if (builder != null) {
         builder.append("<!-- ");

         if (comment != null) {
            if (escape) {
               builder.append(escape(comment));
            } else {
               builder.append(comment);
            }
         }

         builder.append(" -->");
      }
   }

   public static String wrapEscaped(final CharSequence tagName, final String value) {
      return wrapTag(tagName, value, true);
   }

   /**
    * A null value yields an empty element, for example "<t></t>".
    */
   public static String wrapTag(final CharSequence tagName, final String value, final boolean escape) {
      final StringBuilder builder = new StringBuilder();

      appendTag(builder, tagName, value, escape);

      return builder.toString();
   }

   public static void appendTagNumber(StringBuilder builder, CharSequence tagName, long value) {
      if (builder != null) {
         builder.append(openTag(tagName));
         // The long is appended in decimal, which needs no escaping.
         builder.append(value);
         builder.append(closeTag(tagName));
      }
   }

   public static void appendEscapedTag(final StringBuilder builder, final CharSequence tagName, final String value) {
      appendTag(builder, tagName, value, true);
   }

   public static void appendTag(final StringBuilder builder, final CharSequence tagName, final String value, final boolean escape) {
      if (builder != null) {
         builder.append(openTag(tagName));

         if (value != null) {
            if (escape) {
               builder.append(escape(value));
            } else {
               builder.append(value);
            }
         }

         builder.append(closeTag(tagName));
      }
   }

   public static String closeTag(final CharSequence tagName) {
      final StringBuilder builder = new StringBuilder();

      appendCloseTag(builder, tagName);

      return builder.toString();
   }

   public static void appendCloseTag(final StringBuilder builder, final CharSequence tagName) {
      // A null tag name is treated as empty, so the result is "</>".
      final CharSequence editedTagName = ((tagName != null) ? tagName : "");

      if (builder != null) {
         builder.append("</");
         builder.append(editedTagName);
         builder.append(">");
      }
   }

   public static String openTag(final CharSequence tagName) {
      final StringBuilder builder = new StringBuilder();

      appendOpenTag(builder, tagName);

      return builder.toString();
   }

   public static void appendOpenTag(final StringBuilder builder, final CharSequence tagName) {
      // A null tag name is treated as empty, so the result is "<>".
      final CharSequence editedTagName = ((tagName != null) ? tagName : "");

      if (builder != null) {
         builder.append("<");
         builder.append(editedTagName);
         builder.append(">");
      }
   }

   public static String extractTag(String input, CharSequence tagName) {
      // Uses an empty string as the default and unescapes the body.
      return extractTagOr(input, tagName, "", true);
   }

   public static String extractTagOr(String input, CharSequence tagName, String defaultValue, boolean unescape) {
      String retVal = defaultValue;
      try {
         if (input != null && tagName != null) {
            final String openTag = openTag(tagName);
            final String closeTag = closeTag(tagName);
            final int openTagStart = input.indexOf(openTag);

            if (openTagStart >= 0) {
               // The search for the close tag begins after the open tag. For input "<n>5</n>" and
               // tag "n", the open tag is at 0 and is 3 long, and the close tag is at 4, so the
               // body is "5".
               final int closeTagStart = input.indexOf(closeTag, openTagStart + openTag.length());

               // If there is no close tag after the open tag, the default value is returned.
               if (closeTagStart >= 0) {

                  final String body = input.substring(openTagStart + openTag.length(), closeTagStart);

                  if (unescape) {
                     return unescape(body);
                  }

                  return body;
               }
            }
         }
      } catch (Exception e) {
         // Falls back to the default value
      }
      return retVal;
   }

   public static String[] groups(final Matcher matcher, boolean unescape) {
      final String[] groupsArray;
      final int groupCount;

      // find() moves the matcher forward, so each call reads the next match. The stored count
      // includes group 0, and a pattern with no capture groups returns null.
      if (matcher == null ||
              !matcher.find() ||
              ((groupCount = matcher.groupCount() + 1) <= 1)) {
         groupsArray = null;
      } else {
         groupsArray = new String[groupCount];

         for (int i = 0; i < groupsArray.length; i++) {
            groupsArray[i] = matcher.group(i);

            // Group 0, the whole match, is kept raw. A group that did not take part in the match
            // stays null, because unescape passes null through.
            if (unescape && i > 0) {
               groupsArray[i] = unescape(groupsArray[i]);
            }
         }
      }

      return groupsArray;
   }
}
