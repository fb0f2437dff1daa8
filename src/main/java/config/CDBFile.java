/*
 * Wraps a native configuration database handle that is loaded from a file at construction, and
 * converts between script values and native tagged values. Path strings are split into module and
 * instance parts by counting dots. Those names go with the handle to native calls for descriptors,
 * field and instance lists, creation, deletion, get, set and method execution. Script objects go
 * to native code as Value objects, and results come back as Value objects that are turned into
 * script objects by name lookup in the shared namespace table. Property functions made by mkProp
 * hold this object and route their calls back through exec.
 */
package config;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Undefined;

public class CDBFile {

    // public static fields
    public static final int ENABLECHECKS = 1;
    public static final int CHECKSRFATAL = 2;
    public static final int ENABLEDIAGS = 4;

    // number of path components preceding the module name
    private static final int DEPTH = 4;

    // cdb library loader
    static {
	// This runs once at class initialization, so both libraries are loaded and native IDs are set
	// up before any native method of this class runs; the search path defaults to '.' when the
	// property is unset.
	System.loadLibrary("cdb");
	System.loadLibrary("ncdb");
	NCDB_initIDs(System.getProperty("java.library.path", "."));
    }

    // Elems contain references to CDB elements
    public static class Elem {
	/**
	 * These are kind codes for an element; GFLD and IFLD select module or instance fields in the
	 * native field query.
	 */
	static final int TYPE = 0;
	static final int GFLD = 1;
	static final int IFLD = 2;
	static final int INST = 3;
	static final int SYMB = 4;
	int kind;
	String name;
	int desc;

	/**
	 * A bare Elem is a SYMB with no name and descriptor 0.
	 */
	public Elem()
		{ this(null, SYMB, 0); }

	public Elem(String name, int kind, int desc)
		{ this.name = name; this.kind = kind; this.desc = desc; }
    }

    // Value's contain values passed to the C functions
    public static class Value {
	/**
	 * The tag tells which of ival, fval or sval holds the value; desc is filled in only for
	 * references.
	 */
	static final int ERRVAL = 0;
	static final int INTVAL = 1;
	static final int FLTVAL = 2;
	static final int LABVAL = 3;
	static final int NILVAL = 4;
	static final int REFVAL = 5;
	static final int SEQVAL = 6;
	static final int STRVAL = 7;
	int tag;
	int ival = 0;
	double fval = 0.0;
	String sval = null;
	int desc = 0;
	
	public Value()
		{ this(null); }
	
	/**
	 * The tag is chosen from the runtime type, checked in this order: null or undefined, Extern,
	 * CNode, String, Number, Boolean; any other type is reported as a runtime error and thrown.
	 */
	public Value(Object obj)
	{
	    if (obj == null || obj == Undefined.instance) {
		tag = NILVAL;
	    }
	    else if (obj instanceof Extern) {
		// Labels carry only the external name, and desc stays 0.
		tag = LABVAL;
		sval = ((Extern) obj).getName();
		desc = 0;
	    }
	    else if (obj instanceof CNode) {
		// References carry both the node name and its descriptor, so native code gets the
		// descriptor and toObject can find the node again by name.
		tag = REFVAL;
		sval = ((CNode) obj).getName();
		desc = ((CNode) obj).getDesc();
	    }
	    else if (obj instanceof String) {
		tag = STRVAL;
		sval = (String) obj;
	    }
	    else if (obj instanceof Number) {
		// longValue truncates toward zero, so comparing it with the double detects a fraction; NaN
		// gives 0 here, fails the comparison and becomes FLTVAL.
		long tmp = ((Number) obj).longValue();
		fval = ((Number) obj).doubleValue();
		// The low 32 bits, sign-extended. 3.0 gives INTVAL 3; 2.5 gives FLTVAL with ival 2;
		// 2147483648 (2^31) gives FLTVAL because abs >> 31 is 1.
		ival = (int) tmp;
		if (fval == tmp &&		// non-fractional?
			(Math.abs(tmp) >> 31) == 0)	// fits in int?
		{
		    // Only magnitudes below 2^31 qualify, so -2147483648 also becomes FLTVAL even though
		    // it fits in an int.
		    tag = INTVAL;
		}
		else {
		    tag = FLTVAL;
		}
	    }
	    else if (obj instanceof Boolean) {
		// Booleans become the integers 1 and 0, so toObject returns them as Integer, not Boolean.
		tag = INTVAL;
		ival = ((Boolean) obj).booleanValue() ? 1 : 0;
	    }
	    else {
		throw Context.reportRuntimeError("unknown type for" +
		    " property value: " + obj);
	    }
	}
	
