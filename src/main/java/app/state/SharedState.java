/*
 * Holds a static current Entry and one shared empty Entry.
 */
package app.state;

import G.Entry;

public abstract class SharedState {

    public static Entry current;

    public static final Entry empty = new Entry(null, null, null);
}
