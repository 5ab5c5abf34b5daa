/**
 * An access of part of a string: s[i] is one character, s[i..j] the characters from i to j
 * inclusive, and s[i:n] the n characters from i. Negative indices count from the end.
 */
class StringAccessNode extends AccessNode
{

    public ExpressionNode index;
    
    /**
     * The last character to access, or null. It takes precedence over length.
     */
    public ExpressionNode finishIndex;
    
    /**
     * The number of characters to access, or null.
     */
    public ExpressionNode length;
    
    /**
     * Only index is set here. finishIndex and length stay null until set afterwards, so a new node
     * is the one-character form.
     */
    public StringAccessNode (VariableNode variable, ExpressionNode index)
    {
        super(variable);
        this.index = index;
    }
    
    public String toString ()
    {
        // finishIndex is tested first, so when both are set the length is not printed; e.g. s, 1
        // and 3 print "s[1..3]", while a length of 3 prints "s[1:3]".
        if (finishIndex != null)
            return variable.identifier + "[" + index.toString() + ".." + finishIndex.toString() + "]";
        else if (length != null)
            return variable.identifier + "[" + index.toString() + ":" + length.toString() + "]";
        return variable.identifier + "[" + index.toString() + "]";
    }
    
}
