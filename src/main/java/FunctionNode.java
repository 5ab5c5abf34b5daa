/**
 * Base class for any function.
 */
class FunctionNode extends StatementNode
{
    public String name;
    public Type returnType = null;
    
    public boolean isArray = false;
    
    public StatementNode body;
    
    /**
     * Parameters written before the function name; only the first nPreParams slots hold
     * parameters, and the rest of the array is spare capacity.
     */
    public DeclarationNode[] preParams;
    public int nPreParams = 0;
    
    /**
     * Parameters written after the name, kept with the same count-plus-capacity scheme as
     * preParams.
     */
    public DeclarationNode[] postParams;
    public int nPostParams = 0;
    
    
    public FunctionNode()
    {
        // Both arrays start with one slot and grow on demand, so a new function has zero
        // parameters of either kind.
        preParams = new DeclarationNode[1];
        postParams = new DeclarationNode[1];
    }
    
    
    public FunctionNode(String name)
    {
        this();
        
        this.name = name;
    }

    
    /**
     * Chains through this(name) to the no-argument constructor, so the parameter arrays exist
     * before the return type is set.
     */
    public FunctionNode(Type returnType, String name)
    {
        this(name);
        this.returnType = returnType;
    }


    public void setName(String name)
    {
        this.name = name;
    }
    
    
    /**
     * Sets the return type of the function.
     */
    public void setReturnType(Type returnType)
    {
        this.returnType = returnType;
    }
    
    
    /**
     * Adds a parameter to the function.
     */
    public void addPreParameter(DeclarationNode parameter)
    {
        // When the array is full it grows by two slots, from 1 to 3, then 5, and so on; the
        // counted entries are copied across in order.
        if (preParams.length == nPreParams)
        {
            DeclarationNode[] ns = new DeclarationNode[nPreParams + 2];
            System.arraycopy(preParams, 0, ns, 0, nPreParams);
            preParams = ns;
        }
        
        preParams[nPreParams++] = parameter;
    }
    
    
    /**
     * Adds a parameter to the function.
     */
    public void addPostParameter(DeclarationNode parameter)
    {
        // Grows the same way as the pre-parameter array.
        if (postParams.length == nPostParams)
        {
            DeclarationNode[] ns = new DeclarationNode[nPostParams + 2];
            System.arraycopy(postParams, 0, ns, 0, nPostParams);
            postParams = ns;
        }
        
        postParams[nPostParams++] = parameter;
    }
    
    
    /**
     * Sets the function body.
     */
    public void setBody(StatementNode body)
    {
        this.body = body;
    }
    
    
    /**
     * Returns the declaration as a string.
     */
    public String toString()
    {
        // Builds the layout used by the Documenter: optional return type and "array", bracketed
        // pre-parameters, the name, bracketed post-parameters, then a CRLF and the body.
        StringBuffer declaration = new StringBuffer();
        
        if (returnType != null) declaration.append(returnType.toString() + " ");
        if (isArray) declaration.append("array ");
        
        if (nPreParams > 0)
        {
            declaration.append("(");
            // Appends every parameter except the last with a trailing comma, then the last one
            // alone, so parameters p and q print as "(p, q)".
            for (int i = 0; i < nPreParams - 1; i++)
                declaration.append(preParams[i].toString() + ", ");
            
            declaration.append(preParams[nPreParams - 1].toString());
            declaration.append(")");
        }
        
        declaration.append(name);
        
        if (nPostParams > 0)
        {
            declaration.append("(");
            for (int i = 0; i < nPostParams - 1; i++)
                declaration.append(postParams[i].toString() + ", ");
            
            declaration.append(postParams[nPostParams - 1].toString());
            declaration.append(")");
        }
        
        // body.toString is called whatever the state of the node, so body must be set before
        // printing.
        declaration.append("\r\n" + body.toString());
        
        return declaration.toString();
    }
}
