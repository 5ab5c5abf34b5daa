/**
 * An assignment uses the ++ or -- operators, e.g. "a--". This
 * is differentiated from the assignment 'a = a - 1' merely for
 * cases that may need to differentiate between them.
 */
class PostOpAssignNode extends AssignmentNode
{
    public final boolean increment;    // true ==> ++.  false ==> --.


    public PostOpAssignNode(VariableNode lvalue, boolean increment)
    {
        // Sets only the target. Unlike OperatorAssignNode, no right-hand expression is built.
        this.lhs = lvalue;
        this.increment = increment;
    }


    public String toString()
    {
        // Prints in postfix form, such as "a++".
        if (increment)
            return lhs.toString() + "++";

        return lhs.toString() + "--";
    }
}
