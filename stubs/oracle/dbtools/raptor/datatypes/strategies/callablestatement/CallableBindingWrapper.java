/* Stand-in for the host IDE's callable binding wrapper: the same binding seen with another parameter (written from this project's callers). */
package oracle.dbtools.raptor.datatypes.strategies.callablestatement;

import oracle.dbtools.raptor.datatypes.CallableBinding;
import oracle.dbtools.raptor.datatypes.DataParameter;

/** Shares the wrapped binding's position, statement and builder, but reports its own parameter. */
public class CallableBindingWrapper<P extends DataParameter> extends CallableBinding<P> {
    public CallableBindingWrapper(CallableBinding<?> binding, P parameter) {
        super(binding, parameter);
    }
}
