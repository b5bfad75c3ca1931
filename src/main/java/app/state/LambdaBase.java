/*
 * Base class for suspending lambdas built on ContinuationBase. It reports a fixed arity of two
 * through FunctionBase.
 */
package app.state;

import kotlin.coroutines.Continuation;

import kotlin.jvm.internal.FunctionBase;

public abstract class LambdaBase extends ContinuationBase implements FunctionBase {
    public final int arity;

    public LambdaBase(Continuation completion) {
        super(completion);
        this.arity = 2;
    }

    @Override
    public final int getArity() {
        return this.arity;
    }

    @Override
    public final String toString() {
        // Without a completion, render the implemented function type instead
        if (completion == null) {
            String type = getClass().getGenericInterfaces()[0].toString();
            if (type.startsWith("kotlin.jvm.functions.")) {
                // The prefix is 21 characters long, so "kotlin.jvm.functions.Function2<...>"
                // becomes "Function2<...>".
                type = type.substring(21);
            }
            return type;
        }
        return super.toString();
    }
}
