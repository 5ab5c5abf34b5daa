/**
 * Declares a struct type, e.g. "struct point { int x; int y; }". Its members are scalar
 * declarations of the simple types, held in a block.
 */
class StructNode extends StatementNode
{
    public String name;
    public BlockNode members;
    
    
    public StructNode(String name, BlockNode members)
    {
        this.name    = name;
        this.members = members;
    }
    
    
    public int getNMembers()
    {
        return members.nStatements;
    }
    
    
    public String getMember(int i)
    {
        // Valid for i from 0 to getNMembers() - 1; every statement in members must be a
        // DeclarationNode for the cast to hold.
        return ((DeclarationNode)members.statements[i]).identifier;
    }
    
    
    /**
     * Returns the type code of the named member, or -2 if there is no such member. Names match
     * ignoring case.
     */
    public int getMemberType(String member)
    {
        // Searches in declaration order, so when two members differ only in case, the first one's
        // type is returned.
        for (int i = 0; i < members.nStatements; i++)
            if (getMember(i).equalsIgnoreCase(member))
                return ((DeclarationNode)members.statements[i]).type.type;
        
        // -2 lies outside the codes Type uses, -1 for untyped arrays and 0 to 4, and hasMember
        // depends on exactly this value.
        return -2;
    }
    
    
    public boolean hasMember(String member)
    {
        return getMemberType(member) != -2;
    }
    
    
    public String toString()
    {
        return "struct " + name + "\r\n" + members.toString();
    }
}
