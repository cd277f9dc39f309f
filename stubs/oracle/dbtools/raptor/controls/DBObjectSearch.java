/* Stand-in for the host's database-object picker panel: a schema combo and a list of the schema's objects of one type (written from this project's callers). */
package oracle.dbtools.raptor.controls;

import java.awt.BorderLayout;
import java.awt.Component;
import java.net.URL;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import oracle.dbtools.raptor.navigator.net.DBURLFormatHelper;
import oracle.dbtools.raptor.utils.Connections;
import oracle.javatools.db.DBException;

/** setConn and setType, then init() fills the combo and list; list values are object URLs. */
public class DBObjectSearch extends JPanel {
    private static final long serialVersionUID = 1L;
    private final JComboBox<String> _schemas = new JComboBox<String>();
    private final DefaultListModel<URL> _objects = new DefaultListModel<URL>();
    private final JList<URL> _list = new JList<URL>(_objects);
    private String _conn;
    private String _type = "TABLE";

    public DBObjectSearch() {
        super(new BorderLayout(0, 6));
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        _list.setCellRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                          boolean selected, boolean focus) {
                String text = value == null ? "" : DBURLFormatHelper.getName((URL) value);
                return super.getListCellRendererComponent(list, text, index, selected, focus);
            }
        });
        add(_schemas, BorderLayout.NORTH);
        add(new JScrollPane(_list), BorderLayout.CENTER);
        _schemas.addActionListener(e -> loadObjects());
    }

    /** The qualified name of the connection to search. */
    public void setConn(String qualName) {
        _conn = qualName;
    }

    /** Object type listed, e.g. "TABLE". */
    public void setType(String type) {
        _type = type;
    }

    public JList getList() {
        return _list;
    }

    public JComboBox getJComboBox() {
        return _schemas;
    }

    /** Lists the schemas (the connection's user selected) and that schema's objects. */
    public void init() throws DBException {
        try {
            Connection c = connection();
            DatabaseMetaData md = c.getMetaData();
            String user = md.getUserName();
            _schemas.removeAllItems();
            try (ResultSet rs = md.getSchemas()) {
                while (rs.next()) {
                    _schemas.addItem(rs.getString(1));
                }
            }
            _schemas.setSelectedItem(user);
            loadObjects();
        } catch (SQLException e) {
            throw new DBException(e);
        }
    }

    private Connection connection() throws DBException {
        return Connections.getInstance().getConnection(_conn);
    }

    private void loadObjects() {
        _objects.clear();
        String schema = (String) _schemas.getSelectedItem();
        if (schema == null || _conn == null) {
            return;
        }
        try (ResultSet rs = connection().getMetaData().getTables(null, schema, "%", new String[] {jdbcType()})) {
            while (rs.next()) {
                _objects.addElement(DBURLFormatHelper.createURL(_conn, schema, _type, rs.getString("TABLE_NAME")));
            }
        } catch (SQLException | DBException e) {
            _objects.clear();
        }
    }

    /** JDBC table type for the listed object type. */
    private String jdbcType() {
        return "TABLE".equals(_type) ? "BASE TABLE" : _type;
    }
}
