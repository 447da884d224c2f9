/*
 * Parses the response text with Double.valueOf, which ignores surrounding whitespace and accepts
 * forms like NaN, Infinity or 1e3. Malformed text throws NumberFormatException.
 */
package retrofit.converter;

import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.Converter;

final class DoubleBodyConverter implements Converter<ResponseBody, Double> {
  static final DoubleBodyConverter INSTANCE = new DoubleBodyConverter();

  @Override public Double convert(ResponseBody body) throws IOException {
    return Double.valueOf(body.string());
  }
}
