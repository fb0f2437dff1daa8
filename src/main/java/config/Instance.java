/*
 * Instance node type built on CNode whose children are also Instance nodes, so instances can nest;
 * both constructors pass the name and container to CNode's bind.
 */
package config;

import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.Scriptable;

public class Instance extends CNode {

    /*
     * Constructors.
     */
    public Instance() {
	// The static counter gives each default-built instance its own name: the first is
	// "<Instance_0>", the next "<Instance_1>".
	this("<Instance_" + id++ + ">", null);
    }

    public Instance(String name, Object container) {
	super.bind(name, (CNode)container);
    }

    public String getClassName() {
	return ("Instance");
    }

    /**
     * Type of children contained in this object.
     */
    public String	getChildClassName() {
	return ("Instance");
    }

    public static void finishInit(Scriptable scope, FunctionObject ctor,
	Scriptable prototype) {

	CNode.finishInit(scope, ctor, prototype);
    }

    /*
     * instance id number
     */
    private static int id = 0;
}
