/* Stand-in for the host IDE's context menu (written from this project's callers). */
package oracle.ide.controller;

import java.awt.Component;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import oracle.ide.Context;

/**
 * A popup menu built afresh each time it is shown: the listeners add items for the context in
 * menuWillShow. Items made by createMenuItem fire their action with this menu's context.
 */
public class ContextMenu {
    private final JPopupMenu _popup = new JPopupMenu();
    private final List<ContextMenuListener> _listeners = new CopyOnWriteArrayList<ContextMenuListener>();
    private Context _context = new Context();

    public ContextMenu() {
        _popup.addPopupMenuListener(new PopupMenuListener() {
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                for (ContextMenuListener l : _listeners) {
                    l.menuWillHide(ContextMenu.this);
                }
            }

            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });
    }

    public void addContextMenuListener(ContextMenuListener listener) {
        _listeners.add(listener);
    }

    public Context getContext() {
        return _context;
    }

    /** Rebuilds the menu for the context through the listeners and shows it at x, y of invoker if not empty. */
    public void show(Context context, Component invoker, int x, int y) {
        _context = context;
        _popup.removeAll();
        for (ContextMenuListener l : _listeners) {
            l.menuWillShow(this);
        }
        if (_popup.getComponentCount() > 0) {
            _popup.show(invoker, x, y);
        }
    }

    /** A menu item showing the action, enabled as its controllers decide for this menu's context. */
    public JMenuItem createMenuItem(IdeAction action) {
        action.updateAction(_context);
        JMenuItem item = new JMenuItem((String) action.getValue(Action.NAME), (Icon) action.getValue(Action.SMALL_ICON));
        Object mnemonic = action.getValue(Action.MNEMONIC_KEY);
        if (mnemonic instanceof Integer) {
            item.setMnemonic(((Integer) mnemonic).intValue());
        }
        item.setEnabled(action.isEnabled());
        item.addActionListener(e -> action.performAction(_context));
        return item;
    }

    public void add(JMenuItem item) {
        _popup.add(item);
    }
}
