// Stand-in for Glide's Glide class (minified name): t(Context) and u(Context) = with(...), giving a request.
package com.bumptech.glide;

import android.content.Context;

public class c_2 {

    public static RequestBuilder t(Context context) {
        return new RequestBuilder(context);
    }

    public static RequestBuilder u(Context context) {
        return new RequestBuilder(context);
    }
}
