/**
 * A semantic error found by the passes that follow parsing.
 */
class TypeException extends ParseException
{
    /**
     * Extends ParseException, so a catch of ParseException also takes these.
     */
    public TypeException(String message)
    {
        super(message);
    }
}
