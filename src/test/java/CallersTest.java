/*
 * Exercises DelphiGenerator and LinkageCache as callers use them. The first test parses an example
 * and compares the whole generated text with line breaks normalised. The second checks three
 * things: a later mapping replaces an earlier one whatever the case, saving writes nothing where
 * no file exists, and loading replaces what a cache held.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.FileInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * DelphiGenerator and LinkageCache, called as code calls them.
 */
class CallersTest
{
    @TempDir
    Path folder;

    @Test
    void delphiGeneratorWritesTheProgramAsDelphi() throws Exception
    {
        ProgramNode program = new Puck(new FileInputStream("examples/countdown.pk")).parseProgram("examples/countdown.pk");
        StringWriter text = new StringWriter();
        PrintWriter writer = new PrintWriter(text);
        PuckTesting.run("", () -> new DelphiGenerator().transform(program, writer));
        writer.flush();
        // Line breaks are turned into \n before comparing, so the expected text holds on any
        // platform.
        assertEquals("program countdown;\nbegin\nbegin\nn := 3;\nwhile (n > 0) do\nbegin\nn := (n - 1);\nend;\n"
            + "if (n == 0) then\nbegin\neven := true;\nend\nelse\nbegin\neven := false;\nend;\n"
            + "repeat\nbegin\nn := (n + 2);\nend;\nuntil (n >= 4);\nend;\nend.\n",
            text.toString().replace(System.lineSeparator(), "\n"));
    }

    @Test
    void linkageCacheSavesAndLoadsItsMappings() throws Exception
    {
        LinkageCache cache = new LinkageCache();
        for (int i = 0; i < 4; i++)
            cache.addMapping("Unit" + i, "u" + i + ".pk");
        // UNIT0 in other case replaces the mapping of Unit0, and the = inside its file name must
        // come back whole after saving and loading.
        cache.addMapping("UNIT0", "first=again.pk");
        Path ini = Files.createFile(folder.resolve("linkage.ini"));
        cache.saveToFile(ini.toString());
        // This path does not exist, so this save must create nothing, as the last assertion
        // checks.
        cache.saveToFile(folder.resolve("absent.ini").toString());

        LinkageCache loaded = new LinkageCache();
        // A mapping held before loadFromFile is gone afterwards, so loading replaces rather than
        // merges.
        loaded.addMapping("Old", "old.pk");
        loaded.loadFromFile(ini.toString());
        assertEquals("first=again.pk", loaded.getFilename("unit0"));
        assertEquals("u3.pk", loaded.getFilename("Unit3"));
        assertNull(loaded.getFilename("Old"));
        assertFalse(Files.exists(folder.resolve("absent.ini")));
    }
}
