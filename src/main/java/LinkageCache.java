/*
 * Keeps program unit names paired with file names, read from and written to text files that hold
 * one name=filename line per pair. Names are matched ignoring case, so adding an existing name
 * replaces its file name instead of adding a row. Two parallel arrays share the count nUnits and
 * grow together by three slots. I/O exceptions are caught and ignored, which leaves the cache
 * holding whatever it had loaded up to that point.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Class for caching linkage data. Used
 * by code generators that need to link to
 * other code modules during compilation.
 */
class LinkageCache
{
    /**
     * names[i] and filenames[i] form one pair, and only indices below nUnits are meaningful.
     */
    private String[] names;
    private String[] filenames;
    private int nUnits = 0;
    
    public LinkageCache()
    {
        names        = new String[3];
        filenames    = new String[3];
    }
    
    
    /**
     * Loads linkage data from an ini file.
     */
    public void loadFromFile(String filename)
    {
        // Loading replaces the current contents, so a missing or unreadable file leaves the cache
        // empty.
        nUnits = 0;
        names = new String[3];
        filenames = new String[3];
        
        try
        {
            File file = new File(filename);
            
            if (!file.canRead())
                return;
            
            BufferedReader reader = new BufferedReader(new FileReader(file));
            
            String line = reader.readLine();
            int index;
            
            while (line != null)
            {
                // Splits on the first '=', so "a=b=c" maps a to "b=c"; lines without '=' are
                // skipped.
                if ((index = line.indexOf("=")) != -1)
                    addMapping(line.substring(0, index), line.substring(index + 1));
                
                line = reader.readLine();
            }
            reader.close();
        }
        catch (IOException ex)
        {
        }
    }
    
    
    /**
     * Saves linkage data to an ini file.
     */
    public void saveToFile(String filename)
    {
        try
        {
            File file = new File(filename);
            
            // canWrite is false for a file that does not exist yet, so nothing is saved unless the
            // file is already present and writable.
            if (!file.canWrite())
                return;
            
            PrintWriter writer =
                new PrintWriter(new FileOutputStream(file));
            
            for (int i = 0; i < nUnits; i++)
                writer.println(names[i] + "=" + filenames[i]);
            
            writer.close();
        }
        catch (IOException ex)
        {
        }
    }
    
    
    /**
     * Adds a new name/filename mapping.
     */
    public void addMapping(String name, String filename)
    {
        boolean found = false;
        
        for (int i = 0; i < nUnits; i++)
        {
            if (names[i].equalsIgnoreCase(name))
            {
                filenames[i] = filename;
                found = true;
            }
        }
        
        if (!found)
        {
            // Grows both arrays together, from 3 to 6 to 9 slots, so that the pairs stay aligned.
            if (names.length == nUnits)
            {
                String[] ns = new String[nUnits + 3];
                String[] fns = new String[nUnits + 3];
                
                System.arraycopy(names, 0, ns, 0, nUnits);
                System.arraycopy(filenames, 0, fns, 0, nUnits);
                
                names = ns;
                filenames = fns;
            }
            
            names[nUnits] = name;
            filenames[nUnits++] = filename;
        }
    }
    
    
    /**
     * Returns the associated filename for the specified
     * program unit. Returns null if none is mapped.
     */
    public String getFilename(String name)
    {
        for (int i = 0; i < nUnits; i++)
        {
            if (names[i].equalsIgnoreCase(name))
                return filenames[i];
        }
        
        return null;
    }
}
