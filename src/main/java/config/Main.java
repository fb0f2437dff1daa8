package config;

/**
 * Command line start of the shell: exits with the status that Shell.main returns.
 */
public class Main {

    public static void main(String[] args)
    {
        System.exit(Shell.main(args));
    }
}
