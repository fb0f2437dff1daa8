package config;

import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.Scriptable;

/**
 *
 * Configuration object for a CPU
 */
public class Cpu extends CNode implements Namespace {

    /** Default constructor to define the prototype object. */
    public Cpu() {
        // The prototype is bound with a null container, making it a root of its own.
        this("<prototype_Cpu>", null);
    }

    /**
     * Constructor for creating JavaScript objects.
     *
     * @param name the object's name
     * @param container the object's container
     */
    public Cpu(String name, Object container) {
        // Because Cpu implements Namespace, bind() gives each Cpu a fresh name table that its
        // descendants share.
        bind(name, (CNode) container);
    }

    /**
     * Return class name of this object.
     *
     * @return class name of this object
     */
    public String getClassName()
    {
        return "Cpu";
    }

    /**
     * Return the class of children of this element
     *
     * @return name of this element's children class
     */
    public String getChildClassName()
    {
        // finishInit turns this into "program" and "programs" accessors on the prototype.
        return "Program";
    }

    /**
     * Initialize prototype for this object
     *
     * @param   scope   the global scope
     * @param   obj     the constructor for the object
     * @param   proto   the prototype for the object
     */
    public static void finishInit(Scriptable scope, FunctionObject obj,
        Scriptable proto)
    {
        CNode.finishInit(scope, obj, proto);
    }
}
