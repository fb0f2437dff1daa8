package config;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.text.Format;
import java.text.MessageFormat;
import java.util.Vector;

import org.mozilla.javascript.ClassDefinitionException;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.PropertyException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrappedException;
import org.mozilla.javascript.debug.DebugFrame;
import org.mozilla.javascript.debug.DebuggableEngine;
import org.mozilla.javascript.tools.ToolErrorReporter;
import org.mozilla.javascript.tools.shell.Environment;

//
// Shell
//
//  The interface that the Java application must use in order to
//  invoke the Rhino JavaScript interpreter.
//
//  The Rhino interpreter must be set up before any one of the methods
//  in this class can be called safely.  The interpreter is set up
//  automatically when the Shell object is created.  The Rhino
//  context can be released by calling the exit() method.

//  Note: Java sees Scriptable as the Rhino base class, so most
//  Rhino object definitions MUST extend ScriptableObject
//
public class Shell extends ScriptableObject {

    //  exit codes returned by exec(), processFile() and processLine()
    public static final int EXITCODE_OK              = 0;
    public static final int EXITCODE_FAIL            = 1;
    public static final int EXITCODE_USAGE_ERROR     = 2;
    public static final int EXITCODE_FILE_NOT_FOUND  = 3;
    public static final int EXITCODE_IO_ERROR        = 4;
    public static final int EXITCODE_INCOMPLETE      = 5;
    public static final int EXITCODE_FATAL           = 6;
    public static final int EXITCODE_INTERN_ERROR    = 7;
    
    //  
    //  Values for the <where> argument of getOutput
    //
    public static final int STDOUT = 1;
    public static final int STDERR = 2;
    
    /**
     *
     * Usage string for valid command line arguments.
     */
    private static final String usageString =
	    "Didn''t understand \"{0}\". \n" +
	    "    Valid arguments are:\n" +
	    "        -w                    // turn-on warning reporting\n" +
	    "        -v                    // verbose (display value of expressions)\n" +
	    "        -i                    // interactive (capture output for getOutput)\n" +
	    "        -f script-filename    // execute script contained in file\n" +
	    "        -e script-source      // execute the statements in the string\n";

    /**
     * Static, so the most recently constructed Shell is the scope that getGlobal(), evalRdr() and
     * evalStr() use, whichever instance calls them.
     */
    private static Scriptable xdcGlobal = null;       //  available to all
 
    private ShellOutputStream stderr;
    private ShellOutputStream stdout;

    private ShellErrorReporter errorReporter;
    
    private Context cx;                 //  the javascript thread's context

    /**
     * Start line given to each processLine() call; it advances by one per complete unit, however
     * many lines that unit spans.
     */
    private int  lineno = 1;            //  used when interactive
    private Object value;
    /**
     * Once set, every later processFile() and processLine() returns EXITCODE_FATAL without
     * evaluating anything.
     */
    private boolean fatalError = false;
    
    private boolean verbose = false;
    /**
     * Files named with -f; exec() runs them in order before the script.
     */
    private Vector fileList = new Vector(5);

    //
    //  Shell::Shell()
    //
    //  Constructor which starts the Rhino JavaScript interpreter,
    //  installs the error reporter and debugger, and defines the
    //  standard objects and the shell's top-level functions.
    //
    //  This is a constructor that does NOT require exec-command-line
    //  arguments
    //
    Shell()
    {
        // The context is bound to the calling thread, so exit() must run on that thread, and only
        // that thread sees it through the static helpers.
        cx = Context.enter();  // store thread specific JavaScript context

        //  configure err/out that will flush to log

        stdout = new ShellOutputStream(System.out);
        stderr = new ShellOutputStream(System.err);
        // Errors go through the stderr wrapper, so getOutput(STDERR) captures them and they are
        // also echoed to System.err.
        errorReporter = new ShellErrorReporter(false, stderr);

        //  set error reporter
        cx.setErrorReporter(errorReporter);
        
        // getStackTrace() reads its frames from this engine.
        cx.getDebuggableEngine().setDebugger(new ShellDebugger());
        
        //  Load standard top-level functions...
        cx.initStandardObjects(this, false);

        //  add local functions
        String functions[] = {"print", "load", "defineClass", "quit"};
        try {
            // Each name must match a public static method of Shell with the (Context, Scriptable,
            // Object[], Function) signature or with plain parameters, as quit(int). DONTENUM
            // keeps them out of for-in loops over the global object.
            defineFunctionProperties(functions, Shell.class, ScriptableObject.DONTENUM);
        }
        catch (PropertyException e) {
            // Rethrown unchecked so the constructor declares no checked exception.
            throw new Error(e.getMessage());
        }

        cx.setTargetPackage("");
        
        Environment.defineClass(this);
        defineProperty("environment", new Environment(this), ScriptableObject.DONTENUM);

        // Turns output capture on; main() switches it off again.
        setInteractive(true);
            
        //  store a reference to the obj => duplicate reference for 
        //  faster access
        
        if (xdcGlobal != null) {
            System.out.println("Warning: xdcGlobal being re-defined.");
        }
        // Replaces any earlier Shell after the warning above.
        xdcGlobal = this;
    }

