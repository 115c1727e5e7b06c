// Stand-in for the scale maker's unpacker of the SDK init file (a licence). The real decoding is not
// available, so this decodes nothing: every input gives null and the licence check refuses.
package com.yl.pack;

public class YLPacker {
    public static String b(String source) {
        return null;
    }
}
