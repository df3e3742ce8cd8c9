// Stand-in for Retrofit's Retrofit (minified `t`, builder `t.b_2`); hands on to the real retrofit2.Retrofit.
package retrofit2;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public final class t {

    private final Retrofit retrofit;

    private t(Retrofit retrofit) {
        this.retrofit = retrofit;
    }

    /** create(Class) */
    public <T> T b(Class<T> service) {
        return retrofit.create(service);
    }

    /** Retrofit.Builder; service methods return d_2<k.j0>, so the call adapter and the k.j0 converter are always added. */
    public static final class b_2 {
        private final Retrofit.Builder builder = new Retrofit.Builder().addCallAdapterFactory(new CallAdapters());

        /** baseUrl(String) */
        public b_2 b(String baseUrl) {
            builder.baseUrl(baseUrl);
            return this;
        }

        /** addConverterFactory(Converter.Factory) */
        public b_2 a(Converter.Factory factory) {
            builder.addConverterFactory(factory);
            return this;
        }

        /** build() */
        public t d() {
            builder.addConverterFactory(retrofit2.y.a.a.f());
            return new t(builder.build());
        }
    }

    /** Adapts the real Call<T> to d_2<T>. */
    private static final class CallAdapters extends CallAdapter.Factory {
        @Override
        public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
            if (getRawType(returnType) != d_2.class) {
                return null;
            }
            final Type bodyType = getParameterUpperBound(0, (ParameterizedType) returnType);
            return new CallAdapter<Object, d_2<Object>>() {
                @Override
                public Type responseType() {
                    return bodyType;
                }

                @Override
                public d_2<Object> adapt(Call<Object> call) {
                    return new d_2<>(call);
                }
            };
        }
    }
}
