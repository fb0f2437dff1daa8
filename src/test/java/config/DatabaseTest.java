/*
 * Exercises loading, editing, saving and generating the configuration database through Program's
 * script methods, against a copy of stubs/sample.cdb placed in a fresh temporary folder before
 * each test. Most tests go through load, which puts prog.load of that copy ahead of the script,
 * then check the tail of out(), messages in err() and sometimes the files the script wrote. The
 * last test runs CDBFile.main on a thread of its own and checks the listing it prints.
 */
package config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;

/** Jobs 8 and 9: the configuration database through Program, and CDBFile's test program. */
public class DatabaseTest extends ScriptCase {

    /**
     * Path of the temporary folder, set in copySample and used both inside script text and by
     * read.
     */
    private String dir;

    @Before
    public void copySample() throws Exception
    {
        dir = tmp.getRoot().getPath();
        // Each test works on its own copy, so moving or saving in one test leaves stubs/sample.cdb
        // and the other tests untouched.
        Files.copy(Paths.get("stubs/sample.cdb"), Paths.get(dir, "sample.cdb"));
    }

    /** Runs a script that first loads the sample into prog. */
    private int load(String text) throws Exception
    {
        // The name is passed without the .cdb extension, which load resolves itself.
        return run("prog.load('" + dir + "/sample');\n" + text);
    }

    private String read(String name) throws Exception
    {
        // Decodes with the platform default charset, the same one the getBytes calls in these
        // tests encode with.
        return new String(Files.readAllBytes(Paths.get(dir, name)));
    }

    @Test
    public void loadReadsModulesInstancesFieldsAndExterns() throws Exception
    {
        // Fields read from the sample come back as script values: numbers, strings, and references
        // to other instances or to externs, which print as [object Kind:name].
        assertEquals(0, load(
            "var iram = prog.get('IRAM'), h4 = prog.get('HWI_INT4');\n"
            + "print(prog.modules().length, prog.module('MEM').instances().length, iram.module);\n"
            + "print(prog.module('MEM').SEGZERO, iram.base, iram.len, iram.space, prog.get('SDRAM').base);\n"
            + "print(h4.fxn, h4.seg, h4.period, prog.get('HWI_INT5').seg);\n"
            + "print(prog.decls().length, prog.get('main').language);\n"));
        assertTrue(out(), out().endsWith("2 2 [object Module:MEM]\n"
            + "IRAM 0 65536 code 32768\n"
            + "[object Extern:timerIsr] [object Instance:SDRAM] 1.5 [object Instance:IRAM]\n"
            + "2 asm\n"));
    }

    @Test
    public void loadSearchesForTheFileAndReportsErrors() throws Exception
    {
        // With the sample renamed to sample.cdb62, load('.../sample') must still find it, as the
        // printed count of 2 modules confirms.
        Files.move(Paths.get(dir, "sample.cdb"), Paths.get(dir, "sample.cdb62"));
        // bad.cdb has an unknown entry on its second line, and the error must name the file and
        // that line.
        Files.write(Paths.get(dir, "bad.cdb"), "module M\nbogus x 1\n".getBytes());
        assertEquals(Shell.EXITCODE_FAIL, run(
            "prog.load('" + dir + "/sample'); print(prog.modules().length);\n"
            + "prog.load('" + dir + "/none');\n"
            + "cpu.create('p2').load('" + dir + "/bad');\n"));
        assertTrue(out().endsWith("2\n"));
        assertTrue(err(), err().contains("can't open " + dir + "/none"));
        assertTrue(err().contains("bad.cdb, line 2: unknown entry"));

        // An empty name is refused with its own message.
        assertEquals(Shell.EXITCODE_FAIL, run("prog.load('');"));
        assertTrue(err().contains("Illegal CDB file name: ''"));
    }

    @Test
    public void writtenFieldsAreReadAndSaved() throws Exception
    {
        // len = 100 is accepted and 'big' is refused as the wrong kind, so len stays 100. The
        // unknown property nope is reported, save returns true, and reloading out.cdb gives 100
        // back. SEGZERO is written as a quoted string.
        assertEquals(Shell.EXITCODE_FAIL, load(
            "var iram = prog.get('IRAM');\n"
            + "iram.len = 100; prog.module('MEM').SEGZERO = 'SDRAM'; iram.len = 'big';\n"
            + "iram.nope = 1;\n"
            + "print(iram.len, prog.save('" + dir + "/out.cdb'));\n"
            + "prog.load('" + dir + "/out.cdb'); print(prog.get('IRAM').len);\n"));
        assertTrue(out(), out().endsWith("100 true\n100\n"));
        assertTrue(err().contains("IRAM.len takes a value of kind integer, not string"));
        assertTrue(err().contains("property 'nope' doesn't exist for instance IRAM"));
        assertTrue(read("out.cdb").contains("global SEGZERO \"SDRAM\"\n"));
    }

