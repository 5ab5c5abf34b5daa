/*
 * Holds a literal value and its type code and prints it back as source text. Values with type code
 * 2 are quoted, and for array literals the Vector's elements are printed inside braces.
 */
import java.util.Vector;

/**
 * A value node. Represents literals such as "Hello World!",
 * 321 and 8.5.
 */
class LiteralNode extends ExpressionNode
{
    public Object value;
    public int type;
    public boolean isArray;
    
    public LiteralNode(Object value, int type)
    {
        this.value = value;
        this.type  = type;
        isArray    = false;
    }
    
    
    public String toString()
    {
        if (isArray)
        {
            String ret = "{";
            Vector a = (Vector)value;
            
            // type 2 denotes a string literal
            if (type == 2)
                ret += "\"" + a.elementAt(0) + "\"";
            else
                ret += a.elementAt(0);
            
            // Starts at 1 because element 0 has already been written without a leading comma; an
            // array literal holding 3 and 4 prints as {3, 4}.
            for (int i = 1; i < a.size(); i++)
            {
                if (type == 2)
                    ret += ", \"" + a.elementAt(i) + "\"";
                else
                    ret += ", " + a.elementAt(i);
            }
            
            return ret + "}";
        }
        
        if (type == 2)
            return "\"" + value + "\"";
        
        return value.toString();
    }
}
