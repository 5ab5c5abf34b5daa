/**
 * Holds one infix operation on two expressions, with the operator kept as one of sixteen int
 * codes. stringToOperator turns an operator token into a code, the is...Operation predicates and
 * resultIsOfType classify a code by the kind of value it yields, and toString prints the node back
 * through operatorToString.
 */
class BinaryOperationNode extends ExpressionNode
{

    //References for operators
    
    public static final int INT_ADD = 0;
    /**
     * Codes run 0 to 15 with no gaps; every predicate below tests them by equality, so a new
     * operator needs a case in each of these methods.
     */
    public static final int INT_SUBTRACT = 1;
    public static final int INT_MULTIPLY = 2;
    public static final int INT_DIVIDE = 3;
    public static final int INT_MOD = 4;
    public static final int INT_POWER = 5;
    public static final int BOOL_OR = 6;
    public static final int BOOL_AND = 7;
    public static final int STRING_CONCAT = 8;
    public static final int STRING_DUPLICATE = 9;
    public static final int REL_EQ = 10;
    public static final int REL_NEQ = 11;
    public static final int REL_LT = 12;
    public static final int REL_GT = 13;
    public static final int REL_LTEQ = 14;
    public static final int REL_GTEQ = 15;
    
    //End references for operators
    
    public ExpressionNode lhs, rhs;
    /**
     * One of the codes above; stringToOperator yields -1 for an unknown token, which
     * operatorToString then prints as "Unrecognised operator!".
     */
    public int op;
    
    public BinaryOperationNode (ExpressionNode lhs, int op, ExpressionNode rhs)
    {
        this.lhs = lhs;
        this.op = op;
        this.rhs = rhs;
    }
    
    /**
     * STRING_CONCAT and STRING_DUPLICATE print as "+" and "*", the same text as INT_ADD and
     * INT_MULTIPLY, so printing a string operation and reading the token back through
     * stringToOperator gives the integer code.
     */
    public static String operatorToString (int op)
    {
        if (op == INT_ADD)
            return "+";
        else if (op == INT_SUBTRACT)
            return "-";
        else if (op == INT_MULTIPLY)
            return "*";
        else if (op == INT_DIVIDE)
            return "/";
        else if (op == INT_MOD)
            return "%";
        else if (op == INT_POWER)
            return "^";
        else if (op == BOOL_OR)
            return "||";
        else if (op == BOOL_AND)
            return "&&";
        else if (op == STRING_CONCAT)
            return "+";
        else if (op == STRING_DUPLICATE)
            return "*";
        else if (op == REL_EQ)
            return "==";
        else if (op == REL_NEQ)
            return "!=";
        else if (op == REL_LT)
            return "<";
        else if (op == REL_GT)
            return ">";
        else if (op == REL_LTEQ)
            return "<=";
        else if (op == REL_GTEQ)
            return ">=";
        else
            return "Unrecognised operator!";
    }
    
    /**
     * Only exact matches count, so a token with surrounding spaces gives -1; no token maps to
     * STRING_CONCAT or STRING_DUPLICATE, since "+" and "*" return the integer codes first.
     */
    public static int stringToOperator (String s)
    {
        if (s.equals("+"))
            return INT_ADD;
        else if (s.equals("-"))
            return INT_SUBTRACT;
        else if (s.equals("*"))
            return INT_MULTIPLY;
        else if (s.equals("/"))
            return INT_DIVIDE;
        else if (s.equals("%"))
            return INT_MOD;
        else if (s.equals("^"))
            return INT_POWER;
        else if (s.equals("||"))
            return BOOL_OR;
        else if (s.equals("&&"))
            return BOOL_AND;
        else if (s.equals("=="))
            return REL_EQ;
        else if (s.equals("!="))
            return REL_NEQ;
        else if (s.equals("<"))
            return REL_LT;
        else if (s.equals(">"))
            return REL_GT;
        else if (s.equals("<="))
            return REL_LTEQ;
        else if (s.equals(">="))
            return REL_GTEQ;
        else
            return -1;
    }
    
    /**
    * Type codes: 0 boolean, 1 integer, 2 string, 3 float.
    */
    
    public boolean resultIsOfType (int type)
    {
        // For example, INT_MOD with type 3 gives false, since mod is absent from isFloatOperation,
        // while INT_ADD gives true for both 1 and 3.
        return 
            (type == 1 && isIntOperation()) || 
            (type == 0 && isBoolOperation()) ||
            (type == 2 && isStringOperation()) ||
            (type == 3 && isFloatOperation());
    }
    
    public boolean isBoolOperation ()
    {
        // Comparisons count as boolean, so REL_LT makes this true whatever its operands are.
        return op == BOOL_OR || op == BOOL_AND || isComparison();
    }
    
    public boolean isStringOperation ()
    {
        return op == STRING_CONCAT || op == STRING_DUPLICATE;
    }
    
    public boolean isComparison ()
    {
        return op == REL_EQ || op == REL_NEQ || op == REL_LT || op == REL_GT || op == REL_LTEQ || op == REL_GTEQ;
    }
    
    public boolean isIntOperation ()
    {
        // True for all six arithmetic codes: the five of isFloatOperation plus INT_MOD.
        return isFloatOperation() || op == INT_MOD;
    }
    
    public boolean isFloatOperation ()
    {
        return op == INT_ADD || op == INT_SUBTRACT || op == INT_MULTIPLY || op == INT_DIVIDE || op == INT_POWER;
    }
    
    public String toString ()
    {
        // Every operation is fully parenthesised, so a + b * c parsed as a + (b * c) prints as (a
        // + (b * c)) and keeps its grouping without any precedence rules.
        return "(" + lhs.toString() + " " + operatorToString(op) + " " + rhs.toString() + ")";
    }
    
}
