/**
 * An exception thrown by a code generator.
 */
class PlatformException extends Exception
{
    /**
     * Checked exception raised by code generators. PuckC prints its message.
     */
    public PlatformException(String message)
    {
        super(message);
    }
}
