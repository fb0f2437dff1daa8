/*
 * Drives the configuration object tree through scripts run by ScriptCase.run, checking the exit
 * status and the text captured from the standard streams. Each test builds or queries objects
 * under the globals board, cpu, prog and config, which the scripts use without defining. The tests
 * that expect EXITCODE_FAIL show that a reported error does not stop the script: later print calls
 * still reach out().
 */
package config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 5-7: the configuration tree, Config's settings and externs. */
public class ConfigTreeTest extends ScriptCase {

    @Test
    public void treeIsBuiltAndWalked() throws Exception
    {
        // Objects print as [object Kind:name]. board.instances() gives an object keyed by instance
        // name, so .cpu2 reaches the second Cpu. board.get('prog') is expected to print undefined
        // even though prog exists under cpu.
        assertEquals(0, run(
            "board.create('cpu2');\n"
            + "print(cpu.board, prog.cpu, prog.container, board.cpus().length,"
            + " board.cpu('cpu2'), board.instance('cpu'), board.instances().cpu2);\n"
            + "var m = prog.create('MEM', null), i = m.create('i0', null);\n"
            + "print(prog.get('i0'), i.module, prog.modules().length, m.name, String(i));\n"
            + "i.size = 4; print(i.size, board.get('cpu2'), board.get('prog'));\n"));
        // Only the tail of the output is compared, so anything printed before the script's own
        // lines is ignored; passing out() as the message shows the whole text on failure.
        assertTrue(out(), out().endsWith(
            "[object Board:board] [object Cpu:cpu] [object Cpu:cpu] 2"
            + " [object Cpu:cpu2] [object Cpu:cpu] [object Cpu:cpu2]\n"
            + "[object Instance:i0] [object Module:MEM] 1 MEM [object Instance:i0]\n"
            + "4 [object Cpu:cpu2] undefined\n"));
    }

    @Test
    public void createRunsTheScriptConstructor() throws Exception
    {
        // create calls the global function named after the module, and for an instance the
        // function named module name plus Instance. Here MEM gets size 10, and the instance reads
        // its container's name.
        assertEquals(0, run(
            "function MEM(name, container) { this.size = 10; }\n"
            + "function MEMInstance(name, container) { this.owner = container.name; }\n"
            + "var m = prog.create('MEM'), i = m.create('i0');\n"
            + "print(m.size, i.owner);\n"));
        assertTrue(out().endsWith("10 MEM\n"));

        // With no such function, create reports the missing constructor and the run ends with
        // EXITCODE_FAIL.
        assertEquals(Shell.EXITCODE_FAIL, run("prog.create('NoSuchCtor');"));
        assertTrue(err(), err().contains("can't find constructor NoSuchCtor"));
    }

    @Test
    public void destroyIsRefusedWhileNotEmpty() throws Exception
    {
        // The first m.destroy() is refused because a still exists, and creating a again is refused
        // as a duplicate. Once a.destroy() returns true, m.destroy() succeeds and both are gone
        // from prog.
        assertEquals(Shell.EXITCODE_FAIL, run(
            "var m = prog.create('MEM', null), a = m.create('a', null);\n"
            + "m.destroy(); m.create('a', null);\n"
            + "print(a.references().length, a.destroy(), m.destroy(), prog.modules().length,"
            + " prog.get('a'));\n"));
        assertTrue(out(), out().endsWith("0 true true 0 undefined\n"));
        assertTrue(err().contains("MEM contains other objects and can't be deleted"));
        assertTrue(err().contains("object 'a' already exists"));
    }

    @Test
    public void configSettings() throws Exception
    {
        // With trace set to 2, create echoes its call as Board:board.jsf_create(cpu9).
        // hasReportedError stays false until the duplicate create of cpu. A cpu child made after
        // constraintFlags = 5 shows 5, while prog keeps -1.
        assertEquals(Shell.EXITCODE_FAIL, run(
            "config.trace = 2; board.create('cpu9'); config.trace = 0;\n"
            + "print(config.warn(true), config.warn(false), config.freeMemory > 0,"
            + " config.hasReportedError);\n"
            + "board.create('cpu'); print(config.hasReportedError);\n"
            + "config.constraintFlags = 5;\n"
            + "print(cpu.create('p2').constraintFlags, prog.constraintFlags);\n"));
        assertTrue(out(), out().contains("Board:board.jsf_create(cpu9)\n"));
        assertTrue(out().endsWith("false true true false\ntrue\n5 -1\n"));
    }

    @Test
    public void externs() throws Exception
    {
        // decl('foo', 'C', 'int') makes an extern named _foo with label foo, and extern('bar',
        // 'asm') leaves type undefined. A later decl of baz fills in the type of the extern
        // already made for it, which is the same object as prog.get('_baz'). Declaring foo again
        // with another type is reported as a redefinition.
        assertEquals(Shell.EXITCODE_FAIL, run(
            "var e = prog.decl('foo', 'C', 'int'), f = prog.extern('bar', 'asm');\n"
            + "print(e.name, e.label, e.language, e.type, f.name, f.language, f.type);\n"
            + "var g = prog.extern('baz'); prog.decl('baz', 'C', 'long');\n"
            + "print(g.type, g === prog.get('_baz'), prog.decls().length, prog.externs().length);\n"
            + "prog.decl('foo', 'C', 'char');\n"));
        assertTrue(out(), out().endsWith("_foo foo C int bar asm undefined\nlong true 3 3\n"));
        assertTrue(err().contains("Attempt to redefine the extern 'foo'"));
    }
}
