/**
 * An operation on one expression. op: 0 negate (-), 1 not (!), 2 length of a string or array (#).
 */
class UnaryOperationNode extends ExpressionNode
{

    public int op;
    public ExpressionNode rhs;
    
    public UnaryOperationNode (int op, ExpressionNode rhs)
    {
        this.op = op;
        this.rhs = rhs;
    }
    
    /**
     * op indexes the string "-!#", so op 2 with rhs s prints "(#s)". An op outside 0 to 2 makes
     * charAt throw StringIndexOutOfBoundsException.
     */
    public String toString ()
    {
        // Parenthesised like a binary operation, so -(-a) never prints as --a.
        return "(" + "-!#".charAt(op) + rhs.toString() + ")";
    }
    
}
