/*
 * Part of the local stand-in for the app's search service (the hosted service can't be had): the
 * "filters" expression of a search query, parsed and tested against one record.
 */
package com.miretra.standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed "filters" string as the app builds it: conditions joined with AND, OR, NOT and
 * parentheses. A condition is a facet test ({@code StatusGlobal:1}, {@code IP:"1.2.3.4"}), a range
 * ({@code PriceValue:0 TO 500}) or a numeric comparison ({@code PhotoNumber > 0},
 * {@code Taxonomies=12}, {@code PriceValue != 0}). Dotted names reach into nested objects
 * ({@code User.id_num}); a list attribute matches when any of its values does.
 */
class SearchFilter {

    /** One node of the parsed expression. */
    private interface Node {
        boolean matches(JSONObject record);
    }

    private final Node root;
    private final List<String> tokens;
    private int pos;

    /**
     * Parses the expression; an empty or null string matches every record.
     *
     * @throws IllegalArgumentException when the string is not a valid expression
     */
    SearchFilter(String expression) {
        tokens = tokenize(expression == null ? "" : expression);
        if (tokens.isEmpty()) {
            root = null;
        } else {
            root = parseOr();
            if (pos != tokens.size()) {
                throw new IllegalArgumentException("Unexpected token at position " + pos + ": " + tokens.get(pos));
            }
        }
    }

    boolean matches(JSONObject record) {
        return root == null || root.matches(record);
    }

    private static List<String> tokenize(String s) {
        List<String> out = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '(' || c == ')' || c == ':') {
                out.add(String.valueOf(c));
                i++;
            } else if (c == '"' || c == '\'') {
                int end = s.indexOf(c, i + 1);
                if (end < 0) {
                    throw new IllegalArgumentException("Unclosed quote in filters");
                }
                // A leading quote marks the token as a literal value.
                out.add("\"" + s.substring(i + 1, end));
                i = end + 1;
            } else if (c == '<' || c == '>' || c == '=' || c == '!') {
                if (i + 1 < s.length() && s.charAt(i + 1) == '=') {
                    out.add(s.substring(i, i + 2));
                    i += 2;
                } else if (c == '!') {
                    throw new IllegalArgumentException("Unexpected '!' in filters");
                } else {
                    out.add(String.valueOf(c));
                    i++;
                }
            } else {
                int start = i;
                while (i < s.length() && !Character.isWhitespace(s.charAt(i))
                        && "():\"'<>=!".indexOf(s.charAt(i)) < 0) {
                    i++;
                }
                out.add(s.substring(start, i));
            }
        }
        return out;
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : null;
    }

    private String next() {
        if (pos >= tokens.size()) {
            throw new IllegalArgumentException("Unexpected end of filters");
        }
        return tokens.get(pos++);
    }

    private Node parseOr() {
        final List<Node> parts = new ArrayList<>();
        parts.add(parseAnd());
        while ("OR".equals(peek())) {
            pos++;
            parts.add(parseAnd());
        }
        if (parts.size() == 1) {
            return parts.get(0);
        }
        return new Node() {
            @Override
            public boolean matches(JSONObject record) {
                for (Node part : parts) {
                    if (part.matches(record)) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    private Node parseAnd() {
        final List<Node> parts = new ArrayList<>();
        parts.add(parseNot());
        while ("AND".equals(peek())) {
            pos++;
            parts.add(parseNot());
        }
        if (parts.size() == 1) {
            return parts.get(0);
        }
        return new Node() {
            @Override
            public boolean matches(JSONObject record) {
                for (Node part : parts) {
                    if (!part.matches(record)) {
                        return false;
                    }
                }
                return true;
            }
        };
    }

    private Node parseNot() {
        if ("NOT".equals(peek())) {
            pos++;
            final Node inner = parseNot();
            return new Node() {
                @Override
                public boolean matches(JSONObject record) {
                    return !inner.matches(record);
                }
            };
        }
        if ("(".equals(peek())) {
            pos++;
            Node inner = parseOr();
            if (!")".equals(next())) {
                throw new IllegalArgumentException("Missing ')' in filters");
            }
            return inner;
        }
        return parseCondition();
    }

    private Node parseCondition() {
        final String attribute = literal(next());
        String op = next();
        if (":".equals(op)) {
            final String value = literal(next());
            if ("TO".equals(peek())) {
                pos++;
                final double low = number(value);
                final double high = number(literal(next()));
                return new Node() {
                    @Override
                    public boolean matches(JSONObject record) {
                        for (Object v : values(record, attribute)) {
                            Double d = asNumber(v);
                            if (d != null && d >= low && d <= high) {
                                return true;
                            }
                        }
                        return false;
                    }
                };
            }
            return new Node() {
                @Override
                public boolean matches(JSONObject record) {
                    for (Object v : values(record, attribute)) {
                        if (sameValue(v, value)) {
                            return true;
                        }
                    }
                    return false;
                }
            };
        }
        final String comparison = op;
        if (!"=".equals(op) && !"!=".equals(op) && !"<".equals(op) && !"<=".equals(op)
                && !">".equals(op) && !">=".equals(op)) {
            throw new IllegalArgumentException("Unknown operator in filters: " + op);
        }
        final double operand = number(literal(next()));
        return new Node() {
            @Override
            public boolean matches(JSONObject record) {
                List<Object> found = values(record, attribute);
                if ("!=".equals(comparison)) {
                    for (Object v : found) {
                        Double d = asNumber(v);
                        if (d != null && d == operand) {
                            return false;
                        }
                    }
                    return true;
                }
                for (Object v : found) {
                    Double d = asNumber(v);
                    if (d != null && compare(d, comparison, operand)) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    private static boolean compare(double d, String op, double operand) {
        switch (op) {
            case "=":
                return d == operand;
            case "<":
                return d < operand;
            case "<=":
                return d <= operand;
            case ">":
                return d > operand;
            default:
                return d >= operand;
        }
    }

    private static String literal(String token) {
        if (token.startsWith("\"")) {
            return token.substring(1);
        }
        if (token.equals("(") || token.equals(")") || token.equals(":")) {
            throw new IllegalArgumentException("Unexpected '" + token + "' in filters");
        }
        return token;
    }

    private static double number(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a number in filters: " + s);
        }
    }

    private static Double asNumber(Object v) {
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1d : 0d;
        }
        if (v instanceof String) {
            try {
                return Double.parseDouble((String) v);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static boolean sameValue(Object v, String value) {
        Double a = asNumber(v);
        Double b = asNumber(value);
        if (a != null && b != null) {
            return a.doubleValue() == b.doubleValue();
        }
        return String.valueOf(v).equalsIgnoreCase(value);
    }

    /** The values at a dotted path, lists flattened; empty when the path is absent. */
    static List<Object> values(JSONObject record, String path) {
        List<Object> current = new ArrayList<>();
        current.add(record);
        for (String part : path.split("\\.")) {
            List<Object> nextValues = new ArrayList<>();
            for (Object o : current) {
                if (o instanceof JSONObject && ((JSONObject) o).has(part) && !((JSONObject) o).isNull(part)) {
                    flatten(((JSONObject) o).opt(part), nextValues);
                }
            }
            current = nextValues;
        }
        return current;
    }

    private static void flatten(Object o, List<Object> out) {
        if (o instanceof JSONArray) {
            JSONArray array = (JSONArray) o;
            for (int i = 0; i < array.length(); i++) {
                flatten(array.opt(i), out);
            }
        } else {
            out.add(o);
        }
    }
}
