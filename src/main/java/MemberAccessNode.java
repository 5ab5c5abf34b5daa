/**
 * An access of the member of a structure.
 */
class MemberAccessNode extends AccessNode
{
    public String field;
    
    
    public MemberAccessNode(VariableNode variable, String field)
    {
        super(variable);
        
        this.field = field;
    }
    
    
    public String toString()
    {
        // Prints as "identifier.field", using the accessed variable's identifier.
        return variable.identifier + "." + field;
    }
}
