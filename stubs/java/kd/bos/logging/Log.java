// Stand-in for the host's logger: writes to stderr, filling {} and {0} placeholders.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    private void write(String level, Object msg, Object... args) {
        String text = String.valueOf(msg);
        Throwable error = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof Throwable && i == args.length - 1) {
                error = (Throwable) args[i];
            } else {
                text = text.replace("{" + i + "}", String.valueOf(args[i])).replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(args[i])));
            }
        }
        System.err.println("[" + level + "] " + name + " - " + text + (error == null ? "" : " : " + error));
    }

    public void info(String msg, Object... args) {
        write("INFO", msg, args);
    }

    public void warn(String msg, Object... args) {
        write("WARN", msg, args);
    }

    public void warn(Throwable e) {
        write("WARN", e);
    }

    public void error(String msg, Object... args) {
        write("ERROR", msg, args);
    }
}
