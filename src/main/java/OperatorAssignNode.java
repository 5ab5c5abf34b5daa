/**
 * An assignment that uses an operator, e.g '+='.
 */
class OperatorAssignNode extends SimpleAssignNode
{
    protected int op;
    protected ExpressionNode effectiveRhs;  // The non-shortcut rhs
    
    
    public OperatorAssignNode(VariableNode left,
                              int          op,
                              ExpressionNode right)
    {
        // The base class gets "left op right" as its right-hand side, so a += 2 is built as a = a
        // + 2, while effectiveRhs keeps only the 2 so that toString can print "a += 2".
        super(left, new BinaryOperationNode(left, op, right));
        
        this.op           = op;
        this.effectiveRhs = right;
    }
    
    
    public String toString()
    {
        return lhs.toString() + " " + BinaryOperationNode.operatorToString(op) + "= " + effectiveRhs.toString();
    }
}
