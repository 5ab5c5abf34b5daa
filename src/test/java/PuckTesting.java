/*
 * Lets tests run code as if from a terminal: standard input is fed from a string, while standard
 * output and error are captured together and returned as one string. It also writes program text
 * into a test's own folder and reads example files.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * What the tests share: running a start the way a user does, with its output captured, and
 * programs written to a folder of their own.
 */
class PuckTesting
{
    /**
     * Runs the code with the given standard input and returns what it printed on standard output
     * and standard error together.
     */
    static String run(String input, ThrowingRunnable code) throws Exception
    {
        // The original streams are saved so that they can be restored afterwards.
        PrintStream out = System.out, err = System.err;
        InputStream in = System.in;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush pushes each printed line into the buffer as it is written.
        PrintStream capture = new PrintStream(buffer, true);
        System.setOut(capture);
        // Both streams share one capture, so errors keep their order among normal output.
        System.setErr(capture);
        System.setIn(new ByteArrayInputStream(input.getBytes()));
        try
        {
            code.run();
        }
        finally
        {
            // Restoring in finally keeps later tests on the real streams even when the code
            // throws. The exception then propagates and the captured text is lost.
            System.setOut(out);
            System.setErr(err);
            System.setIn(in);
        }
        // Line endings become \n so that expected strings hold on every platform.
        return buffer.toString().replace("\r\n", "\n");
    }

    static Path write(Path folder, String name, String text) throws Exception
    {
        return Files.writeString(folder.resolve(name), text);
    }

    static String example(String name) throws Exception
    {
        // The examples path is relative to the working folder, the same folder the other tests
        // copy from.
        return Files.readString(Path.of("examples", name));
    }

    /**
     * Unlike Runnable, this lets lambdas that call main or reflective methods throw checked
     * exceptions.
     */
    interface ThrowingRunnable
    {
        void run() throws Exception;
    }
}
