// Stand-in for a library type that only app.state.SharedState builds: it holds three values.
package G;

public final class Entry {
    public final Object first;
    public final Object second;
    public final Object third;

    public Entry(Object first, Object second, Object third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
