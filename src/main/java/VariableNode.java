/**
 * A use of a named variable.
 */
class VariableNode extends ExpressionNode
{

    public String identifier;
    
    /**
     * The identifier is kept as written, and toString prints it unchanged.
     */
    public VariableNode (String identifier)
    {
        this.identifier = identifier;
    }
    
    public String toString ()
    {
        return identifier;
    }
    
}
