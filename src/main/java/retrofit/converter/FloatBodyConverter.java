/*
 * Parses the response text with Float.valueOf. Malformed text throws NumberFormatException, and
 * values beyond float range become infinity.
 */
package retrofit.converter;

import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.Converter;

final class FloatBodyConverter implements Converter<ResponseBody, Float> {
  static final FloatBodyConverter INSTANCE = new FloatBodyConverter();

  @Override public Float convert(ResponseBody body) throws IOException {
    return Float.valueOf(body.string());
  }
}