	/**
	 * Reverses the constructor for values coming back from native code; labels and references are
	 * resolved by name in nameSpace and give null when the name is absent, while ERRVAL and SEQVAL
	 * give null.
	 */
	Object toObject(Hashtable nameSpace)	// convert to object
	{
	    Object obj = null;
	    switch (tag) {
	    case ERRVAL:				// error
		break;
	    case INTVAL:				// integer
		obj = new Integer(ival);
		break;
	    case FLTVAL:				// floating point number
		obj = new Double(fval);
		break;
	    case LABVAL:				// label
		obj = nameSpace.get(sval);
		break;
	    case NILVAL:				// nil
		obj = Undefined.instance;
		break;
	    case REFVAL:				// reference
		obj = nameSpace.get(sval);
		break;
	    case STRVAL:				// string
		obj = sval;
		break;
	    }
	    return (obj);
	}

	/**
	 * Gives the trace and test text: labels print with '@', references with '&', strings in
	 * quotes, and SEQVAL or unknown tags as '(???)'.
	 */
	public String toString()
	{
	    switch (tag) {
		case ERRVAL: 
		    return("(???)");
		case INTVAL:
		    return(String.valueOf(ival));
		case FLTVAL:
		    return(String.valueOf(fval));
		case LABVAL:
		    return("@" + sval);
		case NILVAL:
		    return("(nil)");
		case REFVAL:
		    return("&" + sval);
		case STRVAL:
		    return('"' + sval + '"');
		case SEQVAL:
		default:
	    }
	    return("(???)");
	}
    }

    // instance variables
    private int cdb;			// handle for underlying CDB object
    private String program;		// CDB filename
    /**
     * Maps element names to script objects, CNodes among them; CDBProp converts its results
     * through it, and createInstance and deleteInstance look names up in it.
     */
    Hashtable namespace;		// CDB reference hashtable

    /**
     * Bit mask of the trace levels that print; at 0, no trace output is written.
     */
    private static int mask = 0x00;

    public CDBFile(String program, Hashtable namespace)
	{ this(program, namespace, ENABLECHECKS | CHECKSRFATAL | ENABLEDIAGS); }

    /**
     * Creates the native database with the given option bits and loads the file; load throws on
     * failure, so construction fails instead of returning an object with nothing loaded.
     */
    public CDBFile(String program, Hashtable namespace, int options)
    {
	this.program = program;
	this.namespace = namespace;

	// Create the CDB
	cdb = NCDB_create(options);

	// Load the CDB file
	load(program);
    }

    // Check that the path of an element exists
    static public int status(String path)
	{ return (NCDB_status(path)); }

    // Get descriptor for the specified element
    public int elemDesc(String path)
    {
	// A path with fewer dots than the module level yields 0 without a native call; a path that
	// stops at the module passes a null instance name.
	String mod = getModuleName(path);
	String inst = getInstanceName(path);
	trace(Trace.ENTER, "cdb.elemDesc(" + path + ")");
	if (mod == null)
	    return (0);
	return (NCDB_getElemDesc(cdb, mod, inst));
    }

    // Get list of external elements (module, instance, etc.)
    public Elem[] externElements()
    {
	trace(Trace.ENTER, "cdb.externElements()");
	return (NCDB_externs(cdb));
    }

    // Get list of field elements of the specified module or instance
    public Elem[] fieldElements(String path)
    {
	String mod = getModuleName(path);
	trace(Trace.ENTER, "cdb.fieldElements(" + path + ")");
	if (mod == null)
	    return (new Elem[0]);
	// A path with no instance part lists module fields (GFLD); otherwise instance fields (IFLD)
	// are listed using the module name, not the instance name.
	if (getInstanceName(path) == null)
	    return moduleFieldElements(mod);
	return instanceFieldElements(mod);
    }

