package config;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NotAFunctionException;
import org.mozilla.javascript.PropertyException;
import org.mozilla.javascript.Scriptable;

public class Program extends CNode implements Namespace {

    /*
     * Constructors.
     */
    public Program() {
	this("<prototype_Program>", null);
    }

    public Program(String name, Object container) {
	trace(Trace.ENTER, "Program(" + name + ", " + container + ")");

	/* inherit constraint flags from the container hierarchy, if they exist ... */
	if (container != null) {
	    /* go to the root container ... */
	    CNode root = (CNode)container, next;
	    // Walks up to the top container, which is cast to Config, so any non-null container chain
	    // must end at a Config. With no container the flags stay at -1.
	    while ((next = (CNode)root.getContainer()) != null) {
		root = next;
	    }

	    /* get the constraint flags from the root container ... */
	    constraintFlags = ((Config)root).jsGet_constraintFlags();
	}

	/* initialize this program configuration node ... */
	super.bind(name, (CNode)container);
    }

    public String getClassName() {
	return ("Program");
    }

    /**
     * Type of children contained in this object.
     */
    public String	getChildClassName() {
	return ("Module");
    }

    public static void finishInit(Scriptable scope, FunctionObject ctor,
	Scriptable prototype) {

	CNode.finishInit(scope, ctor, prototype);
    }

    /*
     * <code>jsFunction_decl</code> declares an <code>Extern</code> with
     * the input name in this namespace and returns it.
     * <p>
     * label       extern label.
     * target      target language of the extern (defaults to "C").
     * type	   extern type.
     */
    public final Object jsFunction_decl(String label, String target,
	    String type) throws JavaScriptException {

	// Returns the extern stored under this name, a newly stored one, or an unstored one if a
	// non-extern already holds the name.
	trace(Trace.LEVEL1, "jsFunction_decl(" + label + ", " + target + ")");

	/* Create one ... */
	Extern extern = new Extern(this, label, target, type);

	/* Lookup in namespace... */
	Object localSymbol;
	// The key is the derived name, so a C label "foo" is stored as "_foo".
	if ((localSymbol = namespace.get(extern.getName())) == null) {
	    /* Define extern symbol. */
	    namespace.put(extern.getName(), extern);

	    /* return the newly created local symbol ... */
	    localSymbol = extern;
	}
	/* if this namespace already uses the extern symbol name, and it
	 * is not another extern symbol, then leave the namespace as is ...
	 */
	else if (!(localSymbol instanceof Extern)) {
	    /* return the new, unregistered extern */
	    localSymbol = extern;
	}
	else {
	    // Matching names with different defined types count as a redefinition. Otherwise the
	    // stored extern keeps its identity and may only gain a type.
	    if (!((Extern)localSymbol).equals(extern)) {
		/* error cannot redefine extern ... */
		Context.reportError("Attempt to redefine the extern '" +
		    label + "'");
	    }
	    else {
		/* Now, just make sure all extern attributes match. */
		((Extern)localSymbol).merge(extern);
	    }
	}

	return (localSymbol);
    }

    /*
     * <code>jsFunction_decls</code> returns a JavaScript array of the
     * <code>Extern</code> declarations in this Program node's namespace.
     */
    public final Object jsFunction_decls() throws JavaScriptException {
	trace(Trace.LEVEL1, "jsFunction_decls()");

	/* traverse this Program node's namespace to build a vector
	 * of all <code>Extern</code> objects ...
	 */
	Vector vector = new Vector(16);
	// The order comes from the Hashtable, not from declaration order.
	Enumeration elements = namespace.elements();
	while (elements.hasMoreElements()) {
	    Object obj = elements.nextElement();
	    if (obj instanceof Extern) {
		vector.addElement(obj);
	    }
	}

	/* create a JavaScript <code>Array</code> from an array ... */
	NativeArray syms = null;
	Object argv[] = new Object[vector.size()];
	vector.copyInto(argv);
	try {
	    // The Array is created in the parent scope so the standard Array constructor is found;
	    // Rhino's checked exceptions become runtime errors.
	    syms = (NativeArray)Context.getCurrentContext().newObject(
		getParentScope(), "Array", argv);
	}
	catch (PropertyException pe) {
	    throw Context.reportRuntimeError(pe.getMessage());
	}
	catch (NotAFunctionException nafe) {
	    throw Context.reportRuntimeError(nafe.getMessage());
	}

	return (syms);
    }

    /*
     * <code>jsFunction_extern</code> is another name for the
     * <code>decl</code> method.
     */
    public final Object jsFunction_extern(String label, String target,
	    String type) throws JavaScriptException {

	return (jsFunction_decl(label, target, type));
    }

    /*
     * <code>jsFunction_externs</code> is another name for the
     * <code>decls</code> method.
     */
    public final Object jsFunction_externs() throws JavaScriptException {
	return (jsFunction_decls());
    }

