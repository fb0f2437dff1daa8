/*
 * Checks Shell both as a command and as an embedded object: how script files, options and built-in
 * functions run, which exit code each kind of failure gives, and what the embedding API returns.
 * Most tests call main or run from ScriptCase and inspect the captured streams. embeddedShell
 * instead drives one Shell line by line and reads its buffered output. The last test starts
 * config.ShellTest in a child JVM and reads its output up to its second pass.
 */
package config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/** Jobs 1-4: running scripts, options, built-ins and the embedding API. */
public class ShellJobsTest extends ScriptCase {

    /** A host object whose property "boom" throws an exception that is no script error. */
    public static class Boom extends ScriptableObject {
        public String getClassName()
        {
            return "Boom";
        }

        /**
         * Throws a plain Java exception rather than a script error, which fatalErrorStopsTheShell
         * uses to reach EXITCODE_FATAL; any other name falls back to normal lookup.
         */
        public Object get(String name, Scriptable start)
        {
            if (name.equals("boom")) {
                throw new IllegalStateException("boom");
            }
            return super.get(name, start);
        }
    }

    @Test
    public void scriptGetsItsArgumentsAndSkipsTheHashLine() throws Exception
    {
        // The #! first line is skipped, and the words after the script name become arguments, so
        // arguments[1] is 'b'.
        assertEquals(0, run("#!/usr/bin/env shell\nprint(arguments.length, arguments[1]);",
            "a", "b"));
        assertTrue(out().contains("2 b\n"));
    }

    @Test
    public void exitStatuses() throws Exception
    {
        String bad = script("function f() {\n    defineClass('no.Such');\n}\nf();\n");
        assertEquals(Shell.EXITCODE_FAIL, main(bad));
        assertTrue(err(), err().contains("line 2: Class \"no.Such\" not found"));
        assertTrue(err().contains("\", line 2\n") && err().contains("\", line 4\n"));

        // A missing script file gives its own exit code, apart from a script error.
        assertEquals(Shell.EXITCODE_FILE_NOT_FOUND, main(new File(tmp.getRoot(), "none").getPath()));

        // An unknown option and a -f with no file name both give the usage error; the first also
        // prints the usage text.
        assertEquals(Shell.EXITCODE_USAGE_ERROR, main("-x"));
        assertTrue(err().contains("Didn't understand \"-x\"") && err().contains("-f script-filename"));
        assertEquals(Shell.EXITCODE_USAGE_ERROR, main("-f"));

        // quit(n), even from a loaded file, ends all that is left and gives n.
        String quits = script("print('a'); quit(3); print('b');");
        assertEquals(3, main("-f", script("load('" + quits + "'); print('c');"), script("print('d');")));
        assertTrue(out(), out().endsWith("a\n"));
        // quit is not an error, so nothing reaches stderr.
        assertEquals("", err());
    }

    @Test
    public void fatalErrorStopsTheShell() throws Exception
    {
        // A Java exception escaping the script ends the shell with EXITCODE_FATAL, so the second
        // script is not run.
        assertEquals(Shell.EXITCODE_FATAL,
            main("-f", script("defineClass('config.ShellJobsTest$Boom'); new Boom().boom;"),
                 script("print('never')")));
        assertTrue(err().contains("IllegalStateException: boom"));
        assertFalse(out().contains("never"));
    }

    @Test
    public void optionsRunInOrder() throws Exception
    {
        String first = script("print('first', x);");
        String second = script("print('second');");
        // Options run left to right: -e sets x before the first -f file reads it, and the plain
        // script name comes last.
        assertEquals(0, main("-e", "x = 1", "-f", first, "-f", second, script("print('script');")));
        assertTrue(out().endsWith("first 1\nsecond\nscript\n"));

        // Warnings from Shell.report are printed only when -w is given.
        String warn = script("Packages.config.Shell.report('warning', 'careful');");
        assertEquals(0, main(warn));
        assertFalse(err().contains("careful"));
        assertEquals(0, main("-w", warn));
        assertTrue(err().contains("careful"));
    }

    @Test
    public void builtIns() throws Exception
    {
        String a = script("print('a');");
        String b = script("print('b');");
        // load takes several file names and runs them in the order given; environment has an entry
        // for java.version.
        assertEquals(0, run("print(1, 'x', true); load('" + a + "', '" + b + "');"
            + " print(environment['java.version'] != undefined);"));
        assertTrue(out().endsWith("1 x true\na\nb\ntrue\n"));

        // defineClass with no argument is a script error, reported and giving EXITCODE_FAIL.
        assertEquals(Shell.EXITCODE_FAIL, run("defineClass();"));
        assertTrue(err().contains("Expected a string argument"));
    }

    @Test
    public void embeddedShell() throws Exception
    {
        Shell shell = new Shell(new String[] {"-v"});
        try {
            // An unfinished line returns EXITCODE_INCOMPLETE; the test then sends the whole
            // definition again.
            assertEquals(Shell.EXITCODE_INCOMPLETE, shell.processLine("function f() {"));
            assertEquals(0, shell.processLine("function f() { return 6 * 7; }"));
            assertEquals(0, shell.processLine("f()"));
            // The value of an expression line is printed, so f() leaves 42 in the STDOUT buffer.
            assertEquals("42\n", shell.getOutput(Shell.STDOUT));

            shell.processLine("print('abcdef')");
            // getOutput with a count takes only that many characters and leaves the rest for the
            // next call.
            assertEquals("abc", shell.getOutput(Shell.STDOUT, 3));
            assertEquals("def\n", shell.getOutput(Shell.STDOUT));

            assertEquals(0, shell.processFile(script("var y = 5;")));
            // evalStr runs in the same global scope that processFile used, so y is visible and z
            // can be read from getGlobal().
            Shell.evalStr("z = y + 1", "<test>");
            assertEquals(6, ((Number) ScriptableObject.getProperty(Shell.getGlobal(), "z")).intValue());

            assertEquals(Shell.EXITCODE_FAIL, shell.processLine("defineClass('no.Such')"));
            assertTrue(shell.getOutput(Shell.STDERR).contains("no.Such"));

            // With interactive off, output goes to System.out rather than to the buffer.
            shell.setInteractive(false);
            shell.processLine("print('echoed only')");
            assertEquals("", shell.getOutput(Shell.STDOUT));
            assertTrue(out().contains("echoed only"));
        }
        finally {
            // exit runs in finally so the shell is shut down even when an assertion fails.
            shell.exit();
        }
        // getRelativePath turns an absolute path into one starting with the given base.
        assertEquals("./src/a.js",
            Shell.getRelativePath(new File("src/a.js").getAbsolutePath(), "."));
    }

    @Test
    public void shellTestLoadsTheStartupScriptOnEachPass() throws Exception
    {
        // ShellTest runs in a separate JVM with the same class path, with its stderr merged into
        // stdout.
        String java = System.getProperty("java.home") + "/bin/java";
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
            "config.ShellTest").redirectErrorStream(true).start();
        StringBuilder text = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            String line;
            // Lines are collected up to '1: hello', the second pass; destroyForcibly then ends the
            // child without waiting for it to exit.
            while ((line = in.readLine()) != null && !line.equals("1: hello")) {
                text.append(line).append('\n');
            }
            text.append(line);
        }
        finally {
            p.destroyForcibly();
        }
        // The first pass must print hello, and neither pass may reject an option.
        assertTrue(text.toString(), text.toString().startsWith("0: hello\n"));
        assertTrue(text.toString().endsWith("1: hello"));
        assertFalse(text.toString().contains("Didn't understand"));
    }
}
