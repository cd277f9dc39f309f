/* Stand-in for the host IDE's settings access (written from this project's callers). */
package oracle.ide.config;

import oracle.ide.keyboard.KeyStrokeOptions;

/** The host's settings; here only the key bindings. */
public class IdeSettings {
    private final KeyStrokeOptions _keyStrokeOptions = new KeyStrokeOptions();

    public KeyStrokeOptions getKeyStrokeOptions() {
        return _keyStrokeOptions;
    }
}
