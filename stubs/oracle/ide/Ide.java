/* Stand-in for the host IDE's central access point: command ids, main window, menu bar, settings, listeners (written from this project's callers). */
package oracle.ide;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import oracle.ide.config.IdeSettings;
import oracle.ide.controller.Menubar;
import oracle.ide.keyboard.KeyStrokeContextRegistry;
import oracle.ide.navigator.NavigatorWindow;
import oracle.ide.view.View;

/**
 * Static access to the host. Works headless: no window exists until a launcher calls
 * createMainWindow(); the menu bar exists either way, so add-ins can build their menus.
 */
public final class Ide {
    /** Ids below this are left to the host's own commands (the code tests 20, 77 and 82). */
    private static int s_nextCmdId = 1000;
    private static final Map<String, Integer> s_cmdIds = new HashMap<String, Integer>();
    private static final Map<Integer, String> s_cmdNames = new HashMap<Integer, String>();
    private static final List<IdeListener> s_listeners = new CopyOnWriteArrayList<IdeListener>();
    private static final WaitCursor s_waitCursor = new WaitCursor();
    private static volatile IdeArgs s_ideArgs = new IdeArgs(new String[0], false);
    private static IdeMainWindow s_mainWindow;
    private static Menubar s_menubar;
    private static IdeSettings s_settings;
    private static KeyStrokeContextRegistry s_keyRegistry;
    private static volatile View s_activeView;
    private static volatile NavigatorWindow s_lastNavigator;

    private Ide() {
    }

    /** Folder of the stand-in host: system property ut.home, default ~/.ut-ide (created if missing). */
    public static File getHome() {
        String home = System.getProperty("ut.home");
        File dir = home != null && home.length() > 0 ? new File(home)
                : new File(System.getProperty("user.home"), ".ut-ide");
        dir.mkdirs();
        return dir;
    }

    /** The int id registered for a command name, registering it on first use. */
    public static synchronized int findOrCreateCmdID(String name) {
        Integer id = s_cmdIds.get(name);
        if (id == null) {
            id = Integer.valueOf(s_nextCmdId++);
            s_cmdIds.put(name, id);
            s_cmdNames.put(id, name);
        }
        return id.intValue();
    }

    /** The command name registered for an id, or null. */
    public static synchronized String findCmdName(int id) {
        return s_cmdNames.get(Integer.valueOf(id));
    }

    public static IdeArgs getIdeArgs() {
        return s_ideArgs;
    }

    public static void setIdeArgs(IdeArgs args) {
        s_ideArgs = args;
    }

    /** The main window, or null when running headless. */
    public static synchronized IdeMainWindow getMainWindow() {
        return s_mainWindow;
    }

    /** Opens the main window (call on the event thread); from then on getIdeArgs().getCreateUI() is true. */
    public static synchronized IdeMainWindow createMainWindow() {
        if (s_mainWindow == null) {
            s_ideArgs = new IdeArgs(s_ideArgs.getArgs(), true);
            s_mainWindow = new IdeMainWindow(getMenubar());
        }
        return s_mainWindow;
    }

    /** The menu bar with the File, View and Tools menus; exists with or without a window. */
    public static synchronized Menubar getMenubar() {
        if (s_menubar == null) {
            s_menubar = new Menubar();
        }
        return s_menubar;
    }

    public static synchronized IdeSettings getSettings() {
        if (s_settings == null) {
            s_settings = new IdeSettings();
        }
        return s_settings;
    }

    public static synchronized KeyStrokeContextRegistry getKeyStrokeContextRegistry() {
        if (s_keyRegistry == null) {
            s_keyRegistry = new KeyStrokeContextRegistry();
        }
        return s_keyRegistry;
    }

    public static WaitCursor getWaitCursor() {
        return s_waitCursor;
    }

    /** Records the view the user works in; actions fired from the menu bar get its context. */
    public static void setActiveView(View view) {
        s_activeView = view;
        if (view instanceof NavigatorWindow) {
            s_lastNavigator = (NavigatorWindow) view;
        }
    }

    public static View getActiveView() {
        return s_activeView;
    }

    public static NavigatorWindow getLastActiveNavigator() {
        return s_lastNavigator;
    }

    public static void addIdeListener(IdeListener listener) {
        s_listeners.add(listener);
    }

    /** Called by the launcher once every add-in is initialized. */
    public static void fireAddinsLoaded() {
        IdeEvent event = new IdeEvent(Ide.class);
        for (IdeListener l : s_listeners) {
            l.addinsLoaded(event);
        }
    }

    public static void fireMainWindowOpened() {
        IdeEvent event = new IdeEvent(Ide.class);
        for (IdeListener l : s_listeners) {
            l.mainWindowOpened(event);
        }
    }

    public static void fireMainWindowClosing() {
        IdeEvent event = new IdeEvent(Ide.class);
        for (IdeListener l : s_listeners) {
            l.mainWindowClosing(event);
        }
    }
}
