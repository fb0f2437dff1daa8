package config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Runs scripts as the start command does, with System.out and System.err captured: a Shell takes
 * the streams it writes to when it is constructed.
 */
public abstract class ScriptCase {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final PrintStream realOut = System.out, realErr = System.err;
    private final ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
    private final ByteArrayOutputStream errBytes = new ByteArrayOutputStream();

    @Before
    public void capture()
    {
        System.setOut(new PrintStream(outBytes, true));
        System.setErr(new PrintStream(errBytes, true));
    }

    @After
    public void release()
    {
        System.setOut(realOut);
        System.setErr(realErr);
    }

    /** What was printed since the last main() or run(). */
    String out()
    {
        return outBytes.toString();
    }

    String err()
    {
        return errBytes.toString();
    }

    int main(String... args)
    {
        outBytes.reset();
        errBytes.reset();
        return Shell.main(args);
    }

    /** Runs a script with tconfini.tcf loaded first, as the README's start command does. */
    int run(String text, String... args) throws IOException
    {
        String[] all = new String[args.length + 3];
        all[0] = "-f";
        all[1] = "tconfini.tcf";
        all[2] = script(text);
        System.arraycopy(args, 0, all, 3, args.length);
        return main(all);
    }

    String script(String text) throws IOException
    {
        File file = tmp.newFile();
        Files.write(file.toPath(), text.getBytes());
        return file.getPath();
    }
}
