/**
 * Declares an array variable: with no lengths given it has one dimension and null
 * dimensionLengths, otherwise the dimension count is the length of the given array, which must be
 * non-null and non-empty for the constructor and toString to work. toString prints "array" when
 * the type code is UNTYPED, else the type followed by " array", then any lengths and the name,
 * e.g. "T array(2,3) m".
 */
class ArrayDeclarationNode extends DeclarationNode
{

    public static final int UNTYPED = -1;
    
    public int dimensions;
    /**
    * Because the statement can be either
    *      type indentifier;
    *  or
    *      type (a,b) indentifier;
    * this can be null as well.
    */
    
    public int[] dimensionLengths;
    
    public ArrayDeclarationNode (String identifier, Type type)
    {
        super(identifier, type);
        this.dimensions = 1;
        dimensionLengths = null;
    }
    
    public ArrayDeclarationNode (String identifier, Type type, int[] dimensionLengths)
    {
        super(identifier, type);
        this.dimensions = dimensionLengths.length;
        this.dimensionLengths = dimensionLengths;
    }
    
    public String toString ()
    {
        String typeName;
        if (type.type == UNTYPED)
            typeName = "array";
        else
            typeName = type.toString() + " array";
        if (dimensionLengths != null)
        {
            String lengths = "(";
            for (int i = 0; i < dimensionLengths.length - 1; i ++)
                lengths += dimensionLengths[i] + ",";
            lengths += dimensionLengths[dimensionLengths.length - 1] + ")";
            return typeName + lengths + " " + identifier;
        }
        return typeName + " " + identifier;
    }
    
}
