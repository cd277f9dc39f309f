/* Stand-in for the host IDE's main menu bar (written from this project's callers). */
package oracle.ide.controller;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import oracle.ide.cmd.ExitCommand;

/**
 * The File, View and Tools menus. Items are added into a menu at a section: the menu keeps
 * sections in ascending order with a separator between them, items of a section by weight
 * (see createMenuItem) and then in the order added. Before a menu opens, the IdeActions of its
 * items are updated so their controllers can enable them.
 */
public class Menubar {
    private static final String WEIGHT = "Menubar.weight";

    private final JMenuBar _bar = new JMenuBar();
    private final Map<JMenu, List<Entry>> _entries = new HashMap<JMenu, List<Entry>>();
    private final Map<JMenu, Set<Float>> _sortedSections = new HashMap<JMenu, Set<Float>>();
    private final Set<JMenu> _watched = new HashSet<JMenu>();
    private int _order;

    private static final class Entry {
        final JMenuItem item;
        final float section;
        final float weight;
        final int order;

        Entry(JMenuItem item, float section, float weight, int order) {
            this.item = item;
            this.section = section;
            this.weight = weight;
            this.order = order;
        }
    }

    public Menubar() {
        getMenu("File").setMnemonic(KeyEvent.VK_F);
        getMenu("View").setMnemonic(KeyEvent.VK_V);
        getMenu("Tools").setMnemonic(KeyEvent.VK_T);
        JMenuItem exit = new JMenuItem("Exit");
        exit.setMnemonic(KeyEvent.VK_X);
        exit.addActionListener(e -> ExitCommand.exit());
        add(exit, getMenu("File"), 100.0f);
    }

    public JMenuBar getJMenuBar() {
        return _bar;
    }

    /** The top-level menu named name, created at the end of the bar if missing. */
    public synchronized JMenu getMenu(String name) {
        for (int i = 0; i < _bar.getMenuCount(); i++) {
            JMenu menu = _bar.getMenu(i);
            if (menu != null && name.equals(menu.getText())) {
                return menu;
            }
        }
        JMenu menu = new JMenu(name);
        _bar.add(menu);
        watch(menu);
        return menu;
    }

    public JMenuItem createMenuItem(IdeAction action) {
        return new JMenuItem(action);
    }

    /** A menu item for the action, placed by weight within its section. */
    public JMenuItem createMenuItem(IdeAction action, float weight) {
        JMenuItem item = createMenuItem(action);
        item.putClientProperty(WEIGHT, Float.valueOf(weight));
        return item;
    }

    /** Adds item (or a submenu) into menu at the given section. */
    public synchronized void add(JMenuItem item, JMenu menu, float section) {
        Object w = item.getClientProperty(WEIGHT);
        float weight = w instanceof Float ? ((Float) w).floatValue() : 0.0f;
        entries(menu).add(new Entry(item, section, weight, _order++));
        watch(menu);
        if (item instanceof JMenu) {
            watch((JMenu) item);
        }
        rebuild(menu);
    }

    /** From now on the items of that section of menu are kept sorted by their text. */
    public synchronized void sortSectionByName(JMenu menu, float section) {
        Set<Float> sorted = _sortedSections.get(menu);
        if (sorted == null) {
            sorted = new HashSet<Float>();
            _sortedSections.put(menu, sorted);
        }
        sorted.add(Float.valueOf(section));
        rebuild(menu);
    }

    private List<Entry> entries(JMenu menu) {
        List<Entry> list = _entries.get(menu);
        if (list == null) {
            list = new ArrayList<Entry>();
            _entries.put(menu, list);
        }
        return list;
    }

    private void rebuild(JMenu menu) {
        final Set<Float> sorted = _sortedSections.containsKey(menu) ? _sortedSections.get(menu) : new HashSet<Float>();
        List<Entry> list = new ArrayList<Entry>(entries(menu));
        list.sort(Comparator.<Entry>comparingDouble(e -> e.section).thenComparing((a, b) -> {
            if (a.section == b.section && sorted.contains(Float.valueOf(a.section))) {
                return String.valueOf(a.item.getText()).compareToIgnoreCase(String.valueOf(b.item.getText()));
            }
            int c = Float.compare(a.weight, b.weight);
            return c != 0 ? c : Integer.compare(a.order, b.order);
        }));
        menu.removeAll();
        Float last = null;
        for (Entry e : list) {
            if (last != null && last.floatValue() != e.section) {
                menu.addSeparator();
            }
            menu.add(e.item);
            last = Float.valueOf(e.section);
        }
    }

    /** Updates the IdeActions of a menu's items each time it opens. */
    private void watch(JMenu menu) {
        if (!_watched.add(menu)) {
            return;
        }
        menu.addMenuListener(new MenuListener() {
            public void menuSelected(MenuEvent e) {
                for (Component c : menu.getMenuComponents()) {
                    if (c instanceof JMenuItem) {
                        Action a = ((JMenuItem) c).getAction();
                        if (a instanceof IdeAction) {
                            ((IdeAction) a).updateAction();
                        }
                    }
                }
            }

            public void menuDeselected(MenuEvent e) {
            }

            public void menuCanceled(MenuEvent e) {
            }
        });
    }
}
