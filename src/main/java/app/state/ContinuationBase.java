/*
 * Holds the continuation that a suspended step resumes when it ends.
 */
package app.state;

import kotlin.coroutines.Continuation;

/** Keeps the completion that a suspended step resumes when it ends; null when nothing waits. */
public abstract class ContinuationBase {
    /**
     * Final, so one step object never resumes two different callers.
     */
    public final Continuation completion;

    public ContinuationBase(final Continuation completion) {
        this.completion = completion;
    }
}
