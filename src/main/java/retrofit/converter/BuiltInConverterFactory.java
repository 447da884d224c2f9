/*
 * Retrofit converter factory for String and the primitive types with their boxes. Request values
 * of these types all become plain-text bodies through one shared converter. Responses are matched
 * type by type to a singleton parser. Returning null for any other type lets Retrofit try the next
 * registered factory.
 */
package retrofit.converter;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import retrofit2.Converter;
import retrofit2.Retrofit;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

public final class BuiltInConverterFactory extends Converter.Factory {
  public static BuiltInConverterFactory create() {
    return new BuiltInConverterFactory();
  }

  @Override public Converter<?, RequestBody> requestBodyConverter(Type type,
      Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
    // Types are compared by identity with Class objects, so parameterized or wildcard types never
    // match here and fall through to null.
    if (type == String.class
        || type == boolean.class
        || type == Boolean.class
        || type == byte.class
        || type == Byte.class
        || type == char.class
        || type == Character.class
        || type == double.class
        || type == Double.class
        || type == float.class
        || type == Float.class
        || type == int.class
        || type == Integer.class
        || type == long.class
        || type == Long.class
        || type == short.class
        || type == Short.class) {
      return PlainTextBodyConverter.INSTANCE;
    }
    return null;
  }

  @Override public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations,
      Retrofit retrofit) {
    // Each primitive and its box map to the same converter; for example, both int and Integer get
    // IntegerBodyConverter.
    if (type == String.class) {
      return StringBodyConverter.INSTANCE;
    }
    if (type == Boolean.class || type == boolean.class) {
      return BooleanBodyConverter.INSTANCE;
    }
    if (type == Byte.class || type == byte.class) {
      return ByteBodyConverter.INSTANCE;
    }
    if (type == Character.class || type == char.class) {
      return CharacterBodyConverter.INSTANCE;
    }
    if (type == Double.class || type == double.class) {
      return DoubleBodyConverter.INSTANCE;
    }
    if (type == Float.class || type == float.class) {
      return FloatBodyConverter.INSTANCE;
    }
    if (type == Integer.class || type == int.class) {
      return IntegerBodyConverter.INSTANCE;
    }
    if (type == Long.class || type == long.class) {
      return LongBodyConverter.INSTANCE;
    }
    if (type == Short.class || type == short.class) {
      return ShortBodyConverter.INSTANCE;
    }
    return null;
  }

  /**
   * Private, so instances come only from create().
   */
  private BuiltInConverterFactory() {
  }
}
