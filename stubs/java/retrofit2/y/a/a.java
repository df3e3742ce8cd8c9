// Stand-in for a Retrofit converter factory (minified `retrofit2.y.a.a`); turns okhttp3.ResponseBody into k.j0.
package retrofit2.y.a;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import k.j0;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

public final class a extends Converter.Factory {

    /** create() */
    public static a f() {
        return new a();
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        return type == j0.class ? (Converter<ResponseBody, j0>) j0::new : null;
    }
}
