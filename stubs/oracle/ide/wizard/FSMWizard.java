/* Stand-in for the host IDE's state-machine wizard: one modal dialog stepping through the FSM's pages with Back/Next/Finish/Cancel (written from this project's callers). */
package oracle.ide.wizard;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Window;
import java.lang.reflect.Constructor;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import oracle.bali.ewt.dialog.JEWTDialog;
import oracle.ide.panels.ApplyEvent;
import oracle.ide.panels.CommitListener;
import oracle.ide.panels.DefaultTraversablePanel;
import oracle.ide.panels.TraversableContext;
import oracle.ide.panels.TraversalException;
import oracle.ide.util.Namespace;

/** The pages share one TraversableContext over the namespace given here. */
public class FSMWizard {
    private final FSM _fsm;
    private final Namespace _namespace;
    private String _title = "";
    private boolean _showStepNumber;
    private boolean _roadmapVisible;
    private Image _image;
    private Dimension _size;

    public FSMWizard(FSM fsm, Namespace namespace) {
        _fsm = fsm;
        _namespace = namespace != null ? namespace : new Namespace();
    }

    public void setWizardTitle(String title) {
        _title = title;
    }

    public void setShowStepNumber(boolean show) {
        _showStepNumber = show;
    }

    public void updateImage(Image image) {
        _image = image;
    }

    public void setRoadmapVisible(boolean visible) {
        _roadmapVisible = visible;
    }

    public void setSize(int width, int height) {
        _size = new Dimension(width, height);
    }

    /** A new dialog over owner's window, positioned on the start state. */
    public JEWTDialog getDialog(Component owner) {
        if (_fsm == null) {
            throw new IllegalStateException("wizard without a state machine");
        }
        Window w = owner == null ? null
            : owner instanceof Window ? (Window) owner : SwingUtilities.getWindowAncestor(owner);
        return new WizardDialog(w);
    }

    /** The dialog: roadmap on the left, page in the centre, Back/Next/Finish/Cancel below. */
    private final class WizardDialog extends JEWTDialog {
        private static final long serialVersionUID = 1L;
        private final CardLayout _cards = new CardLayout();
        private final JPanel _pages = new JPanel(_cards);
        private final JLabel _header = new JLabel();
        private final DefaultListModel<String> _roadmapModel = new DefaultListModel<String>();
        private final JList<String> _roadmap = new JList<String>(_roadmapModel);
        private final Map<FSM.State, DefaultTraversablePanel> _panels = new HashMap<FSM.State, DefaultTraversablePanel>();
        private final List<DefaultTraversablePanel> _visited = new ArrayList<DefaultTraversablePanel>();
        private final Deque<FSM.State> _history = new ArrayDeque<FSM.State>();
        private final List<FSM.State> _states = _fsm.getStates();
        private final JButton _back;
        private final JButton _next;
        private final JButton _finish;
        private FSM.State _current;
        private final TraversableContext _context;

        WizardDialog(Window owner) {
            super(owner, null, _title, 0);
            _context = new TraversableContext(_namespace, (back, next, finish) -> enable(back, next, finish));
            JPanel center = new JPanel(new BorderLayout());
            _header.setFont(_header.getFont().deriveFont(Font.BOLD));
            _header.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
            center.add(_header, BorderLayout.NORTH);
            _pages.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8));
            center.add(_pages, BorderLayout.CENTER);
            getContentPane().add(center, BorderLayout.CENTER);
            if (_roadmapVisible || _image != null) {
                JPanel west = new JPanel(new BorderLayout());
                if (_image != null) {
                    west.add(new JLabel(new ImageIcon(_image)), BorderLayout.NORTH);
                }
                if (_roadmapVisible) {
                    for (FSM.State s : _states) {
                        _roadmapModel.addElement(s.step.getTitle());
                    }
                    _roadmap.setEnabled(false);
                    _roadmap.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
                    west.add(_roadmap, BorderLayout.CENTER);
                }
                getContentPane().add(west, BorderLayout.WEST);
            }
            _back = addButton("< Back", e -> back());
            _next = addButton("Next >", e -> next());
            _finish = addButton("Finish", e -> finish());
            _finish.setEnabled(false);
            addButton("Cancel", e -> cancel());
            if (_size != null) {
                getContentPane().setPreferredSize(_size);
            }
            enter(_fsm.getStartState());
        }

        private void enable(boolean back, boolean next, boolean finish) {
            _back.setEnabled(back);
            _next.setEnabled(next);
            _finish.setEnabled(finish);
        }

        /**
         * Shows the state's page (created on first entry) and tells it it was entered. Finish keeps
         * what a page last set through the callbacks (always on in a final state).
         */
        private void enter(FSM.State state) {
            _current = state;
            DefaultTraversablePanel panel = panelOf(state);
            enable(!_history.isEmpty(), !state.isFinal && !state.transitions.isEmpty(),
                   state.isFinal || _finish.isEnabled());
            String title = state.step.getTitle();
            int number = _history.size() + 1;
            _header.setText(_showStepNumber ? "Step " + number + " of " + _states.size() + ": " + title : title);
            _roadmap.setSelectedIndex(_states.indexOf(state));
            panel.onEntry(_context);
            _cards.show(_pages, state.name);
        }

        private DefaultTraversablePanel panelOf(FSM.State state) {
            DefaultTraversablePanel panel = _panels.get(state);
            if (panel == null) {
                try {
                    Constructor<?> c = state.step.getPanelClass().getDeclaredConstructor();
                    c.setAccessible(true);
                    panel = (DefaultTraversablePanel) c.newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create page " + state.step.getPanelClass(), e);
                }
                _panels.put(state, panel);
                _visited.add(panel);
                _pages.add(panel, state.name);
            }
            return panel;
        }

        private boolean leave() {
            try {
                _panels.get(_current).onExit(_context);
                return true;
            } catch (TraversalException e) {
                error(e);
                return false;
            }
        }

        private void next() {
            if (!leave()) {
                return;
            }
            FSM.State target = _fsm.next(_current, _panels.get(_current).getExitTransition());
            if (target != null) {
                _history.push(_current);
                enter(target);
            }
        }

        private void back() {
            if (!_history.isEmpty()) {
                enter(_history.pop());
            }
        }

        /** Leaves the page, lets every page veto, then commits them all and closes. */
        private void finish() {
            if (!leave()) {
                return;
            }
            ApplyEvent event = new ApplyEvent(this);
            try {
                for (DefaultTraversablePanel p : _visited) {
                    if (p instanceof CommitListener) {
                        ((CommitListener) p).checkCommit(event);
                    }
                }
            } catch (TraversalException e) {
                error(e);
                return;
            }
            for (DefaultTraversablePanel p : _visited) {
                if (p instanceof CommitListener) {
                    ((CommitListener) p).commit(event);
                }
            }
            accept();
        }

        @Override
        protected void cancel() {
            ApplyEvent event = new ApplyEvent(this);
            for (DefaultTraversablePanel p : _visited) {
                if (p instanceof CommitListener) {
                    ((CommitListener) p).cancel(event);
                }
            }
            super.cancel();
        }

        private void error(TraversalException e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), _title, JOptionPane.ERROR_MESSAGE);
        }
    }
}
