/*
 * Implements Rhino's Debugger with handlers that ignore compilation, breakpoint and exception
 * events; Shell installs an instance on its context's debuggable engine.
 */
package config;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.debug.DebuggableScript;
import org.mozilla.javascript.debug.Debugger;

class ShellDebugger
    implements Debugger
{
    public void handleCompilationDone(Context cx, DebuggableScript fnOrScript,
                                      StringBuffer source)
    {
    }

    public void handleBreakpointHit(Context cx) 
    {
    }
    
    public void handleExceptionThrown(Context cx, Object exception)
    {
    }
}
