/**
 * An operation that compares two expressions.
 */
class ComparisonNode extends ExpressionNode
{

	public ExpressionNode lhs;
	public String op;
	public ExpressionNode rhs;
	
	public ComparisonNode (ExpressionNode _lhs, String _op, ExpressionNode _rhs)
	{
		lhs = _lhs;
		op = _op;
		rhs = _rhs;
	}

	public String toString ()
	{
		// Prints lhs, op and rhs separated by single spaces with no parentheses, e.g. a < b; op is
		// stored and printed as the raw token string.
		return lhs.toString() + ' ' + op + ' ' + rhs.toString();
	}
	
}
