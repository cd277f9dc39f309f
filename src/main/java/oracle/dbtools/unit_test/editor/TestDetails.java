/*
 * Panel editing one test: a read-only call signature, startup and teardown hook lists, a coverage
 * checkbox, and one tab for an implementation holding its parameters and validations. updateUI
 * discards and rebuilds every component and model, and registers listeners that call markDirty.
 * markDirty has no effect until the rebuild marks the panel initialized. commit finishes pending
 * parameter edits, then copies model contents back into the test and implementation and saves, but
 * only when changes are pending. rollback replaces the test with a new UtTest built from its id
 * and rebuilds the UI. Subclasses supply the toolbar.
 */
package oracle.dbtools.unit_test.editor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import oracle.dbtools.raptor.controls.CustomTabbedPane;
import oracle.dbtools.unit_test.codehook.CodeHookLookup;
import oracle.dbtools.unit_test.process_validation.IValidation;
import oracle.dbtools.unit_test.process_validation.ValidationArb;
import oracle.dbtools.unit_test.process_validation.ValidationRegistry;
import oracle.dbtools.unit_test.startup.IStartup;
import oracle.dbtools.unit_test.startup.StartupArb;
import oracle.dbtools.unit_test.startup.StartupRegistry;
import oracle.dbtools.unit_test.teardown.ITeardown;
import oracle.dbtools.unit_test.teardown.TearDownRegistry;
import oracle.dbtools.unit_test.teardown.TeardownArb;
import oracle.dbtools.unit_test.testObjects.ObjectUpdateException;
import oracle.dbtools.unit_test.testObjects.UtTest;
import oracle.dbtools.unit_test.testObjects.UtTestImpl;
import oracle.ide.controls.Toolbar;
import oracle.ide.view.View;

public abstract class TestDetails extends JPanel
{
  private static final long serialVersionUID = 1L;

  private UtTestImpl _testImpl;
  private UtTest _test;

  /**
   * Set through markDirty and cleared by saving, reverting or rebuilding the implementation panel;
   * saveImpl and revertImpl do nothing while it is false.
   */
  private boolean _unsavedChanges;
  private UtTestEditor _editor;

  
  /**
   * Same panel instance across rebuilds; updateUI empties and re-lays it out each time.
   */
  private JPanel _panelCenter = new ScrollableJPanel();
  private JScrollPane _scrollPane = new JScrollPane(_panelCenter);

  private JPanel _testImplPanel;

  private ParamPanel _paramPanel;

  private JCheckBox _coverageCheckBox;

  private ValidationListTableModel _validationListTableModel;
  private ListTablePanel<IValidation> _validationPanel;
  private StartupListTableModel _startupListTableModel;
  private ListTablePanel<IStartup> _startupPanel;
  private TeardownListTableModel _teardownListTableModel;
  private ListTablePanel<ITeardown> _teardownPanel;
  
  private JTextArea _testSignatureUI;

  /**
   * False during a rebuild, so listener events raised while models are filled cannot mark the
   * panel dirty.
   */
  private boolean _initialized;

  public TestDetails(UtTestEditor editor)
  {
    super();

    _editor = editor;
    setName("TestDetailsPanel");
  }


  UtTestImpl getTestImpl()
  {
    return _testImpl;
  }

  /**
   * May return null, in which case no toolbar row is added.
   */
  protected abstract Toolbar getToolbar();

