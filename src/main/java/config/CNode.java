package config;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NotAFunctionException;
import org.mozilla.javascript.PropertyException;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Base class for configuration objects (e.g., Board, Program).
 */
public abstract class CNode extends ScriptableObject {

    /** attributes for read-only JS properties */
    private static final int JSATTR = ScriptableObject.READONLY |
                                      ScriptableObject.PERMANENT;

    /** name prefix for factory instances */
    static final String packageName = "config.";

    /**
     * Hashtable of references to child C objects.
     */
    Hashtable instances;

    /**
     * holds references for all instances in this tree (includes children)
     */
    Hashtable namespace;

    /**
     * Read/write Configuration Database file
     */
    CDBFile cdb;

    /** JS parent for this CNode. */
    private Scriptable parent;

    /** JS prototype for this CNode. */
    private Scriptable prototype;

    /**
     * constructor
     */
    public CNode()
    {
        // The constructor only allocates tables. Name, container and namespace stay unset until
        // bind(), so subclasses must call bind() before using the object.
        prefix = "";
        props = new Hashtable(16);
        instances = new Hashtable(1);
        cdb = null;
        cdbFields = new Hashtable(16);
        // trace() calls the subclass's getClassName() while the object is still under
        // construction, so that method must not depend on subclass fields.
        trace(Trace.ENTER, "CNode() done.");
    }

