/* Stand-in for the host IDE's wizard state-machine builder (written from this project's callers). */
package oracle.ide.wizard;

import java.util.LinkedHashMap;

/** addStateTrans adds a transition out of the state created last. */
public class FSMBuilder {
    private static final String START = "<start>";
    private final LinkedHashMap<String, FSM.State> _states = new LinkedHashMap<String, FSM.State>();
    private FSM.State _last;
    private String _start;

    public FSMBuilder() {
    }

    /** The first page; data is not used. */
    public void newStartState(Step step, Object data) {
        _start = START;
        add(new FSM.State(START, step, false));
    }

    public void newState(String name, Step step, Object data) {
        add(new FSM.State(name, step, false));
    }

    /** A state from which the wizard can only finish. */
    public void newFinalState(String name, Step step) {
        add(new FSM.State(name, step, true));
    }

    public void addStateTrans(String transition, String targetState) {
        if (_last == null) {
            throw new IllegalStateException("no state to add transition " + transition + " to");
        }
        _last.transitions.put(transition, targetState);
    }

    /** The machine, once every transition target exists and a start state was given. */
    public FSM getFSM() throws FSMInvalidException {
        if (_start == null) {
            throw new FSMInvalidException("no start state");
        }
        for (FSM.State s : _states.values()) {
            for (String target : s.transitions.values()) {
                if (!_states.containsKey(target)) {
                    throw new FSMInvalidException("unknown state " + target + " after " + s.name);
                }
            }
        }
        return new FSM(new LinkedHashMap<String, FSM.State>(_states), _start);
    }

    private void add(FSM.State state) {
        _states.put(state.name, state);
        _last = state;
    }
}
