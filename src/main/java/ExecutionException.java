/**
 * Checked exception carrying only a message, which is passed to Exception.
 */
class ExecutionException extends Exception
{
    public ExecutionException(String message)
    {
        super(message);
    }
}
