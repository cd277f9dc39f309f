/* Stand-in for the host IDE's wizard state machine: named states holding steps, joined by named transitions (written from this project's callers). */
package oracle.ide.wizard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Built by FSMBuilder; FSMWizard walks it from the start state. */
public class FSM {
    /** A state: its step, whether it ends the wizard, and its outgoing transitions. */
    static final class State {
        final String name;
        final Step step;
        final boolean isFinal;
        final Map<String, String> transitions = new HashMap<String, String>();

        State(String name, Step step, boolean isFinal) {
            this.name = name;
            this.step = step;
            this.isFinal = isFinal;
        }
    }

    private final Map<String, State> _states;
    private final String _start;

    FSM(LinkedHashMap<String, State> states, String start) {
        _states = states;
        _start = start;
    }

    State getStartState() {
        return _states.get(_start);
    }

    /** Target of the transition from state, or null. */
    State next(State state, Object transition) {
        String target = transition == null ? null : state.transitions.get(transition.toString());
        return target == null ? null : _states.get(target);
    }

    /** States in the order they were built (the roadmap order). */
    List<State> getStates() {
        return new ArrayList<State>(_states.values());
    }
}
