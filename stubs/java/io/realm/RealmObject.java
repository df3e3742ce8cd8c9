// Stand-in for Realm's RealmObject: the base of the records that the Realm stand-in (io.realm.w) keeps.
package io.realm;

public abstract class RealmObject {
}
