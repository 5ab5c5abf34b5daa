/*
 * Stores an interpreter struct value as a map from lower-cased member name to value, so setValue
 * and getValue reach the same entry whatever the case, e.g. "X" and "x".
 */
import java.util.HashMap;

/**
 * The value of a struct variable in the interpreter: one value for each member, by name.
 */
class StructLiteral
{
    private HashMap values = new HashMap();
    
    
    /**
     * Member names match ignoring case, as declarations do.
     */
    public void setValue(String member, Object value)
    {
        values.put(member.toLowerCase(), value);
    }
    
    
    public Object getValue(String member)
    {
        // Returns null both for a member never set and for one set to null.
        return values.get(member.toLowerCase());
    }
    
    
    /**
     * Members hold only simple values, so a copy of the member table is independent.
     */
    public StructLiteral clone()
    {
        StructLiteral copy = new StructLiteral();
        // putAll copies the entries into the copy's own map, so setValue on the copy leaves this
        // one unchanged.
        copy.values.putAll(values);
        return copy;
    }
    
    
    public String toString()
    {
        return values.toString();
    }
}
