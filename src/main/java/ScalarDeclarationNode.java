/**
 * Declares a variable that is not an array, e.g. "int a", "const float pi = 3.14" or "point p".
 */
class ScalarDeclarationNode extends DeclarationNode
{

    public boolean isConstant;
    
    /**
     * The value given at declaration, or null if there is none.
     */
    public ExpressionNode initialValue;
    
    public ScalarDeclarationNode (String identifier, Type type, boolean isConstant, ExpressionNode initialValue)
    {
        super(identifier, type);
        this.isConstant = isConstant;
        this.initialValue = initialValue;
    }
    
    /**
     * For example, isConstant true, type int, identifier c and a value of 4 give "const int c =
     * 4"; a null initialValue drops the " = " part, giving "int x". A struct type prints as the
     * struct's name.
     */
    public String toString ()
    {
        return (isConstant ? "const " : "") + type.toString() + " " + identifier
            + (initialValue != null ? " = " + initialValue.toString() : "");
    }
    
}
