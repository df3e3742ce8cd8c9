// Stand-in for Realm's RealmConfiguration (minified `a0`) and its Builder (`a0.a`): names the database file.
package io.realm;

public class a0 {
    final String name;

    private a0(String name) {
        this.name = name;
    }

    public static class a {
        private String name = "default.realm";

        /** name(String) */
        public a d(String name) {
            this.name = name;
            return this;
        }

        /** build() */
        public a0 a() {
            return new a0(name);
        }
    }
}
