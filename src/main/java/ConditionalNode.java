/**
 * Wraps one EvaluationNode as a code node; it prints exactly as that value and is never
 * returnable.
 */
class ConditionalNode extends CodeNode
{

	/**
	 * The evaluation to be made.
	 */
	
	public EvaluationNode value;
	
	public ConditionalNode (EvaluationNode value)
	{
		this.value = value;
	}

	public String toString ()
	{
		return value.toString();
	}

	public boolean returnable ()
	{
		return false;
	}
	
}
