/**
 * A whole program, named after its source file.
 */
class ProgramNode extends UnitNode
{

    /**
     * The source file's name without folder or extension, or null when the program was read from
     * standard input.
     */
    public String name;
    
    /**
     * Imports start empty through UnitNode; serialiseImports later folds them into body and leaves
     * nImports at zero.
     */
    public ProgramNode (String name, BlockNode body)
    {
        super(body);
        this.name = name;
    }
    
}
