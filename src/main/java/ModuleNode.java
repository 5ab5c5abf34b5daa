/**
 * An imported file of Puck code, named after the file without its extension.
 */
class ModuleNode extends UnitNode
{

    public String name;
    
    /**
     * Imports start empty through UnitNode; serialiseImports looks modules up by this name.
     */
    public ModuleNode (String name, BlockNode body)
    {
        super(body);
        this.name = name;
    }
    
}
