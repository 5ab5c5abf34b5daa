/**
 * A manager that manages execution records.
 */
class ExecutionManager extends DeclarationManager
{
    /**
     * Functions entered and not yet left. The entry at nStack - 1 is the current one. The stack
     * starts with room for five.
     */
    protected FunctionNode[] stack = new FunctionNode[5];
    protected int nStack = 0;
    
    public ExecutionManager()
    {
    }
    
    /**
     * Obtains an execution record from a declaration.
     */
    public ExecutionRecord getExecutionRecord(String identifier)
    {
        DeclarationRecord record = getDeclaration(identifier);
        
        // The cast relies on declare below, which replaces every new record with an
        // ExecutionRecord. Any other record type would fail here.
        return (record != null ? (ExecutionRecord)record : null);
    }
    
    
    /**
     * Declares a new variable.
     */
    public void declare(String identifier, Type type, boolean isConstant)
    {
        super.declare(identifier, type, isConstant);
        // Swaps the record the superclass just stored for an ExecutionRecord copy, so lookups can
        // cast it. This relies on lastDeclaration indexing the newest entry.
        declarations[lastDeclaration] = new ExecutionRecord(declarations[lastDeclaration]);
    }
    
    
    /**
     * @return The value of the specified identifier.
     */
    public Object getValue(String identifier)
    {
        ExecutionRecord record = getExecutionRecord(identifier);
        
        return (record != null ? record.value : null);
    }
    
    
    /**
     * Sets the value of an identifier.
     */
    public void setValue(String identifier, Object value)
    {
        ExecutionRecord record = getExecutionRecord(identifier);
        
        // Unknown identifiers are ignored. Setting a value also marks the variable initialised.
        if (record != null)
        {
            record.initialised = true;
            record.value = value;
        }
    }
    
    
    /**
     * @return The static location where the identifier is stored.
     */
    public int getStaticLocation(String identifier)
    {
        ExecutionRecord record = getExecutionRecord(identifier);
        
        // -1 means the identifier is undeclared. A declared record whose location was never set
        // reads 0.
        return (record != null ? record.staticLocation : -1);
    }
    
    
    /**
     * Sets the static location for the identifier.
     */
    public void setStaticLocation(String identifier,
                                  int location)
    {
        ExecutionRecord record = getExecutionRecord(identifier);
        
        if (record != null)
            record.staticLocation = location;
    }
    
    
    /**
     * @return The stack frame address at which to locate the value of the identifier.
     */
    public int getStackOffset(String identifier)
    {
        ExecutionRecord record = getExecutionRecord(identifier);
        
        // -1 means undeclared. An offset that was never set reads 0.
        return (record != null ? record.stackOffset : -1);
    }
    
    
    /**
     * Sets the stack frame address at which to locate the value of the identifier.
     */
    public void setStackOffset(String identifier,
                               int location)
    {
        ExecutionRecord record = getExecutionRecord(identifier);
        
        if (record != null)
            record.stackOffset = location;
    }
    
    
    /**
     * @return The current function being executed, or null if there is none.
     */
    public FunctionNode getCurrentFunction()
    {
        if (nStack > 0)
            return stack[nStack - 1];
        
        return null;
        
    }
    
    
    /**
     * Does nothing; the current function is tracked by enterFunction and leaveFunction.
     */
    public void setCurrentFunction(FunctionNode function)
    {
    }


    /**
     * Called by the code generator to signify entry into the specified function.
     */
    public void enterFunction(FunctionNode function)
    {
        // Grows by five when full: a sixth entry copies the five existing ones into an array of
        // ten.
        if (nStack == stack.length)
        {
            FunctionNode[] newStack = new FunctionNode[nStack + 5];
            System.arraycopy(stack, 0, newStack, 0, nStack);
            stack = newStack;
        }
        
        stack[nStack++] = function;
    }
    
    
    /**
     * Called by the code generator to signify exit of the current function.
     */
    public void leaveFunction()
    {
        // Each call must follow a matching enterFunction, because the count is decremented
        // unconditionally.
        nStack--;
    }
}
