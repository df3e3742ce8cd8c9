// Stand-in for Retrofit's Callback (minified `f_2`).
package retrofit2;

public interface f_2<T> {

    /** onResponse(Call, Response) */
    void b(d_2<T> call, s<T> response);

    /** onFailure(Call, Throwable) */
    void a(d_2<T> call, Throwable t);
}
