/* Stand-in for the host IDE's key stroke sequence (written from this project's callers). */
package oracle.ide.keyboard;

import javax.swing.KeyStroke;

/** One binding: a sequence of one or more key strokes typed in turn. */
public class KeyStrokes {
    private final KeyStroke[] _strokes;

    public KeyStrokes(KeyStroke... strokes) {
        _strokes = strokes.clone();
    }

    public int getLength() {
        return _strokes.length;
    }

    public KeyStroke getKeyStroke(int index) {
        return _strokes[index];
    }
}
