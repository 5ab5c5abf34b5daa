/**
 * Writes an HTML page that lists the signature of each function found among the top-level
 * statements of a parsed program. The constructor passes the source and destination paths to the
 * base generator, with an .html extension. generateProgramCode writes the page head, then one
 * table row for each FunctionNode in the program body, then the page end. Finally it closes the
 * output stream.
 */
class Documenter extends CodeGenerator
{
    public Documenter(String sourceFile,
                      String destFile) throws PlatformException
    {
        super(sourceFile, destFile, ".html");
    }


    public void generateProgramCode(ProgramNode node) throws PlatformException
    {
        output.println("<html><head>");
        output.println("<title>" + node.name + "</title>");
        output.println("<style type=\"text/css\">body {font-family: verdana, sans-serif}</style>");
        output.println("</head><body>");
        // The heading shows the source value held by the base class, while the title uses the
        // program node's name.
        output.println("<h1>" + source + "</h1>");

        output.println("<h2>Functions</h2><table>");
        // Only the first nStatements entries are read, and statements that are not FunctionNode
        // instances are skipped, so a program with no functions yields an empty table.
        for (int i = 0; i < node.body.nStatements; i++)
        {
            if (node.body.statements[i] instanceof FunctionNode)
            {
                FunctionNode function = (FunctionNode)node.body.statements[i];

                // The signature follows FunctionNode.toString's order (return type, "array",
                // bracketed pre-parameters, name, bracketed post-parameters) but bolds the name
                // and leaves out the body; an int function f with one post-parameter printing as p
                // gives "int <b>f</b>(p)".
                String signature = (function.returnType != null ? (function.returnType.toString() + " ") : "");
                if (function.isArray)
                    signature += "array ";

                if (function.nPreParams > 0)
                {
                    signature += "(";
                    for (int j = 0; j < function.nPreParams; j++)
                        signature += (j > 0 ? ", " : "") + function.preParams[j];
                    signature += ")";
                }

                signature += "<b>" + function.name + "</b>";

                if (function.nPostParams > 0)
                {
                    signature += "(";
                    for (int j = 0; j < function.nPostParams; j++)
                        signature += (j > 0 ? ", " : "") + function.postParams[j];
                    signature += ")";
                }

                output.println("<tr><td>" + signature + "</td></tr>");
            }
        }

        output.println("</table>");


        output.println("</body></html>");
        // The output is closed once the page is finished, so nothing more can be written through
        // it afterwards.
        output.close();
    }
}