    /**
     * Detects if this object is equal to another object
     *
     * @param other other object in comparison
     * @return true if equal
     */
    @Override
    public boolean equals(Object other)
    {
        /* not equal if classes are different */
        if (other.getClass() != getClass()) {
            return false;
        }

        /* not equal if names are different */
        if (!((CNode) other).name.equals(name)) {
            return false;
        }

        /* not equal if number of properties are different */
        Hashtable cp = ((CNode) other).props;
        if (props.size() != cp.size()) {
            return false;
        }

        /* not equal if property values are different */
        Enumeration e = cp.keys();
        while (e.hasMoreElements()) {
            Object obj = e.nextElement();
            // This compares by reference, not with equals(). It reads through this object's get(),
            // so fields backed by the database are read live here, while the other side uses its
            // cached values.
            if (cp.get(obj) != get((String)obj, this)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Initialize a class given a prototype: add properties to the
     * prototype and define the constructor.
     *
     * @param   scope       the global scope
     * @param   obj         the constructor for the object
     * @param   proto       the prototype for the object
     */
    static void finishInit(Scriptable scope, FunctionObject obj,
        Scriptable proto)
    {
        strace(Trace.ENTER, "finishInit("+scope+", "+obj+", "+proto+")");

        /*
         * Add prototype functions for generic Elem methods
         */
        CNode me = (CNode) proto;
        // When the child class name is not null, the child accessors also get aliases. For a child
        // class of "Board", jsf_instances is added as "boards" and jsf_instance as "board".
        String child = me.getChildClassName();
        // Methods are matched by name among the public methods, so overloading any jsf_ method
        // would make that name be registered more than once.
        Method cm[] = proto.getClass().getMethods();
        for (int i = 0; i < cm.length; i++) {
            if (cm[i].getName().equals("jsf_create")) {
                addMethod(me, scope, "create", cm[i]);
            }
            else if (cm[i].getName().equals("jsf_destroy")) {
                addMethod(me, scope, "destroy", cm[i]);
            }
            else if (cm[i].getName().equals("jsf_instances")) {
                addMethod(me, scope, "instances", cm[i]);
                if (child != null) {
                    addMethod(me, scope, child.toLowerCase() + "s", cm[i]);
                }
            }
            else if (cm[i].getName().equals("jsf_instance")) {
                addMethod(me, scope, "instance", cm[i]);
                if (child != null) {
                    addMethod(me, scope, child.toLowerCase(), cm[i]);
                }
            }
            else if (cm[i].getName().equals("jsf_references")) {
                addMethod(me, scope, "references", cm[i]);
            }
            else if (cm[i].getName().equals("jsf_get")) {
                addMethod(me, scope, "get", cm[i]);
            }
        }

        /*
         * Add getters for class-general methods.  These methods
         * allow these common CNode fields to be read like JS
         * properties.
         */
        try {
            // Rhino's class-based defineProperty looks up the getName/getContainer getters on
            // CNode. Both properties are read-only and permanent, so scripts cannot reassign them.
            me.defineProperty("name", CNode.class, JSATTR);
            me.defineProperty("container", CNode.class, JSATTR);
        }
        catch (PropertyException e) {
            throw Context.reportRuntimeError(e.getMessage());
        }
    }

    /**
     * bind a name and container/parent to this C object
     *
     * @param name name of this object
     * @param container my parent
     */
    final void bind(String name, CNode container)
    {
        trace(Trace.ENTER, "bind("+name+", "+container+")");

        /* initialize namespace for this and subordinate elements */
        if ((this instanceof Namespace) || container == null) {
            namespace = new Hashtable(32);  /* "new" if own namespace */
        }
        else {
            namespace = container.namespace;  /* else same as parent's */
        }

        /* if necessary, initialize container property */
        if (container != null) {
            try {
                Method cm[] = this.getClass().getMethods();
                for (int i = 0; i < cm.length; i++) {
                    if (cm[i].getName().equals("getContainer")) {
                        // The container getter is exposed under the container's lowercased class
                        // name. For example, a child bound to a Cpu gets a read-only "cpu"
                        // property.
                        defineProperty(container.getClassName().toLowerCase(),
                            null, cm[i], null, JSATTR);
                        break;
                    }
                }
            }
            catch (PropertyException e) {
                throw Context.reportRuntimeError(e.getMessage());
            }
        }

        /* initialize our parent */
        this.name = name;
        this.container = container;
        // The prefix is the container's path at bind time. jsf_destroy passes it to the database
        // as the parent path.
        prefix = container == null ? "" : container.getPath();
    }

    /**
     * Return the class of children of this C object
     *
     * @return name of this element's children class
     */
    public abstract String getChildClassName();

    /**
     * return the database descriptor for this element
     *
     * @return integer descriptor for element in this configuration database,
     *          or 0 if this element has no descriptor
     */
    public final int getDesc()
    {
        trace(Trace.ENTER, "getDesc("+name+")");
        // This returns 0 until initProps finds a database element for this path.
        return cdbThis;
    }

    /**
     * return this object's name
     *
     * @return name of this object
     */
    public final String getName()
    {
        trace(Trace.ENTER, "getName("+name+")");
        return name;
    }

    /**
     * return this object's container
     *
     * @return container object
     */
    public final Object getContainer()
    {
        trace(Trace.ENTER, "getContainer("+container+")");
        return container;
    }

    /**
     * return this object's path
     *
     * @return path name of this object
     */
    public final String getPath()
    {
        trace(Trace.ENTER, "getPath()");
        // Paths are joined with dots from the root down. For example, root "cfg" with child "b0"
        // gives "cfg.b0".
        return (container == null) ? name :
            (container.getPath() + "." + name);
    }

    /**
     * return current tracing mask for all CNode instances
     *
     * @return the current trace mask.
     */
    public static int getTrace()
    {
        return mask;
    }

    /**
     * set tracing mask
     *
     * @param mask the new trace mask
     */
    public static void setTrace(int mask)
    {
        CNode.mask = mask;
    }

    /**
     * Create a named item in a container
     *
     * This is the generic element creation method designed for use as
     * a javascript property method.
     *
     * @param name name of new instance
     * @param descStr name of the constructor to run on the new instance
     * @return new Element object if created; null otherwise
     */
    public final Object jsf_create(String name, String descStr)
    {
        trace(Trace.LEVEL1, "jsf_create("+name+")");

        /* make sure that this instance doesn't already exist */
        if (!isUnique(name)) {
            Context.reportError("object '"+name+"' already exists");
            return null;
        }

        /* if a CDB is required, have it create the new instance */
        if (cdb != null) {
            // The database creates the record first. The Java child is built and loaded only when
            // the status is "ok", and descStr is ignored on this path.
            String status = cdb.createInstance(getPath(), name);
            if (status.equals("ok")) {
                Scriptable obj = newChild(name);
                ((CNode) obj).initProps(cdb);
                return obj;
            }
            Context.reportError(status);
            return null;
        }

        /*
         * See if desc string was passed otherwise generate it from the
         * parent's class name and the name of the child.
         */
        if (descStr.equals("undefined")) {
            if (this instanceof Program) {
                descStr = name;
            }
            else if (this instanceof Module) {
                descStr = this.name + "Instance";
            }
            else {
                descStr = null;
            }
        }
        Scriptable obj = newChild(name, descStr);
        return obj;
    }

    /**
     * Delete this item from its container
     *
     * @return true if instance deleted
     */
    public final boolean jsf_destroy()
    {
        trace(Trace.LEVEL1, "jsf_destroy()");

        /* verify that we are not referenced */
        if (isReferenced()) {
            Context.reportError(name +
                " is referenced by another object and can't be deleted");
            return false;
        }

        /* verify that we don't contain other instances */
        if (instances.size() > 0) {
            Context.reportError(name +
                " contains other objects and can't be deleted");
            return false;
        }

        /* if a CDB is required, have it delete the instance */
        if (cdb != null && !(this instanceof Program)) {
            String status = cdb.deleteInstance(prefix, name);
            trace(Trace.LEVEL2, "cdb delete status: " + status);
            if (!status.equals("ok")) {
                Context.reportError(status);
                return false;
            }

            /* delete all dynamically allocated functions */
            Enumeration props = this.props.keys();
            while (props.hasMoreElements()) {
                String fc = (String) props.nextElement();
                if (fc.indexOf('$') >= 0) {
                    Object obj = this.props.get(fc);
                    if (obj instanceof Function) {
                        cdb.rmProp((Function) obj);
                    }
                }
            }
        }

        /* remove name from container and this object */
        if (container != null) {
            container.removeElement(this);
        }
        // Clearing the database link makes later get/put calls fall back to plain script
        // properties.
        cdb = null;
        cdbThis = 0;

        return true;
    }

    /**
     * Get a named child from this object's namespace or undefined
     *
     * @param name name of the object
     * @return object with given name, or undefined
     */
    public final Object jsf_get(String name)
    {
        trace(Trace.LEVEL1, "jsf_get("+name+")");

        // This searches the whole shared namespace, so it also finds descendants and "_"-prefixed
        // aliases, not just direct children.
        Object obj = namespace.get(name);

        // A missing name yields JS undefined rather than a Java null.
        if (obj != null)
            return obj;
        else
            return Context.getUndefinedValue();
    }

    /**
     * Get a named instance from this object or undefined
     *
     * @param name name of the object
     * @return object with given name, or undefined
     */
    public final Object jsf_instance(String name)
    {
        trace(Trace.LEVEL1, "jsf_instance("+name+")");

        Object obj = instances.get(name);

        if (obj != null)
            return obj;
        else
            return Context.getUndefinedValue();
    }

    /**
     * Get all the instances in this container
     *
     * The items in the returned array are also keyed by their names.
     *
     * @return an array of references to all current instances
     */
    public final Object jsf_instances() throws JavaScriptException
    {
        trace(Trace.LEVEL1, "jsf_instances(): "+instances.size()+" items");

        if (instances.size() <= 0) {
            // An empty container returns the shared empty argument array rather than building a
            // new JS Array.
            return ScriptRuntime.emptyArgs;
        }

        /* create a new JS array with numeric keys */
        Scriptable args[] = new Scriptable[instances.size()];
        int i = 0;
        Enumeration values = instances.elements();
        while (values.hasMoreElements()) {
            // Hashtable enumeration order is unspecified, so numeric indexes do not follow
            // creation order.
            args[i++] = (Scriptable) values.nextElement();
        }
        NativeArray mArray;
        try {
            Context cx = Context.getCurrentContext();
            mArray = (NativeArray) cx.newObject(parent, "Array", args);
        }
        catch (PropertyException e) {
            throw Context.reportRuntimeError(e.getMessage());
        }
        catch (NotAFunctionException e) {
            throw Context.reportRuntimeError(e.getMessage());
        }

        /* add the items to the array with their names as indexes */
        String mName;
        values = instances.elements();
        while (values.hasMoreElements()) {
            Scriptable value = (Scriptable) values.nextElement();
            /*
             * We can't always rely on the instance being a Java object
             * so we look to see if it has a JS 'name' property.
             */
            if (value instanceof CNode) {
                mName = ((CNode) value).name;
            }
            else {
                // Entries that are not CNodes are named through their JS "name" property. Entries
                // without a name keep only their numeric index.
                Object jsName = ScriptableObject.getProperty(value, "name");
                mName = jsName instanceof String ? (String) jsName : null;
            }
            if (mName == null) {
                continue;
            }
            // Each child is also reachable by name on the array, and these named entries are
            // read-only.
            mArray.defineProperty(mName, value, JSATTR);
        }
        trace(Trace.LEVEL2, "jsf_instances(): array length = " +
            instances.size());
        return mArray;
    }

    /**
     * Return an array of the objects referencing this object, if any.
     *
     * @return array of references to this object, or
     *         an empty array if no refs
     */
    public final Object jsf_references() throws JavaScriptException
    {
        trace(Trace.LEVEL1, "jsf_references()");

        // This walks the entire tree from the root, so the cost grows with the total number of
        // nodes.
        Vector vector = isReferencedBy();

        if (vector.size() <= 0) {
            return ScriptRuntime.emptyArgs;
        }

        /* create a new JS array with numeric keys */
        CNode args[] = new CNode[vector.size()];
        int i = 0;
        Enumeration values = vector.elements();
        while (values.hasMoreElements()) {
            args[i++] = (CNode) values.nextElement();
        }
        trace(Trace.LEVEL2, "jsf_references()");
        Scriptable mArray;
        try {
            Context cx = Context.getCurrentContext();
            mArray = cx.newObject(parent, "Array", args);
        }
        catch (PropertyException e) {
            throw Context.reportRuntimeError(e.getMessage());
        }
        catch (NotAFunctionException e) {
            throw Context.reportRuntimeError(e.getMessage());
        }
        trace(Trace.LEVEL2, "jsf_references(): array length = " +
            vector.size());
        return mArray;
    }

    /**
     * Remove an instance from the current instances collection
     *
     * @param e the element to remove
     */
    public final void removeElement(CNode e)
    {
        trace(Trace.ENTER, "removeElement(" + e.name + ")");
        // The child is dropped from both the instance table and the namespace, including its "_"
        // alias.
        instances.remove(e.name);
        removeName(e.name);
    }

    /**
     * return name of this element as a string
     *
     * @return name of this object
     */
    public final String toString()
    {
        return name;
    }

    /**
     * return class name of this object
     *
     * @return class name of this object
     */
    public abstract String getClassName();

    /**
     * check for an instance property
     */
    public final boolean has(String name, Scriptable that)
    {
        // Database-backed properties in props take priority over ordinary script properties.
        boolean found = props.containsKey(name) || super.has(name, that);
        trace(Trace.LEVEL3, "has(" + name + ", " + that + "): "+found);
        return found;
    }

    /**
     * check for an instance property
     */
    public final boolean has(int index, Scriptable that)
    {
        trace(Trace.LEVEL3, "has("+index+", "+that+")");
        // CNode objects have no indexed properties. Index access always misses, and index writes
        // and deletes report errors.
        return false;
    }

    /**
     * get a given instance property
     */
    public final Object get(String name, Scriptable that)
    {
        trace(Trace.LEVEL3, "get("+name+", "+that+")");

        /*
         * If there is an associated configuration database,
         * first see if 'name' is a property
         */
        if (cdb != null && cdbThis != 0) {
            if (props.containsKey(name)) {
                Object obj;
                Integer desc = (Integer) cdbFields.get(name);
                if (desc != null) {
                    // Fields with a database descriptor are read live on every access. Other props
                    // entries return their cached value.
                    obj = cdb.getValue(cdbThis, desc);
                }
                else {
                    obj = props.get(name);
                }

                return obj;
            }

            /*
             * If not, see if it is a function descriptor string
             * for a property.  If so, create a Function object
             * & return it.
             */
            int i = name.indexOf('$');
            if (i >= 0) {
                String field = name.substring(i + 1);
                /*
                 * It could be an unbound function property, which
                 * is intended to be assigned to another object.
                 */
                if (i <= 0) {
                    Function fc = cdb.mkProp(field, cdbThis, cdbThis);
                    props.put(name, fc);
                    return fc;
                }
                /*
                 * Otherwise, it must be property DB entry
                 * like Task.stack$0.
                 */
                String obj = name.substring(0, i);
                // For "obj$field", the text before "$" must be a known database field of this
                // element. Otherwise the lookup falls through to ordinary properties.
                if (props.containsKey(obj)) {
                    Integer desc = (Integer) cdbFields.get(obj);
                    if (desc != null) {
                        Function fc = cdb.mkProp(field, desc, cdbThis);
                        props.put(name , fc);
                        return fc;
                    }
                }
            }
        }

        /*
         * Otherwise, it must be one of our class-defined fields/methods
         */
        return(super.get(name, that));
    }

    /**
     * get a given instance property
     */
    public final Object get(int index, Scriptable that)
    {
        trace(Trace.LEVEL3, "get("+index+", "+that+")");
        return NOT_FOUND;
    }

    /**
     * set a given instance property
     */
    public final void put(String name, Scriptable that, Object value)
    {
        trace(Trace.LEVEL3, "put("+name+", "+that+", "+value+")");

        // Writing a Java null stores JS undefined.
        if (value == null) {
            value = Context.getUndefinedValue();
        }

        if (props.containsKey(name)) {
            /*
             * If there is an associated configuration database and
             * "name" is a property field name for this object's
             * descriptor, then update it.
             */
            String status = "ok";
            if (cdb != null && cdbThis != 0) {
                Integer desc = (Integer) cdbFields.get(name);
                if (desc != null) {
                    // The database is written first. The cached value is updated only on "ok", so
                    // a failed write leaves the old value in place.
                    status = cdb.setValue(cdbThis, desc, value);
                }
            }

            /*
             * Then update our in-core value if required.
             */
            if (status.equals("ok")) {
                props.put(name, value);
            }
            else {
                Context.reportError(status);
            }
        }
        else {
            /*
             * Here we handle static properties but we don't allow them to
             * be added to executing instances.
             */
            if (cdbThis == 0) {
                super.put(name, that, value);
            }
            else {
                Context.reportError("property '"+name+
                    "' doesn't exist for instance "+this);
            }
        }
    }

    /**
     * put a given instance property
     */
    public final void put(int index, Scriptable that, Object value)
    {
        trace(Trace.LEVEL3, "put("+index+", "+that+", "+value+")");
        Context.reportError(
            "indexed properties don't exist for instance "+this);
    }

    /**
     * delete a given instance property
     */
    public final void delete(String name)
    {
        trace(Trace.LEVEL3, "delete("+name+")");
        // No property can be deleted from a CNode; every delete is refused.
        Context.reportError("property '"+name+"' can't be deleted from "+this);
    }

    /**
     * delete a given instance property
     */
    public final void delete(int index)
    {
        trace(Trace.LEVEL3, "delete("+index+")");
        Context.reportError("property '"+index+"' can't be deleted from "+this);
    }

    /**
     * get a property's prototype
     */
    public final Scriptable getPrototype()
    {
        trace(Trace.LEVEL3, "getPrototype(): " + prototype);
        // Prototype and parent scope are kept in this class's own fields rather than the
        // superclass's.
        return prototype;
    }

    /**
     * set a property's prototype
     */
    public final void setPrototype(Scriptable prototype)
    {
        trace(Trace.LEVEL3, "setPrototype("+prototype+")");
        this.prototype = prototype;
    }

    /**
     * get a given instance property's parent scope
     */
    public final Scriptable getParentScope()
    {
        trace(Trace.LEVEL3, "getParentScope(): " + parent);
        return parent;
    }

    /**
     * set a given instance property's parent scope
     */
    public final void setParentScope(Scriptable parent)
    {
        trace(Trace.LEVEL3, "setParentScope("+parent+")");
        this.parent = parent;
    }

    /**
     * get a given instance property's IDs
     */
    public final Object[] getIds()
    {
        trace(Trace.LEVEL3, "getIds()");

        /* get IDs from superclass */
        Vector vector = new Vector(16);
        Object ids[] = super.getIds();

        /* copy non-dynamically supported properties */
        for (int i = 0; i < ids.length; i++) {
            // Names also held in props are skipped here so they are not listed twice.
            if (!props.containsKey(ids[i])) {
                vector.addElement(ids[i]);
            }
        }

        /*
         * Copy dynamically supported string properties, excluding
         * stack frame elements.
         */
        Enumeration props = this.props.keys();
        while (props.hasMoreElements()) {
            /* don't show (auto record) stack properties */
            Object obj = props.nextElement();
            if (obj instanceof String) {
                // Keys containing "$" are cached bound functions and are hidden from enumeration.
                if (((String) obj).indexOf('$') < 0) {
                    vector.addElement(obj);
                }
            }
        }

        /* return an array of property IDs */
        Object out[] = new Object[vector.size()];
        vector.copyInto(out);
        return out;
    }

    /**
     * get the default value of this object
     *
     * @param type class type
     *
     * @return default value string for this instance
     */
    public final Object getDefaultValue(Class type)
    {
        trace(Trace.LEVEL3, "getDefaultValue("+type+")");
        // The type hint is ignored. For example, a Cpu named "cpu0" converts to "[object
        // Cpu:cpu0]".
        return("[object "+getClassName()+":"+name+"]");
    }

    public final boolean hasInstance(Scriptable instance)
    {
        trace(Trace.LEVEL3, "hasInstance("+instance+")");
        Scriptable proto = instance.getPrototype();

        while (proto != null) {
            // Prototype matching uses equals(), so it compares class, name and properties rather
            // than identity.
            if (proto.equals(this)) {
                return true;
            }
            proto = proto.getPrototype();
        }
        return false;
    }

    /**
     * initialize instance properties
     *
     * @param cdb Configuration Database object
     */
    void initProps(CDBFile cdb)
    {
        trace(Trace.LEVEL4, "initProps()");

        /* save a reference to our configuration database */
        this.cdb = cdb;

        /* find/set our element descriptor */
        if ((cdbThis = cdb.elemDesc(getPath())) == 0) {
            return;
        }

        /* load our instance property names */
        CDBFile.Elem elems[];
        elems = cdb.fieldElements(getPath());

        /* create an instance for each property name */
        for (int i = 0; i < elems.length; i++) {
            CDBFile.Elem elem = elems[i];
            trace(Trace.LEVEL2, "adding instance property " + elem.name +
                " to "+this+" ...");

            /* ignore duplicates */
            if (props.containsKey(elem.name)) {
                // If a property name appears twice, the first occurrence wins and later ones are
                // skipped with a warning.
                System.out.println("Warning: property " + elem.name +
                    " already defined.");
                continue;
            }

            /* put in our property key/descriptor mapping */
            cdbFields.put(elem.name, new Integer(elem.desc));

            /* read the current value from the property database */
            Object value = cdb.getValue(cdbThis, elem.desc);

            /* if value is null, set to undefined */
            if (value == null) {
                value = Context.getUndefinedValue();
                // A missing database value is stored as undefined so that has() still reports the
                // property.
                System.out.println("Warning: " + name + "." + elem.name +
                    " undefined.");
            }
            props.put(elem.name, value);
        }
    }

    /**
     * Create a new instance of a child object
     *
     * This method creates a new child object of this parent
     * whose class is given by getChildClassName().
     *
     * @param name name of the new child
     * @return new object, or null if this container has no child class
     */
    Scriptable newChild(String name)
    {
        String ccn = getChildClassName();
        trace(Trace.LEVEL3, "newChild("+name+")");

        /* if no child for this container, just return */
        if (ccn == null) {
            // Containers without a child class create nothing and return null.
            return null;
        }
        return newChild(name, null);
    }

    /**
     * Create a new instance of a child object
     *
     * This method creates a new child object of this parent
     * whose class is given by getChildClassName().
     *
     * @param name name of the new child
     * @param constr constructor to run: null, "null" or empty if none
     * @return new object initialized as an instance of this type
     */
    Scriptable newChild(String name, String constr)
    {
        trace(Trace.LEVEL3, "newChild("+constr+":"+name+")");

        /* create and wire-in a new child */
        Context cx;
        Scriptable scope, me;
        try {
            cx = Context.getCurrentContext();
            scope = ScriptableObject.getTopLevelScope(this.parent);
            Object[] argv = new Object[2];
            argv[0] = name;
            argv[1] = this;
            // The child's JS constructor receives (name, container). This matches constructors
            // such as Cpu(String, Object).
            me = cx.newObject(scope, getChildClassName(), argv);

            /*
             * if constructor, execute it on the newly instantiated instance
             * with the same name and container arguments
             */
            if (constr != null && !constr.equals("null") &&
                constr.length() > 0) {
                // The optional constructor is looked up as a top-level function and called with
                // the new child as "this" and the same two arguments.
                Object mc = ScriptRuntime.getTopLevelProp(scope, constr);
                if (mc != null && mc != NOT_FOUND) {
                    Function mcf = (Function) mc;
                    // If the lookup finds something that is not a Function, the cast fails and the
                    // generic handler below turns it into a runtime error.
                    mcf.call(cx, scope, me, argv);
                }
                else {
                    Context.reportError(
                        "can't find constructor "+constr);
                }
            }
        }
        catch (PropertyException e) {
            throw Context.reportRuntimeError(e.getMessage());
        }
        catch (JavaScriptException e) {
            throw Context.reportRuntimeError(e.getMessage());
        }
        catch (NotAFunctionException e) {
            Context.reportError(e.getMessage());
            // When the constructor is not a function, the error is reported, null is returned, and
            // the child is never registered.
            return null;
        }
        catch (Exception e) {
            throw Context.reportRuntimeError(e.getMessage());
        }

        // The child is registered only after construction and its optional constructor have
        // succeeded.
        instances.put(name, me);
        addName(name, me);

        return me;
    }

    /**
     * Standard trace level (static)
     */
    static void strace(int level, String x)
    {
        // The level is a bit mask. For example, a mask of 6 enables levels 2 and 4 and silences 1,
        // 8 and 16.
        if ((level & mask) != 0) {
            System.out.println("CNode." + x);
        }
    }

    /**
     * Standard trace level
     */
    void trace(int level, String x)
    {
        if ((level & mask) != 0) {
            System.out.println(getClassName() + ":" + name + "." + x);
        }
    }

    private static void addMethod(ScriptableObject me,
        Scriptable scope, String name, Method method)
    {
        FunctionObject f = new FunctionObject(name, method, scope);

        try {
            me.put(name, me, f);
            // Generic methods are hidden from enumeration and cannot be replaced or removed by
            // scripts.
            me.setAttributes(name, me, ScriptableObject.DONTENUM |
                ScriptableObject.PERMANENT | ScriptableObject.READONLY);
        }
        catch (PropertyException e) {
            throw Context.reportRuntimeError(e.getMessage());
        }
    }

    private void addName(String name, Scriptable elem)
    {
        // A clash is only warned about. The new element replaces the old one under both keys.
        if (namespace.get(name) != null) {
            System.out.println("Warning: " + getClassName() + ":" +
                name + " is being re-defined");
        }
        namespace.put(name, elem);
        namespace.put("_" + name, elem);
    }

    private static void findRefs(CNode me, CNode elem, Vector refs)
    {
        /*
         * Check each child's properties for a reference to elem,
         * then recurse through the containment hierarchy
         */
        Enumeration children = me.instances.elements();
        while (children.hasMoreElements()) {
            CNode kid = (CNode) children.nextElement();
            Enumeration props = kid.props.keys();
            while (props.hasMoreElements()) {
                String prop = (String) props.nextElement();
                // This reads through get(), so references held in database fields are seen as
                // their current values.
                Object obj = kid.get(prop, kid);
                if (obj instanceof CNode) {
                    if (obj == elem) {
                        strace(Trace.LEVEL2, kid + " references " + elem);
                        refs.addElement(kid);
                        // Each descendant is recorded at most once, however many of its properties
                        // point at the element.
                        break;
                    }
                }
            }
            // The search goes depth-first into every descendant. The starting node's own
            // properties are not checked.
            findRefs(kid, elem, refs);
        }
    }

    /**
     * Is this object stored in another object?
     *
     * @return true if this object is referenced in another object
     */
    private boolean isReferenced()
    {
        trace(Trace.LEVEL4, "isReferenced()");
        return isReferencedBy().size() != 0;
    }

    /**
     * Generate list of this objects references, if any.
     *
     * @return Vector list of references to this object, empty
     *         if this object is not referenced by any properties
     */
    private Vector isReferencedBy()
    {
        /*
         * Search from the root of the tree for properties
         * referencing this object.
         */
        trace(Trace.LEVEL4, "isReferencedBy()");

        /* search from root for properties referencing this object */
        CNode top = this;
        // The search climbs to the root so that references from any branch are found, not only
        // from below this node.
        while (top.container != null) {
            top = top.container;
        }
        Vector ref = new Vector(3);
        findRefs(top, this, ref);

        /* return what we found */
        trace(Trace.LEVEL2, "isReferencedBy(): " + ref.size() + " elements");
        return ref;
    }

    /**
     * Check for an abbreviated name clash at the current level
     *
     * This method checks the abbreviated name space at the current
     * tree level for a clash with name.  If there is no clash, the
     * interface is unique and the function returns true.  If there is a
     * clash, the function returns false.
     *
     * @param name element name string
     * @return true if no clash; false otherwise
     */
    private boolean isUnique(String name)
    {
        Object obj;
        if ((obj = namespace.get(name)) != null ||
            (obj = namespace.get("_" + name)) != null) {
            /* don't report error if Extern */
            if (obj instanceof Extern) {
                // An existing Extern under the name does not count as a clash.
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Remove an abbreviated name from the current name space
     *
     * @param name name to remove
     */
    private void removeName(String name)
    {
        namespace.remove(name);
        namespace.remove("_" + name);
    }

    /*
     * instance variables
     */
    private String name = "<prototype>";        /* i.e., name of instance */
    /**
     * A null container marks a root node. getPath() and isReferencedBy() stop climbing there.
     */
    private CNode container = null;             /* i.e., parent object */
    private String prefix = "";                 /* i.e., parent path */

    /* Hashtable used to dynamically store instance properties */
    private Hashtable props;

    /* Hashtable used to store CDB field descriptor for this object */
    private Hashtable cdbFields;

    /**
     * database descriptor for this object (0: none)
     */
    private int cdbThis = 0;

    /**
     * trace mask for all CNode instances
     */
    private static int mask = 0;
}
