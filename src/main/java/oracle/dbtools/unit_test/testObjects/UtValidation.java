/*
 * Models one validation attached to a test implementation, which is either a reference to a
 * library validation or inline XML that describes a code hook, together with an apply flag. It is
 * built from stored fields or imported from an XML element, exported back as a "validation"
 * element, and converted to and from an IValidation through ValidationRegistry. The setters mark
 * it dirty. save merges it into the repository only when forced, when dirty, or when its position
 * in the owning list has changed since the last save.
 */
package oracle.dbtools.unit_test.testObjects;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.raptor.utils.Connections;
import oracle.dbtools.unit_test.UtAddin;
import oracle.dbtools.unit_test.impexp.ExportContext;
import oracle.dbtools.unit_test.impexp.ImportContext;
import oracle.dbtools.unit_test.impexp.LoggerLevel;
import oracle.dbtools.unit_test.process_validation.IValidation;
import oracle.dbtools.unit_test.process_validation.ValidationRegistry;
import oracle.dbtools.unit_test.utils.UtUtils;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.NodeList;

public class UtValidation {
    private UtTestImpl _testImpl;
    private String _validationId;
    /**
     * Index at the last successful save, compared with the index passed to save to detect
     * reordering.
     */
    private int _savedIndexNo;
    private UtLibraryRef _libRef;
    private String _xml;
    private boolean _applyValidation;
    private boolean _dirty=false;

    public UtValidation(UtTestImpl testImpl,
                        String validationId,
                        int indexNo,
                        UtLibraryRef libRef,                        
                        String xml,
                        boolean applyValidation,
                        boolean dirty) {
        _testImpl = testImpl;
        // A null id is replaced by a random UUID, so a new validation always has a key.
        _validationId = validationId!=null?validationId:UUID.randomUUID().toString();
        _savedIndexNo = indexNo;
        _libRef = libRef;
        _xml = xml;
        _applyValidation=applyValidation;
        _dirty=dirty;
    }
    
     UtValidation(XMLElement validationXmlElement,
                  UtTestImpl testImpl,
               ImportContext importContext) {
         _testImpl=testImpl;
         // -1 never equals an index passed in, so the first save of an imported validation always
         // writes.
         _savedIndexNo=-1;
         _validationId=validationXmlElement.getAttribute("id");
         if (_validationId==null || _validationId.equals("")) {
             importContext.log(LoggerLevel.SEVERE, "unexpected null value");            
         }
         
         String applyValidation = validationXmlElement.getAttribute("apply");
         if (applyValidation!=null && !applyValidation.equals("")) {
             _applyValidation = Boolean.parseBoolean(applyValidation);
         }
        
        //libRef 
        String libId=validationXmlElement.getAttribute("lib_id");
        // Without lib_id, the inline hook comes from nested "validation" elements; each one with
        // exactly one "name" child is looked up in the registry, and if several load, the last
        // one's XML is kept.
        if (libId==null || libId.equals("")) {
            for (XMLElement xmlElement : importContext.getNestedElements(validationXmlElement, "validation")) {
                NodeList list = xmlElement.getChildrenByTagName("name");
                if (list.getLength()==1) {
                    String name=((XMLElement)list.item(0)).getText();
                    IValidation iv=ValidationRegistry.getInstanceFor(name);
                    if (iv!=null) {
                        iv.loadFromXmlElement(xmlElement);
                        _xml = iv.getXml();
                    } else {
                        importContext.log(LoggerLevel.SEVERE, "Invalid codehook type name: "+name);                        
                    }
                }
            }            
        } else {
            if (libId==null || libId.equals("")) {
                importContext.log(LoggerLevel.SEVERE, "unexpected null value");                        
            }
            String libName=validationXmlElement.getAttribute("lib_name");            
            // With lib_id, only the library reference is kept and _xml stays null.
            _libRef=new UtLibraryRef(libId,libName);
        }
    }

    void exportRelated(ExportContext exportContext) {
        // need to add lib_ref if library entry
        if (_libRef!=null) {
            // Library validations are exported as related objects so an import can resolve the
            // lib_id reference.
            exportContext.exportRelatedLibValidation(_libRef.getLibId());
        }

    }

    void exportFields(XMLElement parent,ExportContext exportContext) {
        XMLElement validation=exportContext.createExportedElement(parent,"validation");
        validation.setAttribute("id",_validationId);
        validation.setAttribute("apply",Boolean.toString(_applyValidation));
        // A library reference takes precedence over inline XML; when no hook can be built from the
        // XML, the element gets no nested content.
        if (_libRef!=null) {
            validation.setAttribute("lib_id", _libRef.getLibId());
            validation.setAttribute("lib_name", _libRef.getName());
        } else if (_xml!=null) {
            IValidation codehook = getValidationCodeHook();
            XMLElement newChild = (null == codehook) ? null : codehook.getXmlElement();
            if (newChild != null) {
                exportContext.reparentExportedElement(validation,newChild);
            }
        }        
    }

