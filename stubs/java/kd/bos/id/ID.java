// Stand-in for the host's id generator: ids that grow from the current time.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {
    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() << 10);

    public static long genLongId() {
        return NEXT.incrementAndGet();
    }

    public static String[] genStringIds(int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = String.valueOf(genLongId());
        }
        return ids;
    }
}
