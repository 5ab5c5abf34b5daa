abstract class AccessNode extends VariableNode
{
    
    /**
    * The base variable of this variable with respect to the function scope as it currently stands.
    */
    
    public VariableNode variable;
    
    
    public AccessNode (VariableNode variable)
    {
        // Every accessor carries the same placeholder identifier, and the accessed name is held in
        // variable.
        super("ACCESSOR");
        this.variable = variable;
    }
    
}
