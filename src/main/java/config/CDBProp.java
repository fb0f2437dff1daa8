/*
 * A script-callable function bound to one database method name and a pair of descriptors. Each
 * call checks its receiver and its binding, passes the arguments to CDBFile.exec, and converts the
 * result through the owning file's namespace. It exposes no properties of its own and reports
 * errors on construction, deletion and property writes. Calling destroy drops the file and zeroes
 * both descriptors, after which calls report that the object no longer exists.
 */
package config;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

/**
 * A class to create CDB Property Getters and Setters
 *
 */

class CDBProp implements Function {
    private Scriptable parent;
    private Scriptable prototype;
    private CDBFile cdb;
    private int prefix;
    private int thisDesc;
    private String name;

    /**
     * The descriptors are stored as given; a zero prefix or thisDesc makes every call report the
     * object gone, the same state that destroy leaves.
     */
    CDBProp(CDBFile cdb, String meth, int prefix, int thisDesc) {
        this.cdb = cdb;
        this.name = meth;
	this.prefix = prefix;
	this.thisDesc = thisDesc;
    }

    public void destroy()
    {
	this.cdb = null;
	this.prefix = 0;
	this.thisDesc = 0;
    }

    public Object call(Context cx, Scriptable scope, 
		       Scriptable thisObj, Object[] args)
    {
	// The receiver is only type-checked; the call uses the stored descriptors, not the receiver's.
	if (!(thisObj instanceof CNode)) {
	    Context.reportError(this.name
		+ ": 'this' not a CNode");
	    return Context.getUndefinedValue();
	}
	if (this.cdb == null || this.prefix == 0 || this.thisDesc == 0) {
	    Context.reportError("object with CDB"
		+ " property '" + this.name + "' no longer exists");
	    return Context.getUndefinedValue();
	}
	
	CDBFile.Value result = cdb.exec(this.name, this.prefix,
	    this.thisDesc, args);
	
	// Labels and references in the result are resolved by name, so a name missing from the
	// namespace comes back as null.
	return (result.toObject(cdb.namespace));
    }

    public Scriptable construct(Context cx, Scriptable scope, Object[] args) {
	Context.reportError(this.name +
	    ": can't use as constructor");
	return null;
    }

    public void delete(String id) {
	// Deletion by name takes the same error path as deletion by index.
	delete(0);
    }

    public void delete(int index) {
	Context.reportError(this.name + ": can't be deleted");
    }

    public Object get(String name, Scriptable start) {
        return Context.getUndefinedValue();
    }

    public Object get(int index, Scriptable start) {
        return Context.getUndefinedValue();
    }

    public String getClassName() {
	return "CDBProp";
    }

    public boolean has(String name, Scriptable start) {
        return false;
    }

    public boolean has(int index, Scriptable start) {
        return false;
    }

    public void put(String name, Scriptable start, Object value) {
	Context.reportError(this.name +
	    ": can't add properties");
    }

    public void put(int index, Scriptable start, Object value) {
	Context.reportError(this.name +
	    ": can't add properties");
    }

    // Remaining methods required by Scriptable:
    public Scriptable getPrototype() {
        return prototype;
    }

    public void setPrototype(Scriptable prototype) {
        this.prototype = prototype;
    }

    public Scriptable getParentScope() {
        return parent;
    }

    public void setParentScope(Scriptable parent) {
        this.parent = parent;
    }

    public Object[] getIds()
            { return new Object[0]; }

    /**
     * Returns the same text for every hint, e.g. '[object CDBProp:Visible]' for a function named
     * Visible.
     */
    public Object getDefaultValue(Class hint) {
        return "[object CDBProp:" + this.name + "]";
    }

    public boolean hasInstance(Scriptable instance) {
        return instance instanceof CDBProp;
    }
}
