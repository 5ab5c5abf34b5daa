/**
 * Converts an expression's value to the type named by an int code, printed as typename(expression)
 * through Type.typeToString.
 */
class CastNode extends ExpressionNode
{

    public ExpressionNode expression;
    public int type;
    
    public CastNode (int type, ExpressionNode expression)
    {
        this.type = type;
        this.expression = expression;
    }
    
    public String toString ()
    {
        return Type.typeToString(type) + "(" + expression.toString() + ")";
    }
    
}