    // Create an instance
    public String createInstance(String path, String inst)
    {
	String mod;

	// Errors come back as message strings, not exceptions; only a bare module path is accepted,
	// e.g. 'a.b.c.d.mod' but not 'a.b.c.d.mod.x'.
	if (getInstanceName(path) != null)
	    return ("Can't create sub-instances of " + path);

	if ((mod = getModuleName(path)) == null)
	    return ("No module name contained in path: " + path);

	CNode obj = (CNode) namespace.get(mod);
	// A module counts as present only if the namespace holds it with a nonzero descriptor; values
	// in the table must be CNodes, or the cast fails.
	if (obj == null || obj.getDesc() == 0)
	    return ("Module name does not exist: " + mod);

	return (NCDB_new(cdb, inst, mod));
    }

    // Delete an instance
    public String deleteInstance(String path, String inst)
    {
	String mod;

	if (getInstanceName(path) != null)
	    return ("Can't delete sub-instances of " + path);

	if ((mod = getModuleName(path)) == null)
	    return ("No module name contained in path: " + path);

	CNode obj = (CNode) namespace.get(mod);
	if (obj == null || obj.getDesc() == 0)
	    return ("Module name does not exist: " + mod);

	// The instance is looked up by its bare name in the same table, and it must also have a
	// nonzero descriptor before the native removal.
	obj = (CNode) namespace.get(inst);
	if (obj == null || obj.getDesc() == 0)
	    return ("Instance does not exist: " + inst);

	return (NCDB_rem(cdb, inst));
    }

    // Get the value of an element
    public Object getValue(int prefix, int desc)
    {
	// A null native result is passed back as null; anything else is converted using the shared
	// namespace.
	Value val = NCDB_get(cdb, prefix, desc);
	trace(Trace.ENTER, prefix + "." + desc + " == " + val);
	return (val == null ? null : val.toObject(namespace));
    }

    // Set the value of an element
    public String setValue(int prefix, int desc, Object obj)
    {
	// Conversion can throw for an unsupported object type before any native call is made.
	Value val = new Value(obj);
	trace(Trace.ENTER, prefix + "." + desc + " = " + val.toString());
	String str = NCDB_set(cdb, prefix, desc, val);

	// A warning is reported to the script context and replaced by 'ok', so callers testing for
	// 'ok' treat it as success; any other string comes back unchanged.
	if (str.startsWith("Warning:")) {
	    Context.reportWarning(str);
	    str = "ok";
	}

	return str;
    }

    // Set the CDB diagnostic level
    public int setDiagLevel(int level)
    {
	trace(Trace.ENTER, "setDiagLevel(" + level + ")");
	return NCDB_setDiagLevel(cdb, level);
    }

    // Get an enumeration of the instances of a module
    public Enumeration instanceElements(String path)
    {
	Elem[] list = null;
	trace(Trace.ENTER, "cdb.instanceElements(" + path + ")");
	String mod = getModuleName(path);

	// Instances are listed only for a path with no instance part; otherwise list stays null and
	// the enumeration is empty.
	if (getInstanceName(path) == null)
	    list = NCDB_instances(cdb, mod);

	return (new ElemEnum(list));
    }

    // Get and set the value of a property
    public Value exec(String meth, int prefix, int thisDesc, Object args[])
    {
	// Every argument is converted first, so one unsupported argument fails the call before native
	// code runs.
	Value vargs[] = new Value[args.length];
	trace(Trace.ENTER, "exec(" + meth + ", " + prefix + ", " + thisDesc + ", ...)");

	for (int i = 0; i < args.length; i++)
	    vargs[i] = new Value(args[i]);

        return (NCDB_prop(cdb, meth, prefix, thisDesc, vargs));
    }

    // A Method to create a CDB Propety Getter and Setter
    public Function mkProp(String meth, int prefix, int thisDesc)
    {
	trace(Trace.ENTER, "CDBFile.mkProp(" + meth + ", " + prefix + ", " + thisDesc + ")");
	// The returned function keeps this object, the method name and both descriptors, and each
	// script call of it goes to exec.
	return new CDBProp(this, meth, prefix, thisDesc);
    }

    // A Method to destroy a CDB Property Getter and Setter
    public void rmProp(Function meth)
    {
	// The function must be one made by mkProp, or the cast fails; after destroy, its calls report
	// the object gone instead of reaching native code.
	trace(Trace.ENTER, "CDBFile.rmProp(" + meth + ")");
	((CDBProp) meth).destroy();
    }

