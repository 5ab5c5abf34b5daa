/**
 * Represents a call whose arguments can sit on either side of the name, kept as two growable lists
 * filled in order by addPreParameter and addPostParameter. toString prints each non-empty list as
 * a parenthesised, comma-separated group, so pre-parameters a, b and post-parameter c print as (a,
 * b)name(c).
 */
class CallNode extends ExpressionNode
{

    /**
    * The basic name of the call, without any object-oriented specific
    * notation.
    */

    public String name;
    
    /**
    * A left-to-right sequence of parameter expressions to be passed to the
    * function.
    */
    
    public ExpressionNode[] preParams;
    public int nPreParams;
    
    public ExpressionNode[] postParams;
    public int nPostParams;
    
    public CallNode ()
    {
        nPreParams = nPostParams = 0;
        // Each list starts with one slot and grows by two when full, giving capacities 1, 3, 5 and
        // so on; only the first nPreParams or nPostParams entries are valid.
        preParams = new ExpressionNode[1];
        postParams = new ExpressionNode[1];
    }
    
    public CallNode (String name)
    {
        this();
        this.name = name;
    }
    
    public void setName (String name)
    {
        this.name = name;
    }
    
    public void addPreParameter (ExpressionNode parameter)
    {
        if (preParams.length == nPreParams)
        {
            ExpressionNode[] nodes = new ExpressionNode[nPreParams + 2];
            System.arraycopy(preParams, 0, nodes, 0, nPreParams);
            preParams = nodes;
        }
        preParams[nPreParams ++] = parameter;
    }
    
    public void addPostParameter (ExpressionNode parameter)
    {
        if (postParams.length == nPostParams)
        {
            ExpressionNode[] nodes = new ExpressionNode[nPostParams + 2];
            System.arraycopy(postParams, 0, nodes, 0, nPostParams);
            postParams = nodes;
        }
        postParams[nPostParams ++] = parameter;
    }
    
    public String toString ()
    {
        StringBuffer buffer = new StringBuffer();
        if (nPreParams > 0)
        {
            buffer.append("(");
            for (int i = 0; i < nPreParams - 1; i ++)
                buffer.append(preParams[i].toString() + ", ");
            buffer.append(preParams[nPreParams - 1].toString());
            buffer.append(")");
        }
        // If no name was set after the no-argument constructor, this appends the text "null".
        buffer.append(name);
        if (nPostParams > 0)
        {
            buffer.append("(");
            for (int i = 0; i < nPostParams - 1; i ++)
                buffer.append(postParams[i].toString() + ", ");
            buffer.append(postParams[nPostParams - 1].toString());
            buffer.append(")");
        }
        return buffer.toString();
    }
    
}
