/*
 * An Expression subclass holding a shared list of six comparison operators, with each
 * two-character operator listed before the single character it starts with, and per-instance
 * parsing fields cleared in an initializer.
 */
package arc.expression;

import app.remote.Expression;

import java.util.Vector;

public class Equality extends Expression {
    private static Vector operators = createOperators();

    private String pendingOperator;
    private int operatorIndex;
    private String literal;

    private static Vector createOperators() {
        Vector vec = new Vector(6);
        vec.add(">=");
        vec.add("<=");
        vec.add("!=");
        vec.add("=");
        vec.add(">");
        vec.add("<");
        return vec;
    }

    {
        pendingOperator = null;
        operatorIndex = 0;
        literal = null;
    }

}
