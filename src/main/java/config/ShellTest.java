package config;

//
//  ======== ShellTest ========
//
//  Exercises the Shell from Java: repeatedly creates a Shell with
//  the given (or default) options, evaluates a single line of
//  JavaScript, reports any non-OK status together with the captured
//  error output, and releases the Shell again.
//

/**
 * Class that shows how to drive the JavaScript Shell from Java.
 */
public 
class ShellTest 
{
    /**
     * ShellTest constructor.
     */
    public ShellTest()
    {
        System.out.println("hello from ShellTest(): foo = " + foo);
        
        foo = 1;
    }
    
    //
    //  ======== main ========
    //
    public static void main(String argv[])
    {
        // Default options used when none are given.
        if (argv.length == 0) argv = new String[] {"-f", "tconfini.tcf", "-i"};

        int i = 0;
        
        // Never ends; each pass builds a new Shell, which enters a context, replaces the static
        // global and prints the redefinition warning.
        while (true) {
            Shell ss = new Shell(argv);

            String code = "print('" + i + ": hello')"; 

            int status = ss.processLine(code);
            
            // The stderr text is available because the constructor leaves the shell interactive.
            if (status != Shell.EXITCODE_OK) {
                System.out.println("return status = " + status);
                System.out.println("error msg = '" + 
                    ss.getOutput(Shell.STDERR) +"'");
            }
            
            // Releases this pass's context before the next Shell enters one.
            ss.exit();
            i++;
        }
    }

    //
    //  Fields
    private int foo = 0;
}
