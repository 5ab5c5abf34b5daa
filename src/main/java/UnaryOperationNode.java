class UnaryOperationNode extends ExpressionNode
{

    public static final int NEGATE = 0;
    public static final int NOT = 1;
    public static final int LENGTH = 2;
    
    public int op;
    public ExpressionNode rhs;
    
    public UnaryOperationNode (int op, ExpressionNode rhs)
    {
        this.op = op;
        this.rhs = rhs;
    }
    
    public String toString ()
    {
        // Parenthesised like a binary operation, so -(-a) never prints as --a.
        return "(" + "-!#".charAt(op) + rhs.toString() + ")";
    }
    
}
