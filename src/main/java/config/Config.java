package config;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.Scriptable;

/**
 * Root configuration object.
 *
 * This is for the top-level of the configuration tree.
 *
 */
public class Config extends CNode {

    /** Default constructor to define the prototype object. */
    public Config() {
        // The prototype object is bound as a root with a placeholder name.
        this("<prototype_Config>");
    }

    /**
     * Constructor for creating JavaScript objects.
     *
     * @param name the object's name
     */
    public Config(String name) {
        // Config always binds with no container, so it is a tree root and gets its own namespace.
        bind(name, null);
    }

    /**
     * Set warnings.
     *
     * @param value the new warnings setting
     * @return the previous warnings setting
     */
    public final boolean jsFunction_warn(boolean value)
    {
        // The current context's error reporter must be a ShellErrorReporter, or the cast fails.
        ShellErrorReporter log =
            (ShellErrorReporter) Context.getCurrentContext().getErrorReporter();
        boolean old = log.isReportingWarnings();
        log.setIsReportingWarnings(value);
        return old;
    }

    /**
     * Get free memory available.
     *
     * @return free memory available.
     */
    public long jsGet_freeMemory()
    {
        long free, oldFree;
        Runtime rt = Runtime.getRuntime();
        free = rt.freeMemory();
        // Finalization and collection repeat while free memory keeps growing. For example, 10 MB,
        // then 14 MB, then 14 MB stops with 14 MB.
        do {
            oldFree = free;
            rt.runFinalization();
            rt.gc();
            free = rt.freeMemory();
        } while (free > oldFree);
        return free;
    }

    /**
     * Check if error has been reported.
     *
     * @return true if an error has been reported.
     */
    public boolean jsGet_hasReportedError()
    {
        ShellErrorReporter er;
        er =(ShellErrorReporter) Context.getCurrentContext().getErrorReporter();
        return er.hasReportedError();
    }

    /**
     * Return current tracing mask for all CNode instances
     *
     * @return the current trace mask.
     */
    public int jsGet_trace()
    {
        return CNode.getTrace();
    }

    /**
     * Set tracing mask
     *
     * @param mask the new trace mask
     */
    public void jsSet_trace(int mask)
    {
        CNode.setTrace(mask);
    }

    /**
     * Return the current property constraint flags
     *
     * @return the current property constraint flags
     */
    public int jsGet_constraintFlags()
    {
        return constraintFlags;
    }

    /**
     * Set property constraint flags
     *
     * @param flags the new property constraint flags
     */
    public void jsSet_constraintFlags(int flags)
    {
        // The value is only stored here. It starts at -1 until a script sets it.
        constraintFlags = flags;
    }

    /**
     * Return class name of this object.
     *
     * @return class name of this object
     */
    public String getClassName()
    {
        return("Config");
    }

    /**
     * Return the class of children of this element
     *
     * @return name of this element's children class
     */
    public String getChildClassName()
    {
        // finishInit turns this into "board" and "boards" accessors on the prototype.
        return("Board");
    }

    /**
     * Initialize class to prototype for this object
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

    /**
     * Cache for constraint flags
     */
    private int constraintFlags = -1;
}
