/**
 * Represents an operation that will assign a value to a variable as a side effect.
 */
abstract class AssignmentNode extends ExpressionNode
{

    /**
     * The variable to which to assign the expression result.
     */
    
    public VariableNode lhs;
    
    /**
     * Sets the variable to which to assign the expression result.
     */
    
    public void setLeftHandSide (VariableNode lhs)
    {
        // Within this class, nothing other than this method sets lhs.
        this.lhs = lhs;
    }
    
}
