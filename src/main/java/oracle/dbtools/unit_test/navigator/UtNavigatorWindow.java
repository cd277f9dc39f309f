/*
 * Builds the navigator window for the unit-test repository tree. The first call to getGUI runs a
 * one-time setup. That setup attaches the context-menu mouse listener to the tree component,
 * allows discontiguous multi-selection and vetoes any collapse of the tree's root node. It then
 * tells the RootFolder singleton that it may start loading children. Title and tab text come from
 * the bundle key TITLE_NAME, and the tab icon is a shared icon from UtAddin.
 */
package oracle.dbtools.unit_test.navigator;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeSelectionModel;

import oracle.dbtools.unit_test.UtAddin;
import oracle.dbtools.unit_test.UtAddinArb;
import oracle.dbtools.unit_test.navigator.nodes.RootFolder;
import oracle.ide.Context;
import oracle.ide.controller.Controller;
import oracle.ide.explorer.TNode;
import oracle.ideri.navigator.DefaultNavigatorWindow;

public class UtNavigatorWindow extends DefaultNavigatorWindow {

    /**
     * Creates a new context-menu controller object on every call.
     */
    public Controller getController() {
        return new UtNavigatorContextMenu();
    }

    /**
     * Keeps init to a single run, so listeners are not attached twice however often getGUI is
     * called.
     */
    private boolean _init = false;
    
    UtNavigatorWindow(final Context context, final String name) {
        super(context, name);
    }

    private void init() {
        if (!_init) {
            Component treeExplorerGUI = super.getGUI();
            UtNavigatorContextMenu.getInstance().attachMouseListener(treeExplorerGUI);
            getTreeExplorer().getJTree().getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
            getTreeExplorer().getJTree().addTreeWillExpandListener(new TreeWillExpandListener() {
                @Override
                public void treeWillExpand(TreeExpansionEvent treeExpansionEvent) throws ExpandVetoException {
                }
                @Override
                public void treeWillCollapse(TreeExpansionEvent treeExpansionEvent) throws ExpandVetoException {
                    // Throwing the veto keeps the root node expanded so the top-level folders stay
                    // visible; collapsing any other node goes ahead normally.
                    TNode root = (TNode) getTreeExplorer().getJTree().getModel().getRoot();
                    Object nodeAboutToCollapse = treeExpansionEvent.getPath().getLastPathComponent();
                    if (root == nodeAboutToCollapse) {
                        throw new ExpandVetoException(treeExpansionEvent);
                    }
                }
            });
            // This call is what lets RootFolder.openImpl actually load; before it, openImpl
            // returns without doing anything.
            RootFolder.getInstance().externalInit();
            _init = true;
        }
    }

    @Override
    public Component getGUI() {
        // init runs before the component is returned, so even the first caller gets the configured
        // tree.
        init();
        return super.getGUI();
    }

    public String getTitleName() {
        return UtAddinArb.getString("TITLE_NAME");

    }

    public String getTabName() {
        return getTitleName();
    }

    public Icon getTabIcon() {
        return UtAddin.navIcon;
    }
}
