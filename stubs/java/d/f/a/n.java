// Stand-in for Fetch2's NetworkType (minified as d.f.a.n).
package d.f.a;

public enum n {
    ALL, WIFI_ONLY
}
