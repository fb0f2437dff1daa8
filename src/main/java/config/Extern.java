package config;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.PropertyException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Rhino host object whose language, type, label and name properties are PERMANENT and READONLY;
 * merge is the only code that changes one afterwards.
 */
public class Extern extends ScriptableObject {

    /*
     * <code>Extern</code> property attribute flags.
     */
    static final int
	PATTRS = ScriptableObject.PERMANENT
	       | ScriptableObject.READONLY;

    /*
     * Constructors.
     */
    public Extern() {
	// Defines no properties; jsConstructor is what sets them.
	super();
    }

    public Extern(Scriptable scope, String label, String target, String type) {
	// The "Extern" class prototype must already be registered in the top-level scope, so objects
	// built from Java get the same prototype as those built by scripts.
	setPrototype(ScriptableObject.getClassPrototype(
		ScriptableObject.getTopLevelScope(scope), "Extern"));

	// Building an Extern from Java does not run the JavaScript constructor, so it is called
	// directly to define the properties.
	jsConstructor(label, target, type);
    }

    /**
     * Returns a boolean value indicating whether the given extern matches
     * this one: the names must match, and the types must match when both
     * are defined.
     *
     * @param extern  the other extern
     * @return        a boolean indicating whether both externs match.
     */
    public boolean equals(Extern extern) {
	/* The Extern names must match. */
	boolean equal =
	    ((String)extern.get("name", extern)).equals(super.get("name", this));

	/* The Extern types must match if they both exist. */
	if (equal && extern.get("type", extern) != Context.getUndefinedValue()
		  && super.get("type", this) != Context.getUndefinedValue()) {
	    // An undefined type on either side matches any type, so only the names decide.
	    equal = ((String)extern.get("type", extern)).equals(super.get("type", this));
	}

	return (equal);
    }

    /*
     * @return the name of this class.
     */
    public String getClassName() {
	return ("Extern");
    }

    /**
     * Gets the default JavaScript value (name) of an object of this class as a
     * <code>String</code>.
     *
     * @param typeHint hint for the default value's type.
     *
     * @return  <code>Object</code> containing a string representation of the
     *          object.
     */
    public final Object getDefaultValue(Class typeHint) {
	// The type hint is ignored; the result is always a string, e.g. "[object Extern:_foo]".
	return("[object " + getClassName() + ":" + getName() + "]");
    }

    /*
     * @return the name of this Extern.
     */
    public String getName() {
	return ((String)super.get("name", this));
    }

    /*
     * JavaScript <code>Extern</code> constructor.
     */
    public void jsConstructor(String label, String target, String type) {
	// Rhino turns a missing string argument into "undefined", so both that and null fall back to
	// "C".
	if (target == null || target.equals("undefined")) {
	    target = "C";
	}

	/* create read-only property for the extern target language ... */
	defineProperty("language", target, PATTRS);

	/* create read-only property for the extern type ... */
	if (type == null || type.equals("undefined")) {
	    // The real undefined value is stored, not the string, because equals and merge test for it
	    // to mean "no type".
	    defineProperty("type", Context.getUndefinedValue(), PATTRS);
	}
	else {
	    defineProperty("type", type, PATTRS);
	}

	/* create read-only property for the label as given ... */
	defineProperty("label", label, PATTRS);

	/* create read-only property for the extern name ("_" prefixed for C) */
	if (target.equals("C")) {
	    // Only C names get the prefix: label "foo" gives name "_foo" for C but "foo" for "asm".
	    // The two never clash, because lookup and equals use the name.
	    label = "_" + label;
	}
	defineProperty("name", label, PATTRS);
    }

    /*
     * <code>merge</code> copies the <code>type</code> attribute of the
     * argument extern into <b>this</b> extern if this extern has no
     * type declaration, leaving the property permanent and read-only.
     */
    public void merge(Extern extern) {
	// A type that is already set is never replaced; merge only fills a missing one.
	if (super.get("type", this) == Context.getUndefinedValue()) {
	    try {
		// READONLY is dropped first because put would otherwise leave the value unchanged; PATTRS
		// is restored right after.
		super.setAttributes("type", this, ScriptableObject.PERMANENT);
		super.put("type", this, extern.get("type", extern));
		super.setAttributes("type", this, PATTRS);
	    }
	    catch (PropertyException e) {}
	}
    }
}
