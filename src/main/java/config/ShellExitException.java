/*
 * Carries the code given to quit() out of script evaluation to Shell.main(); constructors without
 * a code leave it at EXITCODE_OK.
 */
package config;

public class ShellExitException
    extends RuntimeException
{
    ShellExitException()
    {
    }

    ShellExitException(String msg)
    {
        super(msg);
    }

    ShellExitException(int code)
    {
        super("Exiting with code " + code);
        
        this.exitCode = code;
    }
    
    public int getExitCode()
    {
        return exitCode;
    }
    
    private int exitCode = Shell.EXITCODE_OK;
}
