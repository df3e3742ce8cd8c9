// Stand-in for smbj's EnumWithValue and its EnumUtils (com.hierynomus.protocol.commons), minified as the app calls them.
package d.c.d.c;

import com.hierynomus.protocol.commons.EnumWithValue;

public interface c_2<E extends Enum<E>> extends EnumWithValue<E> {

    class a {
        /** EnumUtils.isSet(bytes, value) */
        public static <E extends EnumWithValue<?>> boolean c(long bytes, E value) {
            return EnumWithValue.EnumUtils.isSet(bytes, value);
        }
    }
}