    // Save the contents of the CDB to a file
    public String save(String fname)
    {
	trace(Trace.ENTER, "CDBFile.save(" + fname + ")");
        return (NCDB_save(cdb, fname));
    }

    // Generate a file from a mod.fld from the CDB
    public String gen(String modfld, String fname)
    {
	trace(Trace.ENTER, "CDBFile.gen(" + modfld + ", " + fname + ")");
        return (NCDB_gen(cdb, modfld, fname));
    }

    // Test code
    //
    public static void main(String[] args)   // test code
    {
	// Test driver: loads the file named by the first argument, prints element names, then calls
	// the method 'Visible' on the last module found and on each field of the last instance found.
	Hashtable namespace = new Hashtable();

        String prog = "config.board.cpu.prog";
	String inst = "";
	String mod = "";

	if (args.length <= 0) {
	    System.err.println("Usage: CDBFile cdb-file");
	    System.exit(-1);
	}

	Context.enter();

	System.out.println("loading " + args[0] + " ...");
        CDBFile cdb = new CDBFile(args[0], namespace);

	// list module names
	System.out.println("Modules:");
	Enumeration e1 = cdb.instanceElements(prog);
	while (e1.hasMoreElements()) {
	    Elem elm = (Elem) e1.nextElement();
	    System.out.println("    " + elm.name);
	    // Each pass overwrites mod, so the last listed name is kept for the method test.
	    mod = elm.name;
	}

	// list instance names
	System.out.println("Instances:");
	e1 = cdb.instanceElements(prog);
	while (e1.hasMoreElements()) {
	    Elem elm = (Elem) e1.nextElement();
	    Enumeration e2 = cdb.instanceElements(prog + "." + elm.name);
	    while (e2.hasMoreElements()) {
		Elem elm2 = (Elem) e2.nextElement();
		System.out.println("    " + elm.name + ":" + elm2.name);
		// inst keeps the last module and instance pair, e.g. 'mod.inst', and mod is set to that
		// pair's module.
		inst = elm.name + "." + elm2.name;
		mod = elm.name;
	    }
	}

	// Only the first slot is filled; the second stays null and is sent as NILVAL.
	Integer[] args2 = new Integer[2];
	args2[0] = new Integer(0);
	String method = "Visible";

    // test method invocation
    String modpath = prog + "." + mod;
    // The module's descriptor serves as both prefix and thisDesc.
    int prefix = cdb.elemDesc(modpath);
    Value rvalue = cdb.exec(method, prefix, prefix, args2);
    System.out.println("\n" + modpath + "." + method + "() = " + rvalue);

	// This is skipped when no instance was found, since inst is then still empty.
	if (inst.length() != 0) {
	    // list fields for the first instance
	    Elem elm[] = cdb.fieldElements(prog + "." + inst);
	    System.out.println("\n" + inst + " fields:");
	    for (int i = 0; i < elm.length; i++)
		System.out.println("    " + inst + "." + elm[i].name);

	    // use each field to invoke a CDB method
	    for (int i = 0; i < elm.length; i++) {
		// compute the prefix
	        int prefix2 = cdb.elemDesc(prog + "." + inst);

		// invoke the method using the field as the active object
		Value rvalue2 = cdb.exec(method, elm[i].desc, prefix2, args2);

		System.out.println("    " + inst + "." + elm[i].name + "." +
		    method + "() = " + rvalue2);
	    }
	}

	System.out.println("\nCDBFile test complete.");
    }

    // Private Methods
    //
    private String getModuleName(String path)
    {
	// indexOf returns -1 when no dot remains, so offset becomes 0, which marks a path with fewer
	// than four dots; 'a.b.c.d.mod.x' reaches offset 8 after four passes and gives 'mod'.
	int offset = 0;

	if (path == null)
	    return (null);

	for (int i = 0; i < DEPTH; i++) {
	    offset = path.indexOf('.', offset) + 1;
	    if (offset == 0)
	        return (null);
	}

	String mod = path.substring(offset);

	// Cutting at the next dot drops any instance part; a path with no further dot returns the
	// whole tail.
	int tmp = mod.indexOf('.');
	if (tmp != -1)
	    mod = mod.substring(0, tmp);

	trace(Trace.LEVEL1, "module name: " + mod);
	return (mod);
    }