    public String getValidationId() {
        return _validationId;
    }



    public boolean isDirty() {
        return _dirty;
    }

    public UtTestImpl getTestImpl() {
        return _testImpl;
    }

    /**
     * Every setter marks the validation dirty, even when the value is unchanged.
     */
    public void setLibraryRef(UtLibraryRef libRef) {
        _libRef = libRef;
        _dirty=true;
    }

    public UtLibraryRef getLibraryRef() {
        return _libRef;
    }

    public void setXml(String xml) {
        _xml = xml;
        _dirty=true;
    }

    public String getXml() {
        return _xml;
    }

    public boolean getApplyValidation() {
        return _applyValidation;
    }
    public void setApplyValidation(boolean applyValidation) {
        _applyValidation = applyValidation;
        _dirty=true;
    }
    public void setApplyValidation(int applyValidation) {
        setApplyValidation(applyValidation!=0);
    }

    public IValidation getValidationCodeHook() {
        String hookName=null;
        // A class value in the XML is mapped to a registry key first; when that gives no key, the
        // name value is used.
        String oldclass=UtUtils.getXmlValue(getXml(), 
                           "validation",
                           "class");
        if (oldclass!=null) {
            hookName = ValidationRegistry.getKeyFor(oldclass);
        }
        if (hookName==null || hookName.equals("")) {
            hookName = UtUtils.getXmlValue(getXml(), 
                                                "validation", 
                                                "name");            
        }

        // A hookName unknown to the registry yields null, which is returned as is.
        IValidation iv=ValidationRegistry.getInstanceFor(hookName);
        if (iv == null)
            return null;
        // The new hook is filled from this validation's id, library reference, XML and apply flag.
        iv.setOwnerId(getValidationId());
        iv.setLibraryRef(getLibraryRef());
        iv.loadFromXml(getXml());
        iv.setEnabled(getApplyValidation());
        return iv; 
    }
    
    /**
     * XML and library reference are replaced only when they differ, but setApplyValidation always
     * runs, so every call leaves the validation dirty.
     */
    public void setValidationCodeHook(IValidation iv) {
        String ivXml = iv.getXml();
        if (_xml==null && ivXml!=null || _xml!=null && !_xml.equals(ivXml)) {
            setXml(ivXml);
        }
        UtLibraryRef ivLibRef = iv.getLibraryRef();
        if (_libRef==null && ivLibRef!=null || _libRef!=null && !_libRef.equals(ivLibRef)) {
            setLibraryRef(ivLibRef);
        }
        setApplyValidation(iv.isEnabled());
    }
    
    boolean save(int indexNo, boolean force) 
                                  throws ObjectUpdateException {
        // A changed position alone forces a write; for example, a validation saved at index 2 and
        // now passed 1 is saved again. When nothing needs saving, true is returned.
        boolean dirtyset = force || _dirty || indexNo!=_savedIndexNo;
        if (!dirtyset) {
            return true;
        }
        boolean update_status = false;
        HashMap<String, Object> params = new HashMap<String, Object>();
        Connection conn = UtAddin.getRepositoryManager().getConnection();
        // If the lock is not taken, nothing is written and false is returned.
        if (Connections.getInstance().lock(conn)) {
            try {
                DBUtil dbu = DBUtil.getInstance(conn);
                String update = UtUtils.getQuery("mergeValidation");
            
            params.put("UTI_ID", _testImpl.getUtiId());
            params.put("VALIDATION_ID", _validationId);
            params.put("INDEX_NO", indexNo);
            
            // Exactly one of the library id and the inline XML is stored, and the other column is
            // bound to NULL_VALUE.
            if (_libRef!=null) {
                params.put("LIB_VALIDATION_ID", _libRef.getLibId());
                params.put("VALIDATION", DBUtil.NULL_VALUE);
            } else {
                params.put("LIB_VALIDATION_ID", DBUtil.NULL_VALUE);
                params.put("VALIDATION", UtUtils.asClob(conn, _xml));
            }
            params.put("APPLY_VALIDATION", _applyValidation?1:0);
            
            dbu.setRaiseError(true);
            int update_status_int = dbu.executeUpdate(update, params);

            // A merge that reports zero affected rows is treated as a failed save.
            if (0 == update_status_int) {
                throw new ObjectUpdateException();
            }
            
            // The saved index and the dirty flag are updated only after the merge succeeds.
            update_status = update_status_int>0;_savedIndexNo = indexNo;
            _dirty = false;
            } catch (SQLException ex) {
                Logger.getLogger(this.getClass().getName()).log(Level.WARNING,
                                                            ex.getLocalizedMessage(),
                                                            ex);
            throw new ObjectUpdateException(ex);
            } finally {
                Connections.getInstance().unlock(conn);
            }
        }        
        
        return update_status;    
    }
}