    @Test
    public void constraintFlagsAreTheDatabaseOptions() throws Exception
    {
        // With constraintFlags 0 before p2 is created, p2's database takes the string 'big' for
        // len, and the run exits with 0.
        assertEquals(0, run("config.constraintFlags = 0; var p = cpu.create('p2');\n"
            + "p.load('" + dir + "/sample'); p.get('IRAM').len = 'big'; print(p.get('IRAM').len);\n"));
        assertTrue(out().endsWith("big\n"));
    }

    @Test
    public void instancesAreCreatedAndDestroyedThroughTheDatabase() throws Exception
    {
        // XRAM prints base 32768 and len 4096 without the script setting them. IRAM is referenced
        // by HWI_INT5, so its destroy is refused. XRAM is destroyed, the instance count drops back
        // to 2, and out.cdb has no trace of XRAM.
        assertEquals(Shell.EXITCODE_FAIL, load(
            "var mem = prog.module('MEM'), x = mem.create('XRAM');\n"
            + "print(x.base, x.len, mem.instances().length, prog.get('IRAM').references());\n"
            + "prog.get('IRAM').destroy();\n"
            + "print(x.destroy(), mem.instances().length, prog.get('XRAM'));\n"
            + "prog.save('" + dir + "/out.cdb');\n"));
        assertTrue(out(), out().endsWith("32768 4096 3 [object Instance:HWI_INT5]\n"
            + "true 2 undefined\n"));
        assertTrue(err().contains("IRAM is referenced by another object and can't be deleted"));
        assertTrue(read("out.cdb").contains("instance IRAM\n"));
        assertFalse(read("out.cdb").contains("XRAM"));
    }

    @Test
    public void attributeFunctions() throws Exception
    {
        // Attribute functions are reached by indexing with field$Attr. Visibility comes back as 1
        // or 0 and an unset colour as null. With the field part empty, $Visible is asked of the
        // instance or module itself.
        assertEquals(0, load("var iram = prog.get('IRAM');\n"
            + "print(iram['base$Visible'](), iram['space$Visible'](), prog.module('HWI')['$Visible'](),"
            + " iram['$Visible'](), iram['len$Colour']());\n"));
        assertTrue(out(), out().endsWith("1 0 0 1 null\n"));
    }

    @Test
    public void statusDiagnosticsAndGen() throws Exception
    {
        // gen writes gentestcfg in the working directory rather than the temporary folder, so
        // finally deletes it even when an assertion fails.
        File cfg = new File("gentestcfg");
        try {
            // status prints 1 for an existing file and 0 for a missing one. setDiagLevel prints 0,
            // then 0 again after load, then 2, so the level set before load did not carry over.
            assertEquals(0, run("print(prog.status('" + dir + "/sample.cdb'), prog.status('" + dir
                + "/none'), prog.setDiagLevel(2));\n"
                + "prog.load('" + dir + "/sample');\n"
                + "print(prog.setDiagLevel(2), prog.setDiagLevel(0), prog.gen('" + dir + "/gentest'));\n"));
            assertTrue(out(), out().endsWith("1 0 0\n0 2 true\n"));
            assertTrue(read("gentest.cdb").contains("module HWI\n"));
            String text = new String(Files.readAllBytes(cfg.toPath()));
            // gentestcfg lists module and instance fields as dotted names with values; a reference
            // to an extern is written with @ before its name.
            assertTrue(text, text.contains("MEM.SEGZERO = \"IRAM\"\nMEM.IRAM.base = 0\n"));
            assertTrue(text.contains("HWI.HWI_INT5.fxn = @main\n"));
        }
        finally {
            cfg.delete();
        }
    }

    @Test
    public void cdbFileTestProgram() throws Exception
    {
        // CDBFile.main enters a context it never leaves, so it runs on a thread of its own.
        Thread t = new Thread(() -> CDBFile.main(new String[] {dir + "/sample.cdb"}));
        t.start();
        // join waits for CDBFile.main to finish printing before out() is read.
        t.join();
        assertTrue(out(), out().contains("Modules:\n    MEM\n    HWI\nInstances:\n"
            + "    MEM:IRAM\n    MEM:SDRAM\n    HWI:HWI_INT4\n    HWI:HWI_INT5\n"));
        assertTrue(out().contains("config.board.cpu.prog.HWI.Visible() = 0\n"));
        // A period field's Visible attribute prints (???) where the seg field's prints 1.
        assertTrue(out().contains("    HWI.HWI_INT5.seg.Visible() = 1\n"
            + "    HWI.HWI_INT5.period.Visible() = (???)\n"));
    }
}
