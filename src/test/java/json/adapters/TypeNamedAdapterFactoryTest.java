package json.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import app.json2.SerializedNameResolver;
import app.json2.ValueMapper;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;

/** Values are wrapped under their converter's name and read back; field names resolve once. */
public class TypeNamedAdapterFactoryTest {

    static class Shape {
        String label;
    }

    static class Circle extends Shape {
        @SerializedName("r")
        double radius;
    }

    private static Gson gson() {
        ValueMapper<Shape, String> name = shape -> shape instanceof Circle ? "circle" : "shape";
        Map<Class<Shape>, ValueMapper<Shape, String>> converters = Collections.singletonMap(Shape.class, name);
        return new GsonBuilder().registerTypeAdapterFactory(new TypeNamedAdapterFactory<>(converters)).create();
    }

    @Test
    public void subclassIsWrappedUnderItsNameAndReadsBack() {
        Circle circle = new Circle();
        circle.radius = 2.5;
        String json = gson().toJson(circle);
        assertEquals("{\"circle\":{\"r\":2.5}}", json);
        Circle back = gson().fromJson(json, Circle.class);
        assertEquals(2.5, back.radius, 0);
        assertNull(back.label);
        assertEquals("null", gson().toJson(null, Circle.class));
        assertNull(gson().fromJson("null", Circle.class));
        assertEquals("{\"x\":1}", gson().toJson(Collections.singletonMap("x", 1))); // no converter
    }

    @Test
    public void unwrappedInputFails() {
        assertThrows(JsonSyntaxException.class, () -> gson().fromJson("{\"r\":2.5}", Circle.class));
        assertThrows(JsonSyntaxException.class, () -> gson().fromJson("[1]", Circle.class));
    }

    @Test
    public void annotationNameWinsOverTheNamingPolicy() throws Exception {
        SerializedNameResolver names = new SerializedNameResolver(
                new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create());
        assertEquals("r", names.getSerializedName(Circle.class.getDeclaredField("radius")));
        assertEquals("Label", names.getSerializedName(Shape.class.getDeclaredField("label")));
    }
}
