/**
 * The <code>DeclarationManager</code> class contains all of the data for
 *   the declared things in a program.<p>
 *
 * <code>DeclarationManager</code> contains a dynamic collection of
 *   <code>DeclarationRecord</code>s, which it manages what is
 *   salient to a certain scope in the given program, as well as the
 *   collection of functions to be used, their parameters, contents,
 *   and return types.<p>There are also some additional scope
 *   management functions for the sole use of preparsing, in that
 *   functions can be leaked from the standard scope. This is by no
 *   means a recommended use, but is provided anyway.
 *
 * @see Type
 * @see DeclarationRecord
 */
class DeclarationManager
{
    // Lists of all available entities.
    protected ModuleNode[] modules;
    /**
     * Each array is read only up to its matching n-count. Slots past it may still hold old
     * references.
     */
    protected int nModules=0;
    protected DeclarationRecord[] declarations;
    protected int nDeclarations=0;
    protected FunctionNode[] functions;
    protected int nFunctions=0;
    protected StructNode[] structs;
    protected int nStructs=0;

    protected int depth=0; // The scope level depth.
    protected FunctionNode currentFunction; //Can be null.
    /**
     * Index of the record written by the most recent declare call. declareArray uses it to mark
     * that record.
     */
    protected int lastDeclaration=-1; //The last declaration recorded.

    /**
     * Constructs a new <code>DeclarationManager</code>.
     */
    public DeclarationManager()
    {
        declarations=new DeclarationRecord[20];
        functions=new FunctionNode[5];
        modules=new ModuleNode[5];
        structs=new StructNode[3];

        depth=0;
    }

    /**
     * Enters a more local scope.
     */
    public void enterScope()
    {
        depth++;
    }

    /**
     * Leaves the local scope.<p>
     *
     * <p><b>Note:</b> You must call <code>enterScope</code> before calling this.
     */
    public void leaveScope()
    {
        // Each record at the current depth is removed. A shadowing record is replaced by the one
        // it hid. Otherwise the last record moves into its slot and is checked next, hence i--.
        // The list's order is not kept.
        for(int i=0;i<nDeclarations;i++) //If it's at the current level, run down the list and remove it from the program.
            if(declarations[i].depth==depth)
            {
                if(declarations[i].outerScope!=null)
                    declarations[i]=declarations[i].outerScope;
                else
                {
                    declarations[i]=declarations[nDeclarations-1];
                    nDeclarations--;
                    i--;
                }
            }

        depth--;
    }

    /**
     * This enters the scope level ahead of where the current depth is; this doesn't execute any other code.
     */
    public void enterScopeAhead()
    {
        // Only the depth changes. Declarations made before leaveScopeAhead get the depth the next
        // enterScope reaches, so that block's leaveScope removes them.
        depth++;
    }

    /**
     * This undoes the enterScopeAhead() method.
     */
    public void leaveScopeAhead()
    {
        depth--;
    }

    /**
     * Returns current scope depth.
     */
    public int currentDepth()
    {
        return depth;
    }

    /**
     * Changes the depth back to the standard run.
     */
    public void resetDepth()
    {
        // Clears all variable declarations but keeps functions, structs and modules.
        depth=0;
        nDeclarations=0;
    }

    /**
     * Adds an entry to the declaration list.<p>
     *
     * <p>NB: The declaration takes the identifier to be unique, and only overrides things that are in the accessible scope.
     */
    public void declare(String identifier, Type type, boolean isConstant)
    {
        int i;
        // The lookup is case-insensitive and stops at the first match. Any visible record with
        // that name is shadowed, not only one from an outer scope.
        for(i=0;i<nDeclarations && !declarations[i].identifier.equalsIgnoreCase(identifier);i++); //First, has it been declared before?

        if(i<nDeclarations)   //If it has, I will not check to see if it is in the same scope, because there is no way to legally declare something with the same name in the same scope.
        {
            DeclarationRecord d=declarations[i];
            // The new record takes the slot and chains to the old one, which leaveScope puts back.
            declarations[i]=new DeclarationRecord(identifier,type,depth,isConstant);
            declarations[i].outerScope=d;
            lastDeclaration=i;
        }
        else
        {
            if(nDeclarations==declarations.length) //If there's no room, make some.
            {
                // The array grows by 20 slots at a time, for example from 20 to 40.
                DeclarationRecord[] decs=new DeclarationRecord[nDeclarations+20];

                System.arraycopy(declarations,0,decs,0,nDeclarations);
                declarations=decs;
            }

            declarations[nDeclarations]=new DeclarationRecord(identifier,type,depth,isConstant);
            lastDeclaration=nDeclarations;
            nDeclarations++;
        }
    }

