// Stand-in for Retrofit's Response (minified `s`); wraps a real retrofit2.Response.
package retrofit2;

public final class s<T> {

    private final Response<T> response;

    s(Response<T> response) {
        this.response = response;
    }

    /** isSuccessful() */
    public boolean d() {
        return response.isSuccessful();
    }

    /** body(); null when the answer is not 2xx */
    public T a() {
        return response.body();
    }
}
