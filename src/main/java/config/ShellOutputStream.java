/*
 * Copies everything written both into an optional in-memory StringWriter and into the wrapped
 * PrintStream. Shell drains the captured text through getOutput, clears it before each line with
 * reset, and turns capture on or off with setCapacity.
 */
package config;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringWriter;

class ShellOutputStream
    extends OutputStream
{
    public ShellOutputStream(PrintStream out)
    {
        this.out = out;
    }

    public void write(int i)
    {
        if (sw != null) {
            sw.write(i);
        }
        if (out != null) {
            out.write(i);
        }
    }

    // Bytes from a PrintStream are decoded with the same default charset it encoded them with.
    public void write(byte[] b, int off, int len)
    {
        print(new String(b, off, len));
    }

    public void print(String s)
    {
        if (sw != null) {
            sw.write(s);
        }
        if (out != null) {
            out.print(s);
        }
    }
    
    public String getOutput()
    {
        // Asking for the whole buffer length drains everything; with capture off this returns an
        // empty string.
        return getOutput(sw == null ? 0 : sw.getBuffer().length());
    }
    
    public String getOutput(int maxLen)
    {
        String msg = "";
        
        if (sw != null) {
            StringBuffer buf = sw.getBuffer();
            int len;
            
            // Clamps the request to what is buffered: maxLen 100 with 40 chars buffered returns
            // all 40 and empties the buffer.
            if (maxLen > (len = buf.length())) {    //  sanity
                maxLen = len;
            }
            if (maxLen > 0) {
                //  keep a single ref incase of thread-swap...
                msg = sw.toString().substring(0, maxLen);
                
                //  delete 1'st <maxLen> chars...
                buf.delete(0, maxLen);
            }
        }
        
        return msg;
    }
    
    public void reset()
    {
        if (sw != null) {
            StringBuffer bb = sw.getBuffer();
            
            bb.delete(0, bb.length());
        }
    }

    public void setCapacity(int size) 
    {
        // Only size 0 discards the buffer and its text; any other value, such as the -1 Shell
        // passes, keeps the existing buffer or creates one.
        if (size == 0) {                // disable buffering

            sw = null;
        }
        else if (sw == null) {          // enable buffering

            sw = new StringWriter();
        }

        capacity = size;
    }

    private int capacity = -1;
    private StringWriter sw = new StringWriter();
    private PrintStream out;
}