    /**
     * Declares an array variable with the given number of dimensions.
     */
    public void declareArray(String identifier, Type type, int arrayDimensions)
    {
        declare(identifier,type,false);
        // lastDeclaration points at the record declare just wrote, whether it was new or
        // shadowing.
        declarations[lastDeclaration].isArray=true;
        declarations[lastDeclaration].arrayDimensions=arrayDimensions;
    }

    /**
     * Returns the declaration associated with that identifier.
     * @param identifier the identifier of the thing to be found
     * @return the declaration record representing that declaration
     */
    public DeclarationRecord getDeclaration(String identifier)
    {
        // Only the innermost record for a name is in the list, because shadowed ones sit in
        // outerScope chains. Returns null if the name is undeclared.
        for(int i=0;i<nDeclarations;i++)
            if(declarations[i].identifier.equalsIgnoreCase(identifier))
                return declarations[i];

        return null;
    }

    /**
     * Declares the given function.<p>
     *
     * <p><b>Note:</b> No overwriting, redeclaration, or anything else is to be done by this method.
     */
    public void declareFunction(FunctionNode function)
    {
        // The array grows by 5. Duplicates are stored, and lookups return the first
        // case-insensitive match.
        if(nFunctions==functions.length)
        {
            FunctionNode[] funcs=new FunctionNode[nFunctions+5];
            System.arraycopy(functions,0,funcs,0,nFunctions);
            functions=funcs;
        }

        functions[nFunctions++]=function;
    }

    /**
     * Returns the declaration for a function.
     * @param name the identifier of the function to be found
     * @return the function node for the function
     */
    public FunctionNode getFunctionDeclaration(String name)
    {
        for(int i=0;i<nFunctions;i++)
            if(functions[i].name.equalsIgnoreCase(name))
                return functions[i];

        return null;
    }

    /**
     * Declares the given struct.
     * @param sn the struct node to be declared.
     */
    public void declareStruct(StructNode sn)
    {
        // The array grows by 3 slots at a time.
        if(nStructs==structs.length)
        {
            StructNode[] strs = new StructNode[nStructs+3];
            System.arraycopy(structs,0,strs,0,nStructs);
            structs=strs;
        }

        structs[nStructs++]=sn;
    }

    /**
     * Returns the struct node with the corresponding name.
     * @param name the name of the struct declaration to be found
     * @return the struct node that it occurs in
     */
    public StructNode getStructDeclaration(String name)
    {
        for(int i=0;i<nStructs;i++)
            if(structs[i].name.equalsIgnoreCase(name))
                return structs[i];

        return null;
    }

    /**
     * Returns whether a struct type with the given name has been declared.
     * @param identifier the identifier under scrutiny
     * @return true if a struct with that name is declared, false otherwise
     */
    public boolean typeDefined(String identifier)
    {
        return getStructDeclaration(identifier)!=null;
    }

    /**
     * Returns the current function scope.
     * @return the current function we're looking inside
     */
    public FunctionNode getCurrentFunction()
    {
        return currentFunction;
    }

    /**
     * Sets the current function scope.
     * @param function the current function we're looking inside
     */
    public void setCurrentFunction(FunctionNode function)
    {
        currentFunction=function;
    }

    /**
     * Declares a module for use.
     * @param module the module to be declared
     */
    public void importModule(ModuleNode module)
    {
        int i; //Has it been loaded before?
        // Names are compared case-insensitively. A later module with a name already loaded is
        // ignored.
        for(i=0;i<nModules && !modules[i].name.equalsIgnoreCase(module.name);i++);

        if(i==nModules) //No it hasn't? Chuck it in!
        {
            if(nModules==modules.length)
            {
                ModuleNode[] mods=new ModuleNode[nModules+5];
                System.arraycopy(modules,0,mods,0,nModules);
                modules=mods;
            }

            modules[nModules++]=module;
        }
    }

    /**
     * Returns the loaded module with that name if it exists.
     * @param name the name of the module to be loaded
     * @return the importable module
     */
    public ModuleNode getModule(String name)
    {
        for(int i=0;i<nModules;i++)
            if(modules[i].name.equalsIgnoreCase(name))
                return modules[i];

        return null;
    }

}
