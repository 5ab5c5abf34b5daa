/**
 * An assignment of an expression to a variable, e.g. "a = b".
 */
class SimpleAssignNode extends AssignmentNode
{

    public ExpressionNode rhs;
    
    /**
     * lhs is inherited from AssignmentNode. toString joins the two sides with " = ", e.g. "x = y".
     */
    public SimpleAssignNode (VariableNode lhs, ExpressionNode rhs)
    {
        this.lhs = lhs;
        this.rhs = rhs;
    }
    
    public String toString ()
    {
        return lhs.toString() + " = " + rhs.toString();
    }
    
}