    /*
     *  usage:
     *      Shell("-f <js script>")
     */
    Shell(String[] rhinoOptions)
    {
        this();
        // The status from exec() is discarded; callers see failures only in the stderr output.
        exec(rhinoOptions);
    }
        
    //  ======== exit ========
    //  Release Rhino Context 
    //
    public void exit()
    {
        Context.exit();
    }

    /**
     * Get the current <tt>Context</tt>.
     */
    public static Context getContext()
    {
        return Context.getCurrentContext();
    }

    /**
     * Get the top-level scope.
     */
    public static Scriptable getGlobal()
    {
        return xdcGlobal;
    }

    /**
     * Report an error message through the current context
     * @param message the error message to report
     */
    public static void error(String message)
    {
        Context.reportError(message);
    }

    /**
     * Evaluate a Reader in global scope.
     * @param in Reader to be evaluated
     * @param filename the name to report in uncaught exceptions
     */
    public static void evalRdr(FileReader in, String filename)
            throws IOException, JavaScriptException
    {
        Scriptable global = getGlobal();
        
        int lineno = 1;
        getContext().evaluateReader(global, in, filename, lineno, null);
    }

    /**
     * Evaluate a String in global scope.
     * @param cmd String to be evaluated
     * @param source the name of the source file cmd came from
     */
    public static void evalStr(String cmd, String source)
        throws JavaScriptException
    {
        Scriptable global = getGlobal();
        int lineno = 1;
        getContext().evaluateString(global, cmd, source, lineno, null);
    }

    /**
     * Get output/error so far.
     */
    public String getOutput(int where, int maxLen)
    {
        // Any value other than STDERR selects stdout. The returned text is removed from the
        // buffer.
        return (where == STDERR ? stderr : stdout).getOutput(maxLen);
    }
    
    public String getOutput(int where)
    {
        return (where == STDERR ? stderr : stdout).getOutput();
    }
    
    /**
     * Gives path relative to base when the canonical base is a string prefix of the canonical
     * path, else the canonical path; backslashes become '/'. Example: base "/w" and path
     * "/w/src/a.js" give "./src/a.js". If canonicalizing fails, path is returned unchanged.
     */
    public static String getRelativePath(String path, String base)
    {
        String cpath, cbase;
        
        try {
            cbase = new File(base).getCanonicalPath();
            cpath = new File(path).getCanonicalPath();
        }
        catch (IOException e) {
            return path;        // if we can't canonicalize then ...
        }
        
        if (cpath.indexOf(cbase) == 0) {    //  base is the first part of path
            path = "." + cpath.substring(cbase.length()).replace('\\', '/');
        }
        else {
            path = cpath.replace('\\', '/');
        }
        
        return path;
    }
    
    /**
     * Get the source file names and lines for the current execution stack
     * position.  If there is a abnormal JavaScript exception, this method
     * will return the position the JavaScript source was at when the
     * exception was thrown.
     */
    public static String getStackTrace(String lead)
    {
        String stack = "";
        
        DebuggableEngine dengine = Shell.getContext().getDebuggableEngine();
        int frameCount;
        
        if ((frameCount = dengine.getFrameCount()) > 0) {

            DebugFrame frame;
            String filename;
            
            for (int i = 0; i < frameCount; i++) {
                frame = dengine.getFrame(i);

                filename = Shell.getRelativePath(frame.getSourceName(), ".");                    
                stack += lead + "\"" + filename + "\", line "
                    + frame.getLineNumber() + "\n";
            }
        }
        return stack;
    }

