// Stand-in for Fetch2's Priority (minified as d.f.a.o).
package d.f.a;

public enum o {
    LOW, NORMAL, HIGH
}
