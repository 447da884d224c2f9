/*
 * Parses the response text as a decimal byte with Byte.valueOf. Non-numeric text or values outside
 * -128 to 127 throw NumberFormatException.
 */
package retrofit.converter;

import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.Converter;

final class ByteBodyConverter implements Converter<ResponseBody, Byte> {
  static final ByteBodyConverter INSTANCE = new ByteBodyConverter();

  @Override public Byte convert(ResponseBody value) throws IOException {
    return Byte.valueOf(value.string());
  }
}
