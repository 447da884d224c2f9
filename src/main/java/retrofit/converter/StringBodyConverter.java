/*
 * Returns the whole response body as a string. ResponseBody.string() reads it fully into memory
 * and decodes it with the body's charset.
 */
package retrofit.converter;

import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.Converter;

final class StringBodyConverter implements Converter<ResponseBody, String> {
  static final StringBodyConverter INSTANCE = new StringBodyConverter();

  @Override public String convert(ResponseBody value) throws IOException {
    return value.string();
  }
}
