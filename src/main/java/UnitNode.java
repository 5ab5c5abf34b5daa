/**
 * A unit of Puck source read from one file: its imports and its top-level statements.
 */
abstract class UnitNode extends CodeNode
{

    public BlockNode body;
    
    /**
     * The modules this unit imports. Only the first nImports entries are in use.
     */
    public ModuleNode[] imports;
    public int nImports;
    
    /**
     * The imports array starts with room for one; addImport grows it as needed.
     */
    public UnitNode (BlockNode body)
    {
        this.body = body;
        imports = new ModuleNode[1];
        nImports = 0;
    }
    
    public void addImport (ModuleNode module)
    {
        // When the array is full it grows by two slots, e.g. from 1 to 3 and then to 5, copying
        // only the nImports entries in use.
        if (nImports == imports.length)
        {
            ModuleNode[] temp = new ModuleNode[nImports + 2];
            System.arraycopy(imports, 0, temp, 0, nImports);
            imports = temp;
        }
        imports[nImports ++] = module;
    }
    
    /**
     * Puts the code of every imported module, and of their imports, ahead of this unit's own code
     * in its body, each module once however often it is imported, with the declarations shifted
     * to the entry of the body. decMan records the modules already taken. No imports are left.
     */
    public void serialiseImports (DeclarationManager decMan)
    {
        BlockNode serial = new BlockNode(body.nStatements + 10);
        for (int i = 0; i < nImports; i ++)
        {
            // decMan is checked and the module registered before recursing, so a module reached
            // twice, directly or through another import, is copied only once.
            if (decMan.getModule(imports[i].name) == null)
            {
                decMan.importModule(imports[i]);
                // The module's own imports are folded into its body first, so its statements
                // already start with theirs. For example, main importing base and more, where more
                // imports base too, gets base's code and then more's.
                imports[i].serialiseImports(decMan);
                for (int j = 0; j < imports[i].body.nStatements; j ++)
                    serial.addStatement(imports[i].body.statements[j]);
            }
        }
        for (int j = 0; j < body.nStatements; j ++)
            serial.addStatement(body.statements[j]);
        // Done once, on the merged block, after every module's statements and the unit's own are
        // in place.
        serial.shiftDeclarationsToEntry();
        body = serial;
        // With nImports at zero, toString prints no import lines for modules whose code is now in
        // body; the imports array itself keeps its entries.
        nImports = 0;
    }
    
    public String toString ()
    {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < nImports; i ++)
            buffer.append("import " + imports[i].name + ";\r\n");
        // The body prints as a block without its braces, since a unit has no header.
        String block = body.toString();
        // Drops the first three characters and the last one of the block's text, the opening brace
        // with its line break and the closing brace.
        buffer.append(block.substring(3, block.length() - 1));
        return buffer.toString();
    }
    
    public boolean returnable ()
    {
        return false;
    }
    
}
