/*
 * Shows and edits the code hook of one selected library item inside a scroll pane, topped by a
 * toolbar built from the owning library editor's actions. updateUI rebuilds the hook and its
 * component from the item, and the hook's change events mark the panel dirty, which is passed on
 * to the editor and updates the toolbar buttons. commit writes the hook's XML back into the item
 * and saves it, while rollback discards the edits by rebuilding from the item. The _initialized
 * flag keeps the rebuild itself from counting as a user change.
 */
package oracle.dbtools.unit_test.editor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import oracle.dbtools.unit_test.UtAddinArb;
import oracle.dbtools.unit_test.codehook.CodeHookDefaults;
import oracle.dbtools.unit_test.codehook.ICodeHook;
import oracle.dbtools.unit_test.testObjects.ObjectUpdateException;
import oracle.dbtools.unit_test.testObjects.UtLibraryItem;
import oracle.dbtools.unit_test.utils.UiUtils;
import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.ide.controls.Toolbar;
import oracle.ide.view.View;
import oracle.javatools.dialogs.MessageDialog;

public class LibraryDetails extends JPanel {
  private static final long serialVersionUID = 1L;
  private UtLibraryItem _libItem;
  private boolean _unsavedChanges;
  private UtLibraryEditor _editor;
  private DetailsView _view;

  class DetailsView extends View {
      private Toolbar _toolbar;
      /**
       * Handles the shared refresh action for this panel: if edits are pending while editing, the
       * user must confirm discarding them, and the event always counts as handled even when
       * refresh is declined.
       */
      private Controller myRefreshController = new Controller() {
          public boolean handleEvent(IdeAction action, Context context) {
              boolean refresh = true;
              if (_editor.isEditable() && _unsavedChanges)
                  refresh = MessageDialog.confirm(Ide.getMainWindow(),
                                                  UtAddinArb.getString("DISCARD_INFO"),
                                                  UtAddinArb.getString("DISCARD_TITLE"),
                                                  null, true);

              if (refresh)
                  _editor.updateContent(true, false);
              return true;
          }
          public boolean update(IdeAction action, Context context) {
              return true;
          }
      };
      
      /**
       * Relies on _editor already being set by the enclosing constructor. The refresh controller
       * is attached only while the panel is shown, so a hidden details panel does not answer the
       * shared refresh action.
       */
      DetailsView() {
          super();

          LibraryDetails.this.addComponentListener(new ComponentAdapter() {
              @Override
              public void componentShown(ComponentEvent e) {
                  _editor.getRefreshAction().addController(myRefreshController);
                  View.updateToolbarActions(getToolbar());
              }

              @Override
              public void componentHidden(ComponentEvent e) {
                  _editor.getRefreshAction().removeController(myRefreshController);
                  View.updateToolbarActions(getToolbar());
              }
          });
          
          _editor.getRefreshAction().addController(myRefreshController);
          View.updateToolbarActions(getToolbar());
      }

      public Component getGUI() {
          return LibraryDetails.this;
      }

      /**
       * Builds the toolbar once and reuses it, so each updateUI re-adds the same instance after
       * removeAll.
       */
      public Toolbar getToolbar() {
          if (null == _toolbar) {
              _toolbar = new Toolbar();
              _toolbar.addToggleButton(_editor.getPinToggleAction());
              _toolbar.add(_editor.getRefreshAction());
              _toolbar.addSeparator();
              _toolbar.add(_editor.getEditAction());
              _toolbar.add(_editor.getCommitAction());
              _toolbar.add(_editor.getRollbackAction());
              _editor.addConnectionCombo(_toolbar);
                UiUtils.nameButtonsForQA(_toolbar,"LibraryDetails");
          }
          return _toolbar;
      }
  }
  

  private JPanel _panelCenter = new ScrollableJPanel();
  private JScrollPane _scrollPane = new JScrollPane(_panelCenter);
  private ICodeHook _codeHook;
  private boolean _editable;
  private boolean _initialized; //Property change events are only fired after initialization

