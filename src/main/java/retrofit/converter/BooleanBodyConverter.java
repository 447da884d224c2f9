/*
 * Parses the whole response text with Boolean.valueOf. Anything but "true", ignoring case, yields
 * false rather than an error.
 */
package retrofit.converter;

import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.Converter;

final class BooleanBodyConverter implements Converter<ResponseBody, Boolean> {
  static final BooleanBodyConverter INSTANCE = new BooleanBodyConverter();

  @Override public Boolean convert(ResponseBody value) throws IOException {
    return Boolean.valueOf(value.string());
  }
}
