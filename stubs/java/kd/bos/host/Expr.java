// Stand-in for the host's filter expressions: field op literal joined by and/or, with parentheses; ops = != <> > >= < <= in (..).
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Expr {
    private static final Pattern TOKEN = Pattern.compile("\\s*('(?:[^']|'')*'|!=|<>|>=|<=|=|>|<|\\(|\\)|,|[^\\s()=<>!,']+)");
    private final List<String> tokens = new ArrayList<>();
    private final Function<String, Object> fields;
    private int pos;

    private Expr(String text, Function<String, Object> fields) {
        Matcher m = TOKEN.matcher(text == null ? "" : text);
        while (m.find() && !m.group(1).isEmpty()) {
            tokens.add(m.group(1));
        }
        this.fields = fields;
    }

    /** Whether the expression holds for the field values; an empty expression holds always. */
    public static boolean test(String text, Function<String, Object> fields) {
        Expr e = new Expr(text, fields);
        if (e.tokens.isEmpty()) {
            return true;
        }
        boolean ok = e.or();
        if (e.pos < e.tokens.size()) {
            throw new IllegalArgumentException("filter: " + text);
        }
        return ok;
    }

    private String next() {
        if (pos >= tokens.size()) {
            throw new IllegalArgumentException("filter ends early: " + tokens);
        }
        return tokens.get(pos++);
    }

    private boolean peek(String word) {
        return pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(word);
    }

    private boolean or() {
        boolean ok = and();
        while (peek("or")) {
            pos++;
            ok |= and();
        }
        return ok;
    }

    private boolean and() {
        boolean ok = factor();
        while (peek("and")) {
            pos++;
            ok &= factor();
        }
        return ok;
    }

    private boolean factor() {
        if (peek("(")) {
            pos++;
            boolean ok = or();
            next();
            return ok;
        }
        Object value = fields.apply(next());
        String op = next();
        if ("in".equalsIgnoreCase(op)) {
            next();
            List<Object> items = new ArrayList<>();
            while (!peek(")")) {
                String t = next();
                if (!",".equals(t)) {
                    items.add(literal(t));
                }
            }
            next();
            return Store.test(value, "in", items);
        }
        return Store.test(value, op, literal(next()));
    }

    private static Object literal(String t) {
        if (t.startsWith("'")) {
            return t.substring(1, t.length() - 1).replace("''", "'");
        }
        return new java.math.BigDecimal(t);
    }
}