  public LibraryDetails(UtLibraryEditor editor) {
      super();
      _editor = editor;
      // The editor must be assigned first, because the DetailsView constructor reads its refresh
      // action.
      _view = new DetailsView();
  }

  /**
   * Order matters here: markDirty(false) only acts while still initialized from a previous call,
   * which clears the old dirty state; then the flag is dropped so building the new component
   * cannot mark the panel dirty, and it is raised again at the end.
   */
  public void updateUI(UtLibraryItem item) {
      _libItem = item;
      _codeHook = _libItem.createCodeHook();
      _codeHook.setEditable(_editable);
      markDirty(false);
      setInitialized(false);
      removeAll();
      validate();
      repaint();

      setLayout(new BorderLayout());
      add(_view.getToolbar(), BorderLayout.NORTH);
      
      _panelCenter.removeAll();
      _panelCenter.setLayout(new GridBagLayout());

      JPanel panel = new JPanel(new GridBagLayout());
      panel.setBorder(BorderFactory.createTitledBorder(_codeHook.getHookName()));
      panel.add(_codeHook.getComponent(new CodeHookDefaults()), 
                new GridBagConstraints(0,0,1,1,1,1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,0,0,0), 0,0));
      _panelCenter.add(panel, 
                new GridBagConstraints(0,0,1,1,1,1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10,10,10,10), 0,0));
      // Any property change on the hook counts as an unsaved edit once initialization is done.
      _codeHook.addChangeListener(new PropertyChangeListener() {
          @Override
          public void propertyChange(PropertyChangeEvent evt) {
              markDirty(true);
          }
      });
        add(_scrollPane, BorderLayout.CENTER);

      validate();
      repaint();

      setInitialized(true);
      // Re-applies the editor's current edit mode to the new hook and refreshes the toolbar
      // actions.
      toggleButtons();
  }

  void toggleButtons() {
      View.updateToolbarActions(_view.getToolbar());
      setEditable(_editor.isEditable());
  }
  
  /**
   * Update the edit state of this panel
   */
  void setEditable(boolean editable) {
      _editable = editable;
      // The hook is null until the first updateUI, so an edit-mode change before then is only
      // remembered in _editable and applied in updateUI.
      if (_codeHook != null)
          _codeHook.setEditable(_editable);
  }

  void commit() throws ObjectUpdateException {
      saveImpl();
  }
  
  /**
   * Does nothing when there are no unsaved changes; if save throws, the dirty flag stays set so
   * the edits can be committed again.
   */
  private void saveImpl() throws ObjectUpdateException {
     if (_unsavedChanges) {
         _libItem.setXml(_codeHook.getXml());
         _libItem.save();
         _unsavedChanges = false;
         toggleButtons();
     }
  }
  
  void rollback() {
      revertImpl();
  }
  
  private void revertImpl() {
      if (_unsavedChanges) {
          // The flag is cleared first, then the hook is rebuilt from the item, whose XML is only
          // replaced on commit, so uncommitted edits are lost.
          _unsavedChanges = false;
          updateUI(_libItem);
      }
  }
  
  /**
   * True after the class has finished initialization
   */
  private boolean isInitialized() {
      return _initialized;
  }
  
  /**
   * Update initialized flag. If true, changes to the component will trigger property changed events
   */
  private void setInitialized(boolean initialized) {
      _initialized = initialized;
  }
  
  /**
   * Indicate whether the selected library has unsaved changes and update the toolbar buttons
   */
  private void markDirty(boolean dirty) {
      // Ignored until initialized, so changes raised while updateUI builds the component never
      // reach the editor or the toolbar.
      if (isInitialized()) {
          _editor.markDirty(dirty);
          _unsavedChanges = dirty;
          toggleButtons(); //toggles rollback/save
      }
  }
}