    /*
     * <code>gen</code> generates the configuration output from the
     * in-memory CDB database.
     */
    public final Boolean jsFunction_gen(String cdbName) {
	String status = "no CDB database exists to save configuration";

	String names[] = new String[2];
	// names[0] is the CDB file name and names[1] the cfg output name (see mkNames).
	mkNames(cdbName, names);

	trace(Trace.LEVEL1, "jsFunction_gen(" + cdbName + "): " + names[0]);

	/* Generate from the in-memory CDB database ... */
	if (cdb != null) {
	    // Only the exact string "ok" means success; any other string is passed on as the error
	    // message.
	    status = cdb.gen(names[0], names[1]);

	    /* operation was successful ... */
	    if (status.equals("ok")) {
		return (Boolean.TRUE);
	    }
	}

	/* throw an error exception */
	Context.reportError(status);
	return (Boolean.FALSE);
    }

    /*
     * <code>load</code> loads the configuration from the file with
     * the specified name into this Program's namespace.
     */
    public final void jsFunction_load(String cdbName) throws JavaScriptException {

	trace(Trace.LEVEL1, "jsFunction_load(" + cdbName + ")");

	/* Find the configuration database file. */
	if ((cdbName = findCDBFile(cdbName)) == null) {
	    // findCDBFile has already reported the failure.
	    return;
	}

	/*
	 * Load the contents of the CDB file into this Program's namespace:
	 *
	 * (1) initialize a new namespace if one is already defined
	 * (2) open a new CDB file
	 * (3) define all the program's extern symbols
	 * (4) define the instance hierarchy
	 * (5) define all relevant properties
	 */
	if (cdb != null) {
	    /* remove previous configuration data ... */
	    namespace = new Hashtable(64);
	}

	// The namespace is replaced only on reload, so a first load adds to externs already declared
	// by the script. The order matters: instances must exist before loadProps walks them.
	cdb = new CDBFile(cdbName, namespace, constraintFlags);

	/* save CDB file name... */
	this.cdbName = cdbName;

	/* define the program's extern symbols ... */
	loadExterns(cdb);

	/* define the instance hierarchy ... */
	loadInsts(this, cdb);

	/* define all relevant properties ... */
	loadProps(this, cdb);
    }

    /*
     * <code>save</code> saves the in-memory configuration database
     * to the CDB file derived from the given name.
     */
    public final Boolean jsFunction_save(String cdbName) {
	String status = "no CDB database exists to save configuration";

	String names[] = new String[2];
	mkNames(cdbName, names);

	trace(Trace.LEVEL1, "jsFunction_save(" + cdbName + "): " + names[0]);

	/* Just serialize the in-memory CDB database into a new CDB file ... */
	if (cdb != null) {
	    status = cdb.save(names[0]);

	    /* operation was successful ... */
	    if (status.equals("ok")) {
		return (Boolean.TRUE);
	    }
	}

	/* throw an error exception */
	Context.reportError(status);
	return (Boolean.FALSE);
    }

    /*
     * <code>setDiagLevel</code> sets configuration database package
     * diagnostic message level.
     */
    public final int jsFunction_setDiagLevel(int level) {
	trace(Trace.LEVEL1, "jsFunction_setDiagLevel(" + level + ")");

	// Returns 0 when nothing has been loaded.
	return ((cdb == null) ? 0 : cdb.setDiagLevel(level));
    }

    /*
     * <code>status</code> returns the status of the named CDB file.
     */
    public final int jsFunction_status(String cdbName) {
	/* Clean up input file name argument ... */
	if (cdbName == null || cdbName.equals("undefined")) {
	    // An absent name reaches CDBFile.status as the empty string.
	    cdbName = "";
	}

	/* use static CDBFile utility ... */
	return (CDBFile.status(cdbName));	
    }

    /*
     * CDB file constraint flags property <code>getter</code> and
     * <code>setter</code>.
     */
    public final int jsGet_constraintFlags() {
	trace(Trace.LEVEL1, "jsGet_constraintFlags()");

	return (constraintFlags);
    }
    public final void jsSet_constraintFlags(int flags) {
	trace(Trace.LEVEL1, "jsSet_constraintFlags(" + flags + ")");

	constraintFlags = flags;
    }

    /*
     * <code>findCDBFile</code> checks for a matching <code>name</code>
     * configuration database file, or one with a .cdb<i>?????</i> extension,
     * and returns the file name if it is found.
     */
    private String findCDBFile(String name) {
	// Tried in order: the name itself, then name + ".cdb" plus each suffix; the first readable
	// file wins.
	String	extens[] = {"", "54", "55", "62", "64", "67"};

	/* Just a check ... */
	if (name.length() > 0 && !name.equals("undefined")) {
	    /* check if the given name itself exists ... */
	    File file = new File(name);
	    if (file.isFile() && file.canRead()) {
		/* found a match ... return it!!! */
		return (name);
	    }

	    /* check if the given name is a pattern to generate a name ... */
	    for (int i = 0; i < extens.length; i++) {
		/* create system specific file name ... */
		String fullname = name + ".cdb" + extens[i];

		/* check whether it is a readable file ... */
		file = new File(fullname);
		if (file.isFile() && file.canRead()) {
		    /* return pattern-generated one ... */
		    return(fullname);
		}
	    }

	    /* nothing found: report it ... */
	    Context.reportError("can't open " + name);
	}
	else {
	    // An empty name or "undefined" raises a runtime error instead of returning null.
	    throw Context.reportRuntimeError(
		"Illegal CDB file name: '" + name + "'");
	}

	return (null);
    }

