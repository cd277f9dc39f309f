/*
 * Pairs one UtArguments with one UtTestImplArgs, both set by the constructor and each replaceable
 * later through its setter.
 */
package oracle.dbtools.unit_test.testObjects;

public class DetailTableObject {
    /**
     * Package-private fields, so classes in this package can read or change them without going
     * through the setters.
     */
    UtArguments _arg;
    UtTestImplArgs _parm;

    public DetailTableObject(UtArguments arg, UtTestImplArgs parm) {
        _arg=arg;
        _parm=parm;
    }

    public UtTestImplArgs getParm() {
        return _parm;
    }

    public void setParm(UtTestImplArgs _parm) {
        this._parm = _parm;
    }

    public UtArguments getArg() {
        return _arg;
    }

    public void setArg(UtArguments _arg) {
        this._arg = _arg;
    }

     
}
