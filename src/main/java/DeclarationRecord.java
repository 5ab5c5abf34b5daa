/**
 * The <code>DeclarationRecord</code> class represents a single
 *   declared variable's pertinent details, as well as the hierachy
 *   that the declarations lie in.<p>
 *
 * <code>DeclarationRecord</code> represents a single declared
 *   variable and its corresponding data. Any additional
 *   information may be able to be stored in the objects that they
 *   are represented by in the tree, and memory allocation may be
 *   stored in the program's defines. These will be retrieved at
 *   compile-time.<p>
 *
 * <p>A record may also be preceded by another, occupying the same
 *   identifier.
 *
 * @see Type
 * @see DeclarationManager
 */
class DeclarationRecord
{
    public String identifier; //A pointer to the name of the object.
    public Type type;

    public boolean initialised;
    public boolean isArray;
    public int arrayDimensions;

    public boolean isConstant;

    /**
     * The record this one shadows. leaveScope restores it when the scope at this record's depth is
     * left.
     */
    public DeclarationRecord outerScope=null; // If there is an object with the same identifier in the local scope, this is it.
    /**
     * The scope depth at declaration. leaveScope removes records whose depth equals the current
     * depth.
     */
    public int depth;

    /**
     * Constructs a new <code>DeclarationRecord</code>, along with the known information.
     *
     * @param identifier the identifier of the declared record
     * @param type the type of the record's value
     * @param depth the depth of the scope it is in
     * @param isConstant whether it is a constant value or not
     */
    public DeclarationRecord(String identifier, Type type, int depth, boolean isConstant)
    {
        this.identifier=identifier;
        this.type=type;
        this.depth=depth;

        // arrayDimensions stays 0 and initialised stays false until they are set elsewhere.
        isArray=false;

        this.isConstant=isConstant;
        initialised=false;
    }

}
