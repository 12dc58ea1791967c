/*
 * Holds a static stack and two parallel nineteen-entry int tables, jj_la1_0 and jj_la1_1, which
 * are filled once when the class loads.
 */
package arc.file.matching.parser;

import java.util.Stack;

public class ProfileCompiler {
    private static Stack stack = new Stack();
    private static int[] jj_la1_0;
    private static int[] jj_la1_1;
    static {
        initMask0();
        initMask1();
    }

    private static void initMask0() {
        jj_la1_0 = new int[]{
                0x2000, 0x40000, 0x0, 0x0, 0x100000, 0x4000000, 0x80000, 0x0,
                0x20840000, 0x3000000, 0x80000000, 0x800000, 0x40800000, 0x40000000,
                0x800000, 0x800000, 0x840100,0x100100,0x18000000
        };
    }

    private static void initMask1() {
        jj_la1_1 = new int[]{
                0x0, 0x0, 0x400, 0x80, 0x0, 0x0, 0x88, 0x2000, 0x2004, 0x2,
                    0x0, 0x4, 0x0, 0x0, 0x4, 0x4, 0x4, 0x0, 0x0
        };
    }

}
