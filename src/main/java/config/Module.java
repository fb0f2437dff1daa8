/*
 * Module node type built on CNode whose children are Instance nodes; both constructors pass the
 * name and container to CNode's bind, and the no-argument one uses a fixed prototype name with no
 * container.
 */
package config;

import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.Scriptable;

public class Module extends CNode {

    /*
     * Constructors.
     */
    public Module() {
	this("<prototype_Module>", null);
    }

    public Module(String name, Object container) {
	super.bind(name, (CNode)container);
    }

    public String getClassName() {
	return ("Module");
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
}
