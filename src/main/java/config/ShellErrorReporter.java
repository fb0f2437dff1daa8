package config;

import java.io.PrintStream;

import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.tools.ToolErrorReporter;

/**
 * Wraps ToolErrorReporter so messages pass through the shell's stderr stream and are captured,
 * adding a stack trace and an error flag.
 */
class ShellErrorReporter
    implements ErrorReporter
{
    public ShellErrorReporter(boolean verbose, ShellOutputStream err)
    {
        //  convert shell stream to PrintStream for terr ...
        
        ps = new PrintStream(err, true);
        terr = new ToolErrorReporter(verbose, ps);
    }
    
    /**
     * Clear the error flag
     */
    public void clearErrorFlag()
    {
        errorFlag = false;
    }

    /**
     * Report an error message.
     *
     * This could either correspond to the Javascript error function or
     * to a JavaScript syntax error. If the sourceName is null then the
     * message came from the error function from within a JavaScript
     * program. Otherwise an error from within a JavaScriptProgram is
     * expected to correspond to a line number.
     */
    public void error(String msg, String sourceName, int line,
                      String lineText, int lineOffset)
    {
        terr.error(msg, sourceName, line, lineText, lineOffset);
	
	// The frame list is indented four spaces under each message.
	ps.print(Shell.getStackTrace("    "));
	
        // Stays set until clearErrorFlag(); processLine() and processFile() turn it into
        // EXITCODE_FAIL.
        errorFlag = true;
    }

    /**
     * Did an error get reported?
     */

    public boolean getErrorFlag()
    {
        return errorFlag;
    }

    /**
     * Returns true if errors have been reported.
     */
    public boolean hasReportedError()
    {
        // terr keeps its own flag, which clearErrorFlag() does not reset.
        return terr.hasReportedError();
    }

    /**
     * Return true if should print warning messages
     */
    public boolean isReportingWarnings()
    {
        return terr.isReportingWarnings();
    }

    /**
     * Report an error and create a Java exception for it
     * @return a new exception carrying the error message
     */
    public EvaluatorException runtimeError(String msg, String sourceName,
                                           int line, String lineText,
                                           int lineOffset)
    {
        // Reported here first, so evaluateReader() does not report the returned exception again.
        error(msg, sourceName, line, lineText, lineOffset);
	
        return new EvaluatorException(msg);
    }

    /**
     * Enable or disable warning messages.
     */
    public void setIsReportingWarnings(boolean value)
    {
        terr.setIsReportingWarnings(value);
    }

    /**
     * Report a warning message.
     *
     * This could either correspond to the Javascript error function or
     * to a JavaScript syntax error. If the sourceName is null then the
     * message came from the error function from within a JavaScript
     * program. Otherwise an error from within a JavaScriptProgram is
     * expected to correspond to a line number.
     */
    public void warning(String msg, String sourceName, int line,
                        String lineText, int lineOffset)
    {
        // Warnings never set errorFlag, so they never change an exit code.
        terr.warning(msg, sourceName, line, lineText, lineOffset);
	
	ps.print(Shell.getStackTrace("    "));
    }

    private boolean errorFlag = false;
    
    private ToolErrorReporter terr;
    private PrintStream ps;
}
