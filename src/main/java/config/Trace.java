package config;

/**
 * Each level is a distinct bit, so levels can be OR-ed into one mask.
 */
public interface Trace {
    final int ENTER = 0x1;     /* enter into a function */
    final int LEVEL1 = 0x2;    /* interesting information */
    final int LEVEL2 = 0x4;    /* more interesting information */
    final int LEVEL3 = 0x8;    /* potentially interesting information */
    final int LEVEL4 = 0x10;   /* potentially interesting information */
}
