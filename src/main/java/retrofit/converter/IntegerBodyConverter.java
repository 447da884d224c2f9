/*
 * Parses the response text with Integer.valueOf. Surrounding whitespace or a value beyond the int
 * range throws NumberFormatException.
 */
package retrofit.converter;

import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.Converter;

final class IntegerBodyConverter implements Converter<ResponseBody, Integer> {
  static final IntegerBodyConverter INSTANCE = new IntegerBodyConverter();

  @Override public Integer convert(ResponseBody body) throws IOException {
    return Integer.valueOf(body.string());
  }
}
