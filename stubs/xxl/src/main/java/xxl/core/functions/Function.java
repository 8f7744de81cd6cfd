// Stand-in for XXL's xxl.core.functions.Function, written from PDOM's callers.
package xxl.core.functions;

import java.util.List;

/**
 * A function of zero, one or two arguments, or of a list of them. Subclasses override the arities
 * they support; any other arity throws UnsupportedOperationException. The list form dispatches to
 * the arity given by the list's size.
 */
public abstract class Function<A, R> {

    public R invoke() {
        throw new UnsupportedOperationException();
    }

    public R invoke(A argument) {
        throw new UnsupportedOperationException();
    }

    public R invoke(A argument0, A argument1) {
        throw new UnsupportedOperationException();
    }

    public R invoke(List<? extends A> arguments) {
        switch (arguments.size()) {
            case 0: return invoke();
            case 1: return invoke(arguments.get(0));
            case 2: return invoke(arguments.get(0), arguments.get(1));
            default: throw new UnsupportedOperationException();
        }
    }
}