    /**
     * Evaluate the contents of the given file in the top-level scope.
     *
     */
    public int processFile(String filename) {

        //  skip if fatal
        if (fatalError) {
            return EXITCODE_FATAL;
        }

        Reader in = null;
        
        try {
            in = new PushbackReader(new FileReader(filename));
            int ch = in.read();
            //  Support the executable script #! syntax:  If
            //  the first line begins with a '#', treat the whole
            //  line as a comment.
            if (ch == '#') {
                // Stops at either line terminator; at end of file ch is -1.
                while (((ch = in.read()) != -1) && (ch != '\n') && (ch != '\r')) 
                {
                    // skip the line
                }
                if (ch != -1) {
                    ((PushbackReader) in).unread(ch);
                }
            } 
            else {
                // The first character was already consumed, so the file is reopened to evaluate it
                // from the start.
                in.close();
                in = new FileReader(filename);
            }
        }
        catch (FileNotFoundException e) {
            Context.reportError(ToolErrorReporter.getMessage(
                    "msg.couldnt.open", filename));
        	
            return EXITCODE_FILE_NOT_FOUND;
        }
        catch (IOException e) {
            stderr.print(e.toString());
            
            return EXITCODE_IO_ERROR;
        }

        // null only when evaluateReader() caught an unexpected exception, which makes the shell
        // fatal.
        value = evaluateReader(cx, this, in, filename, 1);
        if (value == null) {
            fatalError = true;
            return EXITCODE_FATAL;
        }
        else {
            //  Force GC to prevent excess memory usage
            System.gc();
            // The error flag is cleared only in processLine(), so an error reported earlier also
            // makes this return EXITCODE_FAIL.
            return (errorReporter.getErrorFlag() ? EXITCODE_FAIL : EXITCODE_OK);
        }
    }

    /**
     * Process a single line of source text.
     *
     * If the command is an expression, then <code>evaluate</code>
     * prints the result (depending on value of member
     * <code>verbose</code>).
     */
    public int processLine(String source)
    {
        //  skip if fatal
        if (fatalError) {
            return EXITCODE_FATAL;
        }

        // Captured output is cleared on every call, so getOutput() afterwards holds only this
        // line's output; an incomplete line discards it too.
        stderr.reset();
        stdout.reset();
        errorReporter.clearErrorFlag();
        
        // The caller is expected to append more text and call again; lineno does not advance.
        if (!cx.stringIsCompilableUnit(source)) {
            return EXITCODE_INCOMPLETE;
        }
        
        cx.setOptimizationLevel(-1);    //  disable bytecode compilation
        cx.setErrorReporter(errorReporter);

        StringReader srdr = new StringReader(source);

        // "<stdin>" is the source name shown in error messages and stack traces.
        value = evaluateReader(cx, this, srdr, "<stdin>", lineno++);
        // Undefined results, such as those of statements, are not printed.
        if (verbose && value != null
                && value != Context.getUndefinedValue()) {
            stdout.print(Context.toString(value) + "\n");
        }

        System.out.flush();
        System.err.flush();

        //  Force GC to prevent excess memory usage
        System.gc();
        
        // Checked after flushing so output of the failing line is still written.
        if (value == null) {
            fatalError = true;
            
            return EXITCODE_FATAL;
        }
        
        return (errorReporter.getErrorFlag() ? EXITCODE_FAIL : EXITCODE_OK);
    }

    /**
     * Set JavaScript execution mode
     *
     * If mode is true then output is captured and can be extracted
     * using getOutput(). If mode is false, output is not captured.
     * In both modes bytecode compilation is disabled.
     */
    public void setInteractive(boolean interactive)
    {
        if (!interactive) {
            cx.setOptimizationLevel(-1);    //  disable bytecode compilation

            // Capacity 0 drops the buffer, so getOutput() returns "" and only the echo to the real
            // stream remains.
            stdout.setCapacity(0);
            stderr.setCapacity(0);
        }
        else {
            cx.setOptimizationLevel(-1);
        
            // -1 creates a buffer if none exists.
            stdout.setCapacity(-1);
            stderr.setCapacity(-1);
        }
    }

    //
    //  Shell::finalize() 
    //
    //  Perform any cleanup associated with destruction of the Shell
    //  object.
    //
    protected void finalize() throws Throwable
    {
        try {
            //  close context resources
            Context.exit();
        }
        finally {
            super.finalize();
        }
    }

