/*
 * Shows a test result or a suite result as a tree table inside a Swing panel, for a subclass that
 * supplies an optional toolbar. The first updateUI call builds the layout once: the toolbar at the
 * top and the tree table in a scroll pane in the center. Every updateUI call reloads the shared
 * model, then resets column widths and expands the tree. Mouse handling sends double-clicks on the
 * message column to a full-text popup and sends popup triggers on the test-run column to a delete
 * menu, which confirms, purges the result, reloads and re-expands. Two inner renderers choose node
 * icons from a status string and cut message cells down to their first line.
 */
package oracle.dbtools.unit_test.editor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.StringReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

import oracle.dbtools.raptor.controls.grid.ResultSetTableCellRenderer;
import oracle.dbtools.unit_test.UtAddinArb;
import oracle.dbtools.unit_test.testObjects.UtSuite;
import oracle.dbtools.unit_test.testObjects.UtTest;
import oracle.dbtools.unit_test.utils.UtUtils;
import oracle.ide.Ide;
import oracle.ide.controls.JTreeTable;
import oracle.ide.controls.Toolbar;
import oracle.javatools.dialogs.MessageDialog;
import oracle.javatools.icons.OracleIcons;

/**
 * Panel to display a Test Result or Suite Result.
 *
 */
public abstract class ResultsTreePanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private JTreeTable _table;
	private ResultsTreeTableModel _model;
	/**
	 * Makes init run only once; it is set as the last step of init, after the table, model and
	 * layout all exist.
	 */
	private boolean _initialized;

	/**
	 * The model replaces its content with this test, and the widths and expansion are applied
	 * again to the reloaded rows.
	 */
	public void updateUI(UtTest test) {
		init();
		_model.updateContent(test);
		this.repaint();
		this.initColumnWidths();
		expandTree();
	}

	public void updateUI(UtSuite suite) {
		init();
		_model.updateContent(suite);
		this.repaint();
		this.initColumnWidths();
		expandTree();
	}

	/**
	 * Subclasses may return null, and then no toolbar is added.
	 */
	protected abstract Toolbar getToolbar();

	private void init() {
		if (_initialized) {
			return;
		}
		// Clears any components already in the panel before the layout is built.
		this.removeAll();

		this.setLayout(new BorderLayout());
		Toolbar toolbar = getToolbar();
		if (null != toolbar) {
			this.add(toolbar, BorderLayout.NORTH);
		}

		_model = new ResultsTreeTableModel();
		_table = new JTreeTable(_model);
		// With auto-resize off, the preferred widths from initColumnWidths stay as set, and the
		// horizontal scroll bar shows wide columns instead of squeezing them.
		_table.setAutoResizeMode(JTreeTable.AUTO_RESIZE_OFF);
		_table.setCellSelectionEnabled(true);
		_table.setColumnSelectionAllowed(true);
		_table.setRowSelectionAllowed(true);
		_table.setDefaultRenderer(String.class, new SingleLineStringRenderer());
		MouseAdapter mouseListener = new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent event) {
				// Only a left-button double-click opens the message popup.
				if (event.getClickCount() == 2 && event.getButton() == MouseEvent.BUTTON1) {
					popupCurrentCell(event.getPoint());
				}
			}

			@Override
			public void mousePressed(MouseEvent event) {
				// The popup trigger is checked on both press and release because Swing platforms
				// differ on which of the two events carries it.
				if (event.isPopupTrigger()) {
					showContextMenu(event.getPoint());
				}
			}

			@Override
			public void mouseReleased(MouseEvent event) {
				if (event.isPopupTrigger()) {
					showContextMenu(event.getPoint());
				}
			}
		};
		_table.addMouseListener(mouseListener);
		JScrollPane p = new JScrollPane(_table);
		p.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		p.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

		JTree tree = _table.getTree();
		tree.setCellRenderer(new NodeRenderer());
		tree.setShowsRootHandles(false);

		// set the background and view port background to match the background of the tree table.
		Color bg = _table.getBackground();
		p.setBackground(bg);
		p.getViewport().setBackground(bg);

		// Applied once here while the panel is built; updateUI applies them again after each
		// content load.
		expandTree();
		initColumnWidths();
		this.add(p, BorderLayout.CENTER);

		this.validate();
		this.repaint();
		_initialized = true;
	}

	/**
	 * Does nothing if the user cancels the dialog; otherwise deletes the result, reloads the model
	 * with the no-argument updateContent, and re-expands the rows.
	 */
	private void purgeTestResult(String test_result_id) {
		boolean go = MessageDialog.confirm(Ide.getMainWindow(), UtAddinArb.getString("CONFIRM_DELETE_RESULT"),
				UtAddinArb.getString("DELETE_RESULT_TITLE"), null, true);
		if (!go) {
			return;
		}

		UtUtils.purgeTestResult(test_result_id);
		_model.updateContent();
		expandTree();
	}

	private void purgeSuiteResult(String suite_result_id) {
		boolean go = MessageDialog.confirm(Ide.getMainWindow(), UtAddinArb.getString("CONFIRM_DELETE_RESULT"),
				UtAddinArb.getString("DELETE_RESULT_TITLE"), null, true);
		if (!go) {
			return;
		}

		UtUtils.purgeSuiteResult(suite_result_id);
		_model.updateContent();
		expandTree();
	}

	private void showContextMenu(Point point) {
		// The menu opens only over the TEST_RUN column; getClosestPathForLocation picks the
		// nearest row, so a click below the last row still targets that row.
		if (_table.columnAtPoint(point) == ResultsTreeTableModel.TEST_RUN) {
			JTree tree = _table.getTree();
			TreePath path = tree.getClosestPathForLocation(point.x, point.y);
			if (path != null) {
				Object obj = path.getLastPathComponent();
				if (obj instanceof ResultsTreeNode) {
					ResultsTreeNode selectedNode = (ResultsTreeNode) obj;
					// A test result id takes priority; the suite id is read only when the test id
					// is null, and when both are null no menu appears.
					final String test_result_id = selectedNode.getTestResultId();
					if (test_result_id != null) {
						JPopupMenu contextMenu = new JPopupMenu();

						JMenuItem purgeItem = new JMenuItem(UtAddinArb.getString("DELETE_RESULT"));
						contextMenu.add(purgeItem);
						purgeItem.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								purgeTestResult(test_result_id);
							}
						});

						contextMenu.show(_table, point.x, point.y);
					} else {
						final String suite_result_id = selectedNode.getSuiteResultId();
						if (suite_result_id != null) {
							JPopupMenu contextMenu = new JPopupMenu();

							JMenuItem purgeItem = new JMenuItem(UtAddinArb.getString("DELETE_RESULT"));
							contextMenu.add(purgeItem);
							purgeItem.addActionListener(new ActionListener() {
								public void actionPerformed(ActionEvent e) {
									purgeSuiteResult(suite_result_id);
								}
							});

							contextMenu.show(_table, point.x, point.y);
						}
					}
				}
			}
		}
	}

	private void popupCurrentCell(Point point) {
		int col = _table.columnAtPoint(point);
		// Only the MESSAGE column reacts; the popup shows the full text that the cell renderer
		// shortens, and a null cell passes a null message.
		if (col == ResultsTreeTableModel.MESSAGE) {
			int row = _table.rowAtPoint(point);
			String message = null;
			Object obj = _table.getValueAt(row, col);
			if (obj != null) {
				message = obj.toString();
			}

			UtUtils.popupMessage(_table, UiArb.getString("RESULTS_MESSAGE"), message);
		}
	}

	public void expandTree() {
		JTree tree = _table.getTree();
		// Collapsing the root first means the loop starts from a single visible root row.
		// getRowCount is read again on each pass, so rows revealed by an expansion are visited
		// too. For example, with a root over two suites: i=0 expands the root and the count
		// becomes 3, then i=1 expands the first suite and its tests join the rows.
		TreePath rootPath = tree.getPathForRow(0);
		tree.collapsePath(rootPath);

		for (int i = 0; i < tree.getRowCount(); i++) {
			TreePath path = tree.getPathForRow(i);
			tree.expandPath(path);
		}

		tree.expandPath(rootPath);
	}

	public void initColumnWidths() {
		// Preferred widths are in pixels, with 320 for the tree column, 600 for messages and a
		// 10-pixel margin between columns.
		_table.getColumnModel().getColumn(ResultsTreeTableModel.TEST_RUN).setPreferredWidth(320);
		_table.getColumnModel().getColumn(ResultsTreeTableModel.MESSAGE).setPreferredWidth(600);
		_table.getColumnModel().setColumnMargin(10);
	}

	class NodeRenderer extends DefaultTreeCellRenderer {
		private static final long serialVersionUID = 1L;

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object val, boolean selected, boolean expanded,
				boolean leaf, int row, boolean hasFocus) {

			JLabel nodeLabel = (JLabel) super.getTreeCellRendererComponent(tree, val, selected, expanded, leaf, row,
					hasFocus);
			if (val instanceof ResultsTreeNode) {
				String status = ((ResultsTreeNode) val).getStatus();
				// A null status gets the plain unit test icon and an empty status gets the ignored
				// icon. Any unrecognized status keeps the icon that the superclass set.
				if (null == status) {
					nodeLabel.setIcon(OracleIcons.getIcon("unit_test.png"));
				} else if ("UT_RUNNING".equals(status)) {
					nodeLabel.setIcon(OracleIcons.getIcon("run.png"));
				} else {
					if ("UT_ERROR".equals(status)) {
						nodeLabel.setIcon(OracleIcons.getIcon("error.png"));
					} else if ("UT_SUCCESS".equals(status)) {
						nodeLabel.setIcon(OracleIcons.getIcon("check.png"));
					} else if ("UT_WARNING".equals(status)) {
						nodeLabel.setIcon(OracleIcons.getIcon("warning.png"));
					} else if ("".equals(status)) {
						// not executed
						nodeLabel.setIcon(OracleIcons.getIcon("unit_test_ignored.png"));
					}
				}

			} else {
				// Values that are not result nodes are drawn in red, and a warning is logged each
				// time such a cell is rendered.
				String value = (val == null ? "" : val.toString());
				nodeLabel.setText(value);
				nodeLabel.setForeground(Color.RED);
				String msg = "Internal: Unexpected node type: " + val;
				Logger.getLogger(getClass().getName()).log(Level.WARNING, msg);
			}

			return nodeLabel;
		}
	}

	/** Renders the testcase message column. Shows only the first line */
	class SingleLineStringRenderer extends ResultSetTableCellRenderer implements TableCellRenderer {
		private static final long serialVersionUID = 1L;

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			String val = (value == null ? "" : value.toString());

			try {
				// For a single 200-character line, len becomes 117, so 117 characters plus "..."
				// gives 120. For a 50-character first line of multi-line text, len is 50, which is
				// less than the full length, so "..." is still added. An empty value makes
				// readLine return null, and the resulting exception is caught, which leaves val
				// unchanged.
				BufferedReader br = new BufferedReader(new StringReader(val));
				String line = br.readLine(); // only the first line
				int len = line.length();
				if (len > 120) {
					len = 117;
				}
				String shown = line.substring(0, len);
				if (len < val.length()) {
					shown += "..."; // indicate that the string has been truncated.
				}
				val = shown;
			} catch (Exception ex) {

			}
			// The shortened text goes to the result-set renderer, which applies the grid's usual
			// cell styling.
			return super.getTableCellRendererComponent(table, val, isSelected, hasFocus, row, column);
		}
	}
}
