/**
 * If statement.
 */
class IfNode extends StatementNode
{
    public ExpressionNode condition;
    public StatementNode trueCase;
    /**
     * Null when there is no else branch, in which case toString leaves out the else part.
     */
    public StatementNode falseCase;
    
    
    /**
     * Leaves all three parts null for the setters to fill in.
     */
    public IfNode()
    {
    }
    
    public IfNode(ExpressionNode condition,
                  StatementNode  trueCase,
                  StatementNode  falseCase)
    {
        this.condition = condition;
        this.trueCase  = trueCase;
        this.falseCase = falseCase;
    }
    
    
    public void setCondition(ExpressionNode condition)
    {
        this.condition = condition;
    }
    
    
    public void setTrueCase(StatementNode trueCase)
    {
        this.trueCase = trueCase;
    }
    
    
    public void setFalseCase(StatementNode falseCase)
    {
        this.falseCase = falseCase;
    }
    
    
    public String toString()
    {
        // Without an else branch the output is the header followed by the true case; otherwise the
        // false case follows a CRLF, "else" and another CRLF.
        if (falseCase == null)
            return "if (" + condition.toString() + ")\r\n" + trueCase.toString();
        
        return "if (" + condition.toString() + ")\r\n" + trueCase.toString() + "\r\nelse\r\n" + falseCase.toString();
    }
    
    /**
     * Reports true, as loops and return statements do, whereas expression nodes report false.
     */
    public boolean returnable()
    {
        return true;
    }
}
