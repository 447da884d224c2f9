/*
 * Turns any request value into a text/plain UTF-8 body through String.valueOf. One shared untyped
 * instance serves every type, and a null value becomes the text "null".
 */
package retrofit.converter;

import okhttp3.RequestBody;
import okhttp3.MediaType;
import retrofit2.Converter;

final class PlainTextBodyConverter<T> implements Converter<T, RequestBody> {
  static final PlainTextBodyConverter<Object> INSTANCE = new PlainTextBodyConverter<>();

  private static final MediaType MEDIA_TYPE = MediaType.get("text/plain; charset=UTF-8");

  @Override public RequestBody convert(T value) {
    return RequestBody.create(MEDIA_TYPE, String.valueOf(value));
  }

  private PlainTextBodyConverter() {
  }
}