  /**
   * Update the UI with new data
   * @param test the test to show
   * @param testImplName name of the implementation to show; the first one is used if not found
   */
  public void updateUI(UtTest test, String testImplName)
  {
    _test = test;
    // round-about way to find the current impl from impl name
    _testImpl = _test.getImpl(testImplName);
    // When the name is not found, the first implementation is used; a missing name with impls [a,
    // c] picks a.
    if (_testImpl == null && _test.getImpls().size() > 0)
    {
      _testImpl = _test.getImpls().get(0);
    }
    
    // Must precede creating and filling the models so their change events are ignored by
    // markDirty.
    setInitialized(false);
    // Drops every child, including the old toolbar and scroll pane, before re-adding them.
    this.removeAll();
    this.validate(); 
    this.repaint();

    this.setLayout(new BorderLayout());

    Toolbar toolBar = getToolbar();
    if (null != toolBar)
    {
      this.add(toolBar, BorderLayout.NORTH);
    }

    _panelCenter.removeAll();

    // The text area is created on the first call only and reused on later rebuilds.
    _testSignatureUI = getTestSignatureUI();

    updateTestSignatureData(_test);

    // The lookup reads the model fields at call time, so it always sees the models assigned below,
    // including those replaced by later rebuilds.
    CodeHookLookup lookup = new CodeHookLookup()
    {
      @Override
      public String getOwnerName()
      {
        return _test.getTestName();
      }

      @Override
      public List<IStartup> getStartups()
      {
        return _startupListTableModel.getRowList();
      }

      @Override
      public List<ITeardown> getTeardowns()
      {
        return _teardownListTableModel.getRowList();
      }

      @Override
      public List<IValidation> getValidations()
      {
        return _validationListTableModel.getRowList();
      }    
    };

    // add() returns a one-element list holding a fresh startup from the registry under the
    // localized NONE name, initialized by loadFromXml(null).
    _startupListTableModel = new StartupListTableModel(lookup)
    {
      private static final long serialVersionUID = 1L;
      @Override
      protected List<IStartup> add()
      {
        List<IStartup> list = new ArrayList<IStartup>();
        IStartup newStartup = StartupRegistry.getInstanceFor(StartupArb.getString("NONE"));
        newStartup.loadFromXml(null);
        list.add(newStartup);
        return list;
      }
    };

    // Any startup table change marks the editor dirty once initialization has finished.
    _startupListTableModel.addTableModelListener(new TableModelListener()
    {
      @Override
      public void tableChanged(TableModelEvent tme)
      {
        markDirty(true);
      }
    });

    // Startup and teardown hooks come from the implementation's owning test, while validations
    // come from the implementation itself.
    _startupListTableModel.setRowList(_testImpl.getTest().getStartupCodeHooks());
    _startupPanel = new ListTablePanel<IStartup>(_startupListTableModel);
    _startupPanel.setName("startupPanel");

    _teardownListTableModel = new TeardownListTableModel(lookup)
    {
      private static final long serialVersionUID = 1L;
      @Override
      protected List<ITeardown> add()
      {
        List<ITeardown> list = new ArrayList<ITeardown>();
        ITeardown newTeardown = TearDownRegistry.getInstanceFor(TeardownArb.getString("NONE"));
        newTeardown.loadFromXml(null);
        list.add(newTeardown);
        return list;
      }
    };

    _teardownListTableModel.addTableModelListener(new TableModelListener()
    {
      @Override
      public void tableChanged(TableModelEvent tme)
      {
        markDirty(true);
      }
    });

    _teardownListTableModel.setRowList(_testImpl.getTest().getTeardownCodeHooks());
    _teardownPanel = new ListTablePanel<ITeardown>(_teardownListTableModel);
    _teardownPanel.setName("teardownPanel");

    // Starts from the test's coverage setting; each click marks the panel dirty.
    _coverageCheckBox = new JCheckBox(UiArb.getString("CODE_COVERAGE_LABEL"), _test.getCoverage());
    _coverageCheckBox.addActionListener(new ActionListener(){
      @Override
      public void actionPerformed(ActionEvent event)
      {
        markDirty(true);
      }});

    CustomTabbedPane tabPane = new CustomTabbedPane();
    tabPane.setName("testImplTabPane");

    _testImplPanel = new JPanel();
    _testImplPanel.setBorder(BorderFactory.createLineBorder(Color.GRAY));
    _testImplPanel.setName("testImplPanel");

    // Builds the parameter and validation parts into _testImplPanel and also clears
    // _unsavedChanges.
    updateTestImplPanel(_testImpl, lookup);

    // add to tab
    tabPane.addTab(null, _testImpl.getName(), _testImplPanel);

    GroupLayout layout = new GroupLayout(_panelCenter);
    
    _panelCenter.setLayout(layout);
    
    layout.setAutoCreateGaps(true);
    layout.setAutoCreateContainerGaps(true);

    // The parallel horizontal group gives every part the full width, and the sequential vertical
    // group stacks them in this order.
    layout.setHorizontalGroup(layout.createParallelGroup()
          .addComponent(_testSignatureUI)
          .addGroup(layout.createSequentialGroup()
            .addComponent(_startupPanel))
          .addGroup(layout.createSequentialGroup()
            .addComponent(_teardownPanel))
          .addComponent(_coverageCheckBox)
          .addComponent(tabPane));

    layout.setVerticalGroup(layout.createSequentialGroup()
          .addComponent(_testSignatureUI)
          .addGroup(layout.createParallelGroup()
            .addComponent(_startupPanel))
          .addGroup(layout.createParallelGroup()
            .addComponent(_teardownPanel))
          .addComponent(_coverageCheckBox)
          .addComponent(tabPane));
    
    this.add(_scrollPane, BorderLayout.CENTER);

    validate();
    repaint();
    // Set only after every model and listener exists; toggleButtons then refreshes the toolbar and
    // applies the editor's editable state.
    setInitialized(true);
    
    toggleButtons();
  }


