/**
 * A statement that ends in a semicolon when it stands in a block: declarations, returns and
 * expressions.
 */
abstract class SingleStatementNode extends StatementNode
{
}
