/**
 * Abstract statement node type that adds no members to StatementNode.
 */
abstract class EvaluationNode extends StatementNode
{
}
