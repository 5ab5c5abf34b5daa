/**
 * The type of a variable, parameter or function result. Type codes: -1 untyped array, 0 bool,
 * 1 int, 2 string, 3 float, 4 struct (customType names the struct).
 */
class Type
{
    public int type;
    public String customType;
    
    
    public Type(int type, String customType)
    {
        this.type       = type;
        this.customType = customType;
    }
    
    
    public static String typeToString(int type)
    {
        // Any code that is not 0 to 3 or UNTYPED prints as "struct", 4 included.
        if (type == 0)
            return "bool";
        else if (type == 1)
            return "int";
        else if (type == 2)
            return "string";
        else if (type == 3)
            return "float";
        else if (type == ArrayDeclarationNode.UNTYPED)
            return "array";
        
        return "struct";
    }
    
    
    public static boolean isNumericType(int type)
    {
        return type == 1 || type == 3;
    }
    
    
    /**
     * Struct types compare by name, ignoring case as declarations do.
     */
    public boolean equals(Object other)
    {
        // A matching code comes first. For codes other than 4 that is enough and customType is
        // ignored, so two int types are always equal. For structs the names compare ignoring case,
        // so "Point" equals "point".
        if (!(other instanceof Type) || ((Type)other).type != type)
            return false;
        
        return type != 4 || customType.equalsIgnoreCase(((Type)other).customType);
    }
    
    
    public String toString()
    {
        // A struct prints its own name and any other type prints its keyword.
        return (type == 4 ? customType : typeToString(type));
    }
}
