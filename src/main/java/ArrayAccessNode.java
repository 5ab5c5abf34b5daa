class ArrayAccessNode extends AccessNode
{

    /**
    * Represents the multidimensional element of an array to which to access.
    * To address indexing, arrayName[i] sets indices to a single element,
    * { i }.
    */
    
    public ExpressionNode[] indices;
    
    /**
    * If true, this signifies the return of the whole array along the dimension of
    * the last specified index.  For example, a[i][] should return
    * the ith array in a, or a[] should return a, instead of a[0].
    */
    
    public boolean expand;
    
    public ArrayAccessNode (VariableNode variable, ExpressionNode index)
    {
        super(variable);
        // A single index is stored as the one-element array { index }, with no trailing [] marker.
        indices = new ExpressionNode[1];
        indices[0] = index;
        expand = false;
    }
    
    public ArrayAccessNode (VariableNode variable, ExpressionNode[] indices, boolean expand)
    {
        super(variable);
        this.indices = indices;
        this.expand = expand;
    }
    
    /**
    * Whether or not to return an array.  True if there are fewer indices than
    * dimension lengths in record, and false otherwise.
    */
    
    public boolean returnsArray (DeclarationRecord record)
    {
        // An expanded access returns the whole array along its last index, so a[] is a.
        return expand || indices.length < record.arrayDimensions;
    }
    
    public String toString ()
    {
        String identifier = variable.identifier;
        for (int i = 0; i < indices.length; i ++)
            identifier += "[" + indices[i].toString() + "]";
        // A trailing [] marks an expanded access. With no indices at all this prints as a[].
        if (expand)
            return identifier + "[]";
        else
            return identifier;
    }
    
}