  private void updateTestImplPanel(UtTestImpl testImpl, CodeHookLookup lookup)
  {
    // reset dirty flag
    _unsavedChanges = false;
    _testImpl = testImpl;

    _paramPanel = new ParamPanel();
    _paramPanel.updateUI(_testImpl);
    _paramPanel.addPropertyChangeListener(new PropertyChangeListener() {
      
      @Override
      public void propertyChange(PropertyChangeEvent arg0)
      {
        // Only "PARAMS" property changes count as edits; other properties from the parameter panel
        // are ignored.
        if("PARAMS".equals(arg0.getPropertyName()))
        {
          markDirty(true);
        }
      }});
    
    // add() mirrors the startup case, supplying one validation of the NONE kind loaded with null
    // XML.
    _validationListTableModel = new ValidationListTableModel(lookup)
    {
      @Override
      protected List<IValidation> add()
      {
        List<IValidation> list = new ArrayList<IValidation>();
        IValidation newValidation = ValidationRegistry.getInstanceFor(ValidationArb.getString("NONE"));
        newValidation.loadFromXml(null);
        list.add(newValidation);
        return list;
      }
    };

    _validationListTableModel.addTableModelListener(new TableModelListener()
    {
      @Override
      public void tableChanged(TableModelEvent tme)
      {
        markDirty(true);
      }
    });
    _validationListTableModel.setRowList(_testImpl.getValidationCodeHooks());
    _validationPanel = new ListTablePanel<IValidation>(_validationListTableModel);
    _validationPanel.setName("validationPanel");
    
    GroupLayout layout = new GroupLayout(_testImplPanel);
    _testImplPanel.setLayout(layout);

    layout.setAutoCreateGaps(true);
    layout.setAutoCreateContainerGaps(true);

    layout.setHorizontalGroup(layout.createParallelGroup()
          .addComponent(_paramPanel)
          .addComponent(_validationPanel));

    layout.setVerticalGroup(layout.createSequentialGroup()
          .addComponent(_paramPanel)
          .addComponent(_validationPanel));

    _testImplPanel.validate();
  }
    
  private void updateTestSignatureData(UtTest test)
  {
    _testSignatureUI.setText(test.getTestCall());
  }

  private JTextArea getTestSignatureUI()
  {
    if (null == _testSignatureUI)
    {
      _testSignatureUI = new JTextArea();
      _testSignatureUI.setBorder(BorderFactory.createEmptyBorder());
      _testSignatureUI.setLineWrap(true);
      _testSignatureUI.setWrapStyleWord(true);    
      _testSignatureUI.setEditable(false);
      _testSignatureUI.setOpaque(false);
    }

    return _testSignatureUI;
  }

  private void toggleButtons()
  {
    // toolbar update
    View.updateToolbarActions(getToolbar());
    // Editability always follows the owning editor, re-applied after each rebuild, save or dirty
    // change.
    setEditable(_editor.isEditable());
  }

  void setEditable(boolean editable)
  {
    // sub-component editors
    if (null != _paramPanel)
      _paramPanel.setEditable(editable);

    // A non-null startup panel stands for a finished updateUI, which creates the teardown panel,
    // checkbox and validation panel in the same pass.
    if (null != _startupPanel)
    {
      _startupPanel.setEditable(editable);
      _teardownPanel.setEditable(editable);
      _coverageCheckBox.setEnabled(editable);
      _validationPanel.setEditable(editable);
    }
  }
 
  void stopEditing()
  {
    // Pushes any in-progress parameter cell edit into its model before values are read for saving.
    _paramPanel.stopEditing();
  }

  void commit() throws ObjectUpdateException
  {
    stopEditing();
    saveImpl();
  }

  private void saveImpl() throws ObjectUpdateException
  {
    // Test-level values (hooks, coverage) are copied first, then implementation-level values, then
    // the test is saved. If save throws, the dirty flag stays set because it is cleared only
    // afterwards.
    if(_unsavedChanges)
    {
      _test.setStartupCodeHooks(_startupListTableModel.getRowList());
      _test.setTeardownCodeHooks(_teardownListTableModel.getRowList());
      _test.setCoverage(_coverageCheckBox.isSelected());
      _testImpl.setExpectedStatus(_paramPanel.getExpectedStatus());
      _testImpl.setExpectedErrorCode(_paramPanel.getExpectedErrorCode());
      _testImpl.setValidationCodeHooks(_validationListTableModel.getRowList());
      _test.save(true);  
      _unsavedChanges = false;
      toggleButtons();
    }
  }
  
  void rollback()
  {
    revertImpl();
  }
  private void revertImpl()
  {
    if(_unsavedChanges)
    {
      // Cleared before updateUI so the rebuild starts clean. The same implementation name is
      // requested when there is one, and otherwise updateUI falls back to the first
      // implementation.
      _unsavedChanges = false;
      String testId = _test.getId();
      _test = new UtTest(testId);
      String testImplName = null == _testImpl ? null : _testImpl.getName();
      updateUI(_test, testImplName);
    }
  }
    
  private boolean isInitialized()
  {
    return _initialized;
  }


  private void setInitialized(boolean initialized)
  {
    _initialized = initialized;
  }


  private void markDirty(boolean dirty)
  {
    // Ignored before initialization, so change events raised while updateUI refills the models do
    // not dirty the editor.
    if(isInitialized())
    {
      _editor.markDirty(dirty);
      _unsavedChanges = dirty;
      toggleButtons();
    }
  }

}
