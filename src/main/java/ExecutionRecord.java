/**
 * A record used to specify how variables should be executed.
 */
class ExecutionRecord extends DeclarationRecord
{
    /**
     * Holds the variable's current value and is null until something is assigned.
     */
    public Object value = null;
    public int stackOffset;
    public int staticLocation;
    
    
    public ExecutionRecord(String identifier,
                           Type type,
                           int depth,
                           boolean isConstant)
    {
        super(identifier, type, depth, isConstant);
    }
    
    
    /**
     * Turns a plain declaration record into an execution record, carrying over the initialisation
     * state, outer scope and array details, while value, stackOffset and staticLocation keep their
     * defaults.
     */
    public ExecutionRecord(DeclarationRecord record)
    {
        super(record.identifier, record.type, record.depth, record.isConstant);
        
        initialised      = record.initialised;
        outerScope       = record.outerScope;
        isArray          = record.isArray;
        arrayDimensions  = record.arrayDimensions;
    }
}