    /*
     * <code>loadExterns</code> loads the <code>cdb</code> extern elements.
     */
    private void loadExterns(CDBFile cdb) throws JavaScriptException {
	trace(Trace.LEVEL4, "loadExterns(" + cdb + ")");

	CDBFile.Elem[] externs = cdb.externElements();
	for (int i = 0; i < externs.length; i++) {
	    /* define the extern as an "asm" one with an empty type ... */
	    trace(Trace.LEVEL2, "loading extern " + externs[i].name + " ...");
	    // "asm" keeps the name free of the "_" prefix. The empty type counts as defined, so a
	    // later decl of the same name with another type is a redefinition.
	    jsFunction_decl(externs[i].name, "asm", "");
	}
    }

    /*
     * <code>loadInsts</code> loads the <code>cdb</code> instance hierarchy
     * below <code>parent</code>, starting at all elements matching the
     * parent's path.
     */
    private static void loadInsts(CNode parent, CDBFile cdb) {
	// Depth first: each new child looks up its own instances by its own path.
	strace(Trace.LEVEL4, "loadInsts(" + parent.getPath() + ", " + cdb + ")");

	/* find all instances matching the parent's path ... */
	Enumeration elements = cdb.instanceElements(parent.getPath());

	while (elements.hasMoreElements()) {
	    CDBFile.Elem instance = (CDBFile.Elem)elements.nextElement();

	    /* create instance node relative to the parent one ... */
	    strace(Trace.LEVEL2, "loading instance " + instance.name + " ...");
	    loadInsts((CNode)parent.newChild(instance.name), cdb);
	}

	strace(Trace.LEVEL4, "loadInsts(" + parent + ", " + cdb + ") done.");
    }

    /*
     * <code>loadProps</code> loads the <code>cdb</code> properties
     * of <code>parent</code> and, recursively, of its instances.
     */
    private static void loadProps(CNode parent, CDBFile cdb) {
	strace(Trace.LEVEL4, "loadProps()");

	/* Fetch properties for the given instance ... */
	parent.initProps(cdb);

	/* recurse into all child instances ... */
	Enumeration elements = parent.instances.elements();

	// Runs after loadInsts, so every instance read from the file already exists here.
	while (elements.hasMoreElements()) {
	    loadProps((CNode)elements.nextElement(), cdb);
	}
    }

    /*
     * <code>mkNames</code> creates two names: a CDB file name
     * and an output <i>cfg</i> file name.
     */
    private void mkNames(String cdbName, String[] names) {
	trace(Trace.LEVEL1, "mkNames('" + cdbName + "') ");

	boolean extfound = false;

	/* if the name is missing or "undefined", then take this
	 * program node's name instead.
	 */
	if (cdbName == null || cdbName.equals("undefined")) {
	    // Example: "dir/foo.cdb" gives names[0]="dir/foo.cdb" and names[1]="foocfg". If the name
	    // is "foo" and the loaded file was "x.cdb62", it gives "foo.cdb62" and "foocfg".
	    cdbName = getName();
	}

	/* get the simple name ... */
	int suffix;
	if ((suffix = cdbName.lastIndexOf('/')) <= 0 &&
	     (suffix = cdbName.lastIndexOf('\\')) <= 0) {
	    names[1] = cdbName;
	}
	else {
	    names[1] = cdbName.substring(suffix + 1);
	}

	/* strip off any period suffix (i.e. any extension) ... */
	if ((suffix = names[1].lastIndexOf('.')) > 0) {
	    /* stripping apparent file extension ... */
	    extfound = true;
	    // The dot goes too, and "cfg" is added with no separator: "foo.cdb" becomes "foocfg".
	    names[1] = names[1].substring(0, suffix);
	}

	/* add "cfg" suffix to output file name ... */
	names[1] += "cfg";

	/* if no extension was found, then assign the default extension ... */
	if (!extfound) {
	    /* if a CDB file is currently defined, then use the same suffix ... */
	    if (this.cdbName != null && this.cdbName.lastIndexOf('.') >= 0) {
		/* use the previous file name's extension ... */
		cdbName += this.cdbName.substring(this.cdbName.lastIndexOf('.'));
	    }
	    else {
		/* append ".cdb" to the name */
		 cdbName += ".cdb";
	    }
	}

	names[0] = cdbName;

	trace(Trace.LEVEL1, "mkNames(): '" + names[0] + "', '" + names[1] + "'");
    }

    /*
     * CDB file constraint flags and the name of the loaded CDB file.
     */
    private int			constraintFlags = -1;
    /**
     * Stays null until a load succeeds; mkNames reuses its extension.
     */
    private String		cdbName;
}
