package config;

import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.Scriptable;

/**
 * The prototype Board has no parent; a Board's children are of the "Cpu" class.
 */
public class Board extends CNode implements Namespace {

    // constructor
    public Board() {
	this("<prototype_Board>", null);
    }

    // constructor
    public Board(String name, Object parent) {
	// The parent must be a CNode or null, or the cast throws.
	bind(name, (CNode) parent);
    }

    public String getClassName() {
	return "Board";
    }

    /**
     * Names the class of the nodes that sit under a Board.
     */
    public String getChildClassName() {
	return "Cpu";
    }

    /**
     * Finish class initialization by delegating to CNode.
     * @param scope		global scope
     * @param ctor		constructor function
     * @param proto		Board.prototype
     */
    public static void finishInit(Scriptable scope, FunctionObject ctor,
	Scriptable proto)
    {
	CNode.finishInit(scope, ctor, proto);
    }
}