    private int exec(String[] args)
    {
        String[] scriptArgs;
        
        // null means a usage error or a fatal -e evaluation.
        if ((scriptArgs = processOptions(args)) == null) {
            return EXITCODE_USAGE_ERROR;
        }

        //  arg[0] is set to the executed script (if there is one)
        Object[] array = scriptArgs;
        if (scriptArgs.length > 0) {
            int length = scriptArgs.length-1;
            array = new Object[length];
            System.arraycopy(scriptArgs, 1, array, 0, length);
        }
        
        defineProperty("arguments", cx.newArray(this, array), ScriptableObject.DONTENUM);
        
        for (int i = 0; i < fileList.size(); i++) {
            // Statuses of -f files are ignored; only the script's status is returned. A fatal file
            // makes later files and the script return EXITCODE_FATAL.
            processFile((String)fileList.get(i));
        }
        
        if (scriptArgs.length > 0) {    //  exec script
            return processFile(scriptArgs[0]);
        }

        //  no script exec'd 
        return EXITCODE_OK;
    }

    /**
     * Returns the script's value, undefined after a reported JavaScript error, or null after any
     * other exception; a ShellExitException from quit() is thrown on. The reader is closed in
     * every case.
     */
    private static Object evaluateReader(Context cx, Scriptable scope,
                                   Reader in, String sourceName, int lineno)
    {
        Object result = Context.getUndefinedValue();
        
        try {
            result = cx.evaluateReader(scope, in, sourceName, lineno, null);
            if (result == null)
                result = Context.getUndefinedValue();
        }
        
        catch (EcmaError ee) {
            String msg = ToolErrorReporter.getMessage("msg.uncaughtJSException", 
                ee.toString());
            if (ee.getSourceName() != null){
                Context.reportError(msg, ee.getSourceName(), ee.getLineNumber(),
                        ee.getLineSource(), ee.getColumnNumber());
            } 
            else {
                Context.reportError(msg);
            }
        }
        
        catch (EvaluatorException ee) {
            // Other EvaluatorExceptions are not reported here; ShellErrorReporter.runtimeError()
            // reports before creating one.
            if (ee instanceof WrappedException) {
                Context.reportError(
                        ((WrappedException)ee).getWrappedException().toString());
            }
        }
        
        catch (JavaScriptException jse) {
            Object value = jse.getValue();
            // quit() ends every script being run; main() turns it into the exit status.
            if (value instanceof ShellExitException) {
                throw (ShellExitException) value;
            }
            if (value instanceof EcmaError) {
                EcmaError error = (EcmaError) value;
                if (error.getSourceName() != null){
                    Context.reportError(error.toString(), error.getSourceName(), error.getLineNumber(), error.getLineSource(), error.getColumnNumber());
                } else {
                    Context.reportError(error.toString());
                }
            } else {
                Context.reportError(ToolErrorReporter.getMessage("msg.uncaughtJSException", jse.getMessage()));
            }
        }
        catch (Exception ex) {
            // Anything else is reported and yields null, which callers treat as fatal.
            Context.reportError(ex.toString());
            
            result = null;
        }
        
        finally {
            try {
                in.close();
            }
            catch (IOException ioe) {
                Context.reportError(ioe.toString());
            }
        }
        return result;
    }

    //
    //  Shell::processOptions
    //
    //  Process all the arguments that we know about.  The first
    //  argument not starting with '-' is taken as the script file
    //  name; it and all following arguments are returned.
    //
    private String[] processOptions(String args[])
    {
        // -e sources are evaluated during parsing, before any -f file or script. Example: {"-f",
        // "lib.js", "-e", "x=1"} runs x=1 first, then lib.js.
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            
            if (!arg.startsWith("-")) {                 //  script
                String[] result = new String[args.length - i];
                System.arraycopy(args, i, result, 0, args.length - i);
                
                return result;
            }
            else if (arg.equals("-e")) {
                // -e or -f as the last argument is a usage error.
                if (++i == args.length) {
                    usage(arg);
                
                    return null;
                }
                String source = args[i];
                StringReader in = new StringReader(source);
                
                value = evaluateReader(cx, this, in, "<command>", 1);
                if (value == null) {
                    fatalError = true;
                    
                    return null;
                }
            }
            else if (arg.equals("-w")) {
                errorReporter.setIsReportingWarnings(true);
            }
            else if (arg.equals("-f")) {
                if (++i == args.length) {
                    usage(arg);
                
                    return null;
                }
                fileList.addElement(args[i]);
            }
            else if (arg.equals("-v")) {
                verbose = true;
            }
            else if (arg.equals("-i")) {
                setInteractive(true);
            }
            else {
                usage(arg);
                
                return null;
            }
        }
        