    private String getInstanceName(String path)
    {
	int offset = 0;

	if (path == null)
	    return (null);

	// This needs one more dot than the module does, and the result keeps any further dots, so
	// 'a.b.c.d.mod.inst.x' gives 'inst.x'.
	for (int i = 0; i < DEPTH + 1; i++) {
	    offset = path.indexOf('.', offset) + 1;
	    if (offset == 0)
	        return (null);
	}

	String inst = path.substring(offset);
	trace(Trace.LEVEL1, "instance name: " + inst);
	return (inst);
    }

    private Elem[] moduleFieldElements(String path)
    {
	trace(Trace.ENTER, "cdb.moduleFieldElements(" + path + ")");
	// A null native result becomes an empty array, so callers can always iterate.
	Elem[] vec = NCDB_moduleFields(cdb, path, Elem.GFLD);
	if (vec == null)
	    vec = new Elem[0];
	return (vec);
    }

    private Elem[] instanceFieldElements(String path)
    {
	trace(Trace.ENTER, "cdb.instanceFieldElements(" + path + ")");
	Elem[] vec = NCDB_moduleFields(cdb, path, Elem.IFLD);
	if (vec == null)
	    vec = new Elem[0];
	return (vec);
    }

    private void load(String prog)
    {
        // A null result is treated as 'out of memory'; a result starting with 'Warning:' is
        // reported and loading counts as done; any text other than 'ok' is thrown as a runtime
        // error that names the file.
        String err = NCDB_load(cdb, prog);

        if (err == null) 
	    err = "out of memory";

	if (err.startsWith("Warning:")) {
	    Context.reportWarning(err + 
		" (occured during CDB load of '" + prog + "')");
	}
	else if (!err.equals("ok")) {
	    throw Context.reportRuntimeError("CDB load of '" + prog
		+ "' failed: " + err);
	}
    }

    private void trace(int level, String msg)
    {
	// A message prints when any bit of its level is also set in mask.
	if ((level & mask) != 0)
	    System.out.println("CDBFile:" + msg);
    }

    // Native Methods
    //
    static synchronized native void NCDB_exit();
    /**
     * All native methods are static and synchronized, so calls are serialized on the class lock
     * across all CDBFile objects.
     */
    static synchronized native void NCDB_initIDs(String path);
    static synchronized native int NCDB_create(int options);
    static synchronized native void NCDB_delete(int cdb);
    static synchronized native Elem[] NCDB_externs(int cdb);
    static synchronized native String NCDB_gen(int cdb, String modfld,
	String fname);
    static synchronized native Value NCDB_get(int cdb, int prefix, int desc);
    static synchronized native int NCDB_getElemDesc(int cdb, String mod,
	String inst);
    static synchronized native Elem[] NCDB_instances(int cdb, String mod);
    static synchronized native String NCDB_load(int cdb, String prog);
    static synchronized native Elem[] NCDB_moduleFields(int cdb, String mod,
	int kind);
    static synchronized native String NCDB_new(int cdb, String inst,
	String mod);
    static synchronized native Value NCDB_prop(int cdb, String meth, 
	int prefix, int thisDesc, Value args[]);
    static synchronized native String NCDB_rem(int cdb, String inst);
    static synchronized native String NCDB_save(int cdb, String fname);
    static synchronized native String NCDB_set(int cdb, int prefix, int desc,
	Value value);
    static synchronized native int NCDB_setDiagLevel(int cdb, int flags);
    static synchronized native int NCDB_status(String path);

    // Private class methods to dole out Enumerated CDB Elements
    //
    private class ElemEnum implements Enumeration {
	/**
	 * Walks the array once; a null array behaves as empty, and a call past the end throws
	 * NoSuchElementException.
	 */
	private int index = 0;
	private Elem[] array;

	ElemEnum(Elem[] array)
		{ this.array = array; }

	public boolean hasMoreElements()
		{ return this.index < (array == null ? 0 : array.length); }

	public Object nextElement()
		throws NoSuchElementException
	{
	    if (hasMoreElements())
		return this.array[this.index++];
	    throw new NoSuchElementException();
	}
    }

    // Private methods to clean-up
    //
    protected void finalize() throws Throwable {
        // Releases the native handle when the object is collected; the finally block still runs
        // the superclass finalizer if the native call throws.
        try { NCDB_delete(cdb); }
        finally { super.finalize(); }
    }

    // private method to class finalize
    //
    private static void classFinalize() throws Throwable {
	NCDB_exit();
    }
}
