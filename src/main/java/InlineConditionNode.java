/**
 * An inline condition node. For example, in:
 * 
 *  int a = (x > y ? 1 : 0);
 * 
 * 'a' could be assigned using an inline condition.
 */
class InlineConditionNode extends ExpressionNode
{
    public ExpressionNode condition;
    public ExpressionNode trueCase;
    public ExpressionNode falseCase;
    
    /**
     * All three parts are required for toString.
     */
    public InlineConditionNode(ExpressionNode condition,
                               ExpressionNode trueCase,
                               ExpressionNode falseCase)
    {
        this.condition = condition;
        this.trueCase  = trueCase;
        this.falseCase = falseCase;
    }
    
    
    /**
     * Always parenthesised, so the expression keeps its grouping when embedded in a larger one.
     */
    public String toString()
    {
        return "(" + condition.toString() + " ? " + trueCase.toString() + " : " + falseCase.toString() + ")";   
    }    
}
