/*
 * Parses the response text with Short.valueOf. Values outside -32768 to 32767, or non-numeric
 * text, throw NumberFormatException.
 */
package retrofit.converter;

import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.Converter;

final class ShortBodyConverter implements Converter<ResponseBody, Short> {
  static final ShortBodyConverter INSTANCE = new ShortBodyConverter();

  @Override public Short convert(ResponseBody body) throws IOException {
    return Short.valueOf(body.string());
  }
}