        // Options only: an empty array, so arguments is [] and no script runs.
        return new String[0];
    }

    //
    //  Shell::usage
    //
    //  Writes out the corresponding usage error message, to stderr.
    //
    private void usage(String arg)
    {
        Object[] args = { arg };
        // MessageFormat turns the doubled quote in "Didn''t" into one apostrophe and {0} into arg.
        Format form = new MessageFormat(usageString);
        
        stderr.print(form.format(args));
    }

    /**
     * fetch the name of the class.
     */
    public String getClassName()
    {
        return "global";
    }

    /**
     * The 'print' function to be called from a JavaScript program.
     */
    public static Object print(Context cx, Scriptable thisObj, Object[] args, Function funObj)
    {
        // Writes to the Shell owning the caller's top-level scope, captured when that shell is
        // interactive. Example: print(1, "a") writes "1 a\n".
        ShellOutputStream ps = 
                ((Shell)ScriptableObject.getTopLevelScope(thisObj)).stdout;
        
        for (int i=0; i < args.length; i++) {
            if (i > 0) {
                ps.print(" ");
            }

            // Convert the arbitrary JavaScript value into a string form.
            String s = Context.toString(args[i]);

            ps.print(s);
        }
        ps.print("\n");
        
        return Context.getUndefinedValue();
    }
    
    /**
     * The 'load' function to be called from a JavaScript program.
     */
    public static void load(Context cx, Scriptable thisObj, Object[] args, Function funObj)
    {
        Shell shell = (Shell)ScriptableObject.getTopLevelScope(thisObj);
        
        for(int i = 0; i < args.length; i++) {
            // Statuses are ignored; after a fatal file, processFile() skips the rest.
            shell.processFile(Context.toString(args[i]));
        }
    }

    /**
     * Print an error or warning message
     */
    public static void report(String type, String msg)
    {
        // The type must be exactly "warning" or "error".
        if (type.equals("warning")) {
            Context.reportWarning(msg);
        }
        else if (type.equals("error")) {
            Context.reportError(msg);
        }
        else {
            Context.reportError("invalid report type: " + type);
        }
    }
    
    /**
     * The 'defineClass' function to be called from a JavaScript program.
     */
    public static void defineClass(Context cx, Scriptable thisObj,
                                   Object[] args, Function funObj)
        throws IllegalAccessException, InstantiationException,
               InvocationTargetException, ClassDefinitionException,
               PropertyException
    {
        Class clazz;
        
        if (args.length == 0) {
            throw Context.reportRuntimeError(ToolErrorReporter.getMessage("msg.expected.string.arg"));
        }
        
        String className = Context.toString(args[0]);
        
        try {
            // Resolved with this class's loader; the class must meet
            // ScriptableObject.defineClass() requirements.
            clazz = Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw Context.reportRuntimeError(ToolErrorReporter.getMessage("msg.class.not.found", className));
        }
        
        ScriptableObject.defineClass(thisObj, clazz);
    }
    
    /**
     * The 'quit' function, thrown as an exception, to be called from a JavaScript program.
     */
    public static final void quit(int exitCode)
    {
        throw new ShellExitException(exitCode);
    }
    
    //
    //  Shell::main()
    //
    //  Creates a non-interactive shell, processes the given
    //  arguments (options and an optional script file name) and
    //  returns the resulting status.
    //
    public static int main(String[] args)
    {
        Shell shell = new Shell();
        // Non-interactive: nothing is buffered, and output goes only to System.out and System.err.
        shell.setInteractive(false);

        int status;
        try {
            status = shell.exec(args);
        }
        catch (ShellExitException e) {
            status = e.getExitCode();
        }
        // Releases the context entered by the constructor.
        shell.exit();
        
        //
        //  Force GC to prevent excess memory usage
        //
        shell = null;
        System.gc();
        System.runFinalization();
        
        return status;
    }
}
